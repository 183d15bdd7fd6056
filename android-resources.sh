#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copies the AAR dependencies to target/aar: unpacks their
# classes into target/classes, links the app's and their resources with Debian's aapt into R
# sources and the resource table that Robolectric loads (src/test/resources/com/android/tools), and
# makes the self-signed certificate of the book server stand-in (stubs/).
set -euo pipefail
cd "$(dirname "$0")"
out=target/android
rm -rf "$out"
mkdir -p "$out/r" target/classes
res=()
packages=()
for aar in target/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # An empty jar (sdp-android) is only a warning (exit 1).
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes || [ $? -eq 1 ]; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="..."/> tag.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/r" -F "$out/resources.ap_"
keytool -genkeypair -alias books -keyalg RSA -keysize 2048 -validity 3650 -dname CN=books.example \
    -ext san=dns:books.example -keystore "$out/books.jks" -storepass changeit -keypass changeit 2>/dev/null
