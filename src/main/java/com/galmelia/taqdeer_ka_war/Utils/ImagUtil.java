/*
 * Checks which page images exist as <n>.jpg in the page folder, for page numbers from
 * AppController.starter through pagesSize inclusive. It reports the pages that are present, the
 * files that are missing, or the remote URLs for the missing pages. The constructor picks and
 * creates a storage folder and reads the base prefix from the session, and the URL list depends on
 * that prefix. Each scan rebuilds its list from the file system on every call and reuses the
 * shared imagefile field.
 */
package com.galmelia.taqdeer_ka_war.Utils;

import android.content.Context;
import android.os.Environment;

import com.galmelia.taqdeer_ka_war.Controller.AppController;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImagUtil {

    public File imagesfolder;
    public File imagesfolderagain;
    File imagefile;

    String get_bp;
    boolean isFound = false;

    /**
     * External storage is used only when it is mounted; otherwise the app cache directory becomes
     * imagesfolder. mkdirs also creates any missing parent folders.
     */
    public ImagUtil(Context mContext, SessionManager session) {
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))
            imagesfolder = new File(AppController.folderPath);
        else
            imagesfolder = mContext.getCacheDir();
        if (!imagesfolder.exists())
            imagesfolder.mkdirs();

        // The prefix is read once here, so a value saved to the session later is not seen by this
        // instance; getBP returns null if none was saved.
        this.get_bp = session.getBP();

    }

    /**
     * Adds one false per missing page and never adds true, so only the list size carries
     * information; with starter 7 and pagesSize 172, an empty folder yields 166 entries.
     */
    public ArrayList<Boolean> AllUnDownloadedImages(){

        ArrayList<Boolean> listExists = new ArrayList<>();

        for (int i = AppController.starter; i <= AppController.pagesSize; i++) {
            imagefile = new File(AppController.folderPath + i + ".jpg");

            if (!imagefile.exists()) {
                isFound = false;
                listExists.add(false);
            }
        }
        return listExists;
    }

    /**
     * Returns the numbers of the pages that are present, in ascending order, so each number maps
     * back to its file by appending .jpg.
     */
    public ArrayList<Integer> AllDownloadedImages(){

        ArrayList<Integer> listExists = new ArrayList<>();

        for (int i = AppController.starter; i <= AppController.pagesSize; i++) {
            imagefile = new File(AppController.folderPath + i + ".jpg");

            if (imagefile.exists()) {
                listExists.add(i);
            }
        }
        return listExists;
    }




    // URLs of the pages not yet stored locally
    public ArrayList<String> AllUnDownloadedUrls() {
        ArrayList<String> list = new ArrayList<>();
        // The list holds one URL per missing page; for page 12 the URL is the stored prefix
        // followed by Encrypted/12.jpg.
        for (int i = AppController.starter; i <= AppController.pagesSize; i++) {
            imagefile = new File(AppController.folderPath + "/" + i + ".jpg");

            if (!imagefile.exists()) {
                list.add(get_bp + "Encrypted/" + i + ".jpg");
        }
        }

         return list;
    }




    // Local files of the pages not yet stored

    public ArrayList<File> AllUnDownloadedFiles() {
        ArrayList<File> list = new ArrayList<>();
        for (int i = AppController.starter; i <= AppController.pagesSize; i++) {
            imagefile = new File(AppController.folderPath + i + ".jpg");
            if (!imagefile.exists()) {
                list.add(imagefile);
            }
        }

        return list;
    }




    /**
     * Copies in 1 KB chunks until end of stream. Neither stream is flushed or closed here. A read
     * or write failure ends the copy and is thrown to the caller.
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        while (true) {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }
}
