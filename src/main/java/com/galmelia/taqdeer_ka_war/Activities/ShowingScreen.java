/*
 * Shows a book's pages in a right-to-left swipeable pager, where each page is either a remote JPEG
 * loaded with Glide or a local encrypted JPEG that is decrypted to a scratch file and then
 * decoded. onCreate builds the page list once, for page numbers AppController.starter through
 * AppController.pagesSize, and hands it to MyPagerAdapter. The adapter reads the session's online
 * flag for each page to choose between loading by URL and decrypting a file. The field pos holds
 * the shown pager index plus two. It is saved as the last page when the user goes back, and it is
 * turned back into a page number when the update button downloads the current page again on a
 * background thread and restarts this activity at the same index.
 */
package com.galmelia.taqdeer_ka_war.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galmelia.taqdeer_ka_war.Controller.AppController;
import com.galmelia.taqdeer_ka_war.MainActivity;
import com.galmelia.taqdeer_ka_war.R;
import com.galmelia.taqdeer_ka_war.Utils.ImagUtil;
import com.galmelia.taqdeer_ka_war.Utils.InternetConnection;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import uk.co.senab.photoview.PhotoView;

public class ShowingScreen extends AppCompatActivity {
    private InternetConnection service_handler;
    private ViewPager viewPager;
    MyPagerAdapter myPagerAdapter;
    /**
     * Connection used by the latest getBitmapUpdate call. Each call replaces it, and calls can run
     * on several background threads at once.
     */
    public HttpURLConnection conn;
    /**
     * Page sources filled by getImgFiles. The adapter receives this same list as its data.
     */
    ArrayList<String> images = new ArrayList<String>();
    SessionManager sessionManager;
    ImagUtil imagesFilesData;
    /**
     * Pager index plus two. onCreate and onPageSelected both add the offset, and onBackPressed and
     * update_page_function rely on it.
     */
    int pos = 0;
    LinearLayout adviewBack;
    MainActivity mainActivity;
    ImageView pageupdate;
    /**
     * Key and base path read from the session. getImgFiles builds URLs from get_bp, and
     * decrypt_new builds its cipher key from get_ek.
     */
    String get_ek, get_bp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showing_screen);
        sessionManager = new SessionManager(this);
        // Both values must be read before getImgFiles and decrypt_new use them, which happens when
        // the adapter is built below.
        get_ek = sessionManager.getEK();
        get_bp = sessionManager.getBP();
        mainActivity = new MainActivity();
        imagesFilesData = new ImagUtil(this, sessionManager);
        service_handler = new InternetConnection(this);

        viewPager = findViewById(R.id.myviewpager);
        pageupdate = findViewById(R.id.pageupdate);
        myPagerAdapter = new MyPagerAdapter(ShowingScreen.this, getImgFiles());
        viewPager.setAdapter(myPagerAdapter);
        // mirrored so that pages turn from right to left
        viewPager.setRotationY(180);
        // PageNo defaults to 0. It is applied after setAdapter so the pager already has pages to
        // move to.
        int position = getIntent().getIntExtra("PageNo",0);
        viewPager.setCurrentItem(position);
        // For example, PageNo 5 gives pos 7, which stays correct until the user swipes.
        pos = position + 2;

        pageupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update_page_function();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pos = position + 2;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Any IllegalArgumentException from the default touch handling is logged, and the event is
     * reported as not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Stores the offset value, so leaving at index 0 saves "2".
        sessionManager.setLastPageNo(String.valueOf(pos));
        super.onBackPressed();
    }

    /**
     * Builds one entry per page number from starter to pagesSize inclusive. In offline mode a page
     * whose file is missing is skipped without leaving a gap, so every later page moves down one
     * index.
     */
    private ArrayList<String> getImgFiles() {
        // Appends to the field itself. Online entries then take the form base path, slash, page
        // number, ".jpg", so page 3 becomes "<base>/3.jpg".
        get_bp = get_bp + "/";
        String folderPath = AppController.folderPath + "/";
        for (int i = AppController.starter; i <= AppController.pagesSize; i++) {
            // The session flag is read on every iteration. instantiateItem reads it again for each
            // page, and it chooses URL loading or decryption for entries built here.
            if (sessionManager.getIsOnline()) {
                String filepathFinal = get_bp + i + ".jpg";
                filepathFinal = filepathFinal.replace("http", "https");
                images.add(filepathFinal);
            } else {
                String filepathFinal = folderPath + i + ".jpg";
                if (new File(filepathFinal).exists()) {
                    images.add(filepathFinal);
                }
            }
        }

        return images;
    }

    /**
     * Each colour-matrix row maps a channel to 255 minus that channel and keeps alpha as it is, so
     * a pixel (200, 30, 0) becomes (55, 225, 255). The result is drawn into a new ARGB_8888 bitmap
     * of the same size.
     */
    private Bitmap createInvertedBitmap(Bitmap bitmap) {
        float[] colorTransform = {
                -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return resultBitmap;
    }

    /**
     * Adapter with one page view per entry in data. Each page is built either from a URL through
     * Glide or from a decrypted local file.
     */
    public class MyPagerAdapter extends PagerAdapter {
        ArrayList<String> data;
        private Context ctx;
        private LayoutInflater inflater;


        public MyPagerAdapter(Context ctx, ArrayList<String> data) {
            this.ctx = ctx;
            this.data = data;
        }


        @Override
        public int getCount() {
            return data.size();
        }


        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page view itself as its key, so comparing identities
            // matches a view to its page.
            return v == o;
        }


        /**
         * Create the page for the given position.  The adapter is responsible
         * for adding the view to the container given here, although it only
         * must ensure this is done by the time it returns from
         * {@link #finishUpdate(ViewGroup)}.
         *
         * @param container The containing View in which the page will be shown.
         * @param position  The page position to be instantiated.
         * @return Returns an Object representing the new page.  This does not
         * need to be a View, but can be some other container of the page.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            // The view is inflated without attaching it, and is added to the container only after
            // its content is set.
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View v = inflater.inflate(R.layout.swipe_layout, container, false);

            final PhotoView photoView = v.findViewById(R.id.image);

            if (sessionManager.getIsOnline()) {
                loadImageUrdu(position, v);
            } else {
                // A "black" colour setting gives a black background and the inverted bitmap. Any
                // other value gives a white background and the page as decoded.
                if (sessionManager.getColor().equals("black")) {
                    v.setBackgroundColor(Color.BLACK);

                    // Local pages need no spinner or retry, so all three progress views are hidden
                    // before decoding.
                    try {
                        final ProgressBar tv_progress;
                        final RelativeLayout rl_progress;
                        ImageView btn_retry;
                        tv_progress = v.findViewById(R.id.tv_progress);
                        rl_progress = v.findViewById(R.id.rl_progress);
                        btn_retry = v.findViewById(R.id.btn_retry);
                        tv_progress.setVisibility(View.GONE);
                        rl_progress.setVisibility(View.GONE);
                        btn_retry.setVisibility(View.GONE);
                        // decrypt_new returns the same fixed scratch path on every call. This
                        // works because each decode finishes here, in instantiateItem, before the
                        // next page is decrypted. decodeFile returns null when the bytes are not
                        // an image, and that case is checked here.
                        Bitmap bitmap = BitmapFactory.decodeFile(decrypt_new(data.get(position)));
                        if (bitmap != null) {
                            photoView.setImageBitmap(createInvertedBitmap(bitmap));
                        }

                    } catch (IOException e) {
                        // A failure to read or decrypt is only logged. The page stays blank, with
                        // its progress views already hidden.
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    }
                } else {
                    v.setBackgroundColor(Color.WHITE);
                    try {
                        final ProgressBar tv_progress;
                        final RelativeLayout rl_progress;
                        ImageView btn_retry;
                        tv_progress = v.findViewById(R.id.tv_progress);
                        rl_progress = v.findViewById(R.id.rl_progress);
                        btn_retry = v.findViewById(R.id.btn_retry);
                        tv_progress.setVisibility(View.GONE);
                        rl_progress.setVisibility(View.GONE);
                        btn_retry.setVisibility(View.GONE);
                        // Unlike the black branch, a null decode result is passed straight to
                        // setImageBitmap.
                        photoView.setImageBitmap(BitmapFactory.decodeFile(decrypt_new(data.get(position))));

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The page is added to the container here, after its content is set or its Glide load
            // has started.
            container.addView(v);
            return v;
        }

        /**
         * Shows the spinner overlay, hides retry, and starts a Glide bitmap request with submit().
         * The result arrives only through this listener, which posts every view change to the UI
         * thread.
         */
        private void loadImageUrdu(final int position, final View v) {
            final ProgressBar tv_progress;
            final RelativeLayout rl_progress;
            ImageView btn_retry;
            tv_progress = v.findViewById(R.id.tv_progress);
            rl_progress = v.findViewById(R.id.rl_progress);
            btn_retry = v.findViewById(R.id.btn_retry);
            tv_progress.setVisibility(View.VISIBLE);
            rl_progress.setVisibility(View.VISIBLE);
            btn_retry.setVisibility(View.GONE);
            Glide.with(ShowingScreen.this)
                    .asBitmap()
                    .load(data.get(position))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // On failure the spinner is hidden, but the overlay stays visible with
                            // a retry button.
                            ShowingScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final ProgressBar tv_progress;
                                    final RelativeLayout rl_progress;
                                    ImageView btn_retry;
                                    tv_progress = v.findViewById(R.id.tv_progress);
                                    rl_progress = v.findViewById(R.id.rl_progress);
                                    btn_retry = v.findViewById(R.id.btn_retry);
                                    tv_progress.setVisibility(View.GONE);
                                    rl_progress.setVisibility(View.VISIBLE);
                                    btn_retry.setVisibility(View.VISIBLE);
                                    // Retry calls loadImageUrdu again with the same position and
                                    // view, which resets the views itself, so a page can be
                                    // retried any number of times.
                                    btn_retry.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            rl_progress.setVisibility(View.VISIBLE);
                                            btn_retry.setVisibility(View.VISIBLE);
                                            tv_progress.setVisibility(View.VISIBLE);
                                            loadImageUrdu(position, v);
                                        }
                                    });
                                }
                            });
                            // Returning false lets Glide also pass the result on to its own
                            // target.
                            return false;

                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // On success the bitmap is shown, and the overlay and retry button are
                            // hidden.
                            ShowingScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final RelativeLayout rl_progress;
                                    ImageView btn_retry;
                                    final PhotoView photoView = v.findViewById(R.id.image);
                                    photoView.setImageBitmap(resource);
                                    rl_progress = v.findViewById(R.id.rl_progress);
                                    btn_retry = v.findViewById(R.id.btn_retry);
                                    rl_progress.setVisibility(View.GONE);
                                    btn_retry.setVisibility(View.GONE);
                                }
                            });
                            return false;
                        }
                    })
                    .submit();
        }

        @Override
        public void destroyItem(final ViewGroup container, int position, final Object object) {
            // object is the view that instantiateItem returned for this position.
            container.removeView((View) object);
            container.invalidate();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the data set is reported
            // as changed.
            return PagerAdapter.POSITION_NONE;
        }
    }

    // Decrypts the page file into a temporary file and returns that file's path.
public String decrypt_new(String path) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
    // The output is written to one fixed file, so the returned path holds this page only until the
    // next call.
    File sourcefile = new File(path);
    // Creates the dl folder under folderPath if it is missing. The result of mkdir is not checked.
    File downloadFolder = new File(AppController.folderPath+"/dl");
    if(!downloadFolder.isDirectory()){
        downloadFolder.mkdir();
    }
    FileInputStream fis = new FileInputStream(sourcefile);
    String targetFlPath = AppController.folderPath+"dl/"+"f#vps7(@j";
    FileOutputStream fos = new FileOutputStream(targetFlPath);
    // The key bytes come from the session string in the default charset. AES accepts only 16, 24
    // or 32 bytes, and any other length makes init throw InvalidKeyException to the caller.
    byte[] encryptionKey = get_ek.getBytes();
    SecretKeySpec sks = new SecretKeySpec(encryptionKey,"AES");
    // The transformation names only the algorithm, so the provider's default mode and padding must
    // match how the files were encrypted.
    Cipher cipher = Cipher.getInstance("AES");
    cipher.init(Cipher.DECRYPT_MODE,sks);
    CipherOutputStream cos = new CipherOutputStream(fos, cipher);
    int b;
    byte[] d = new byte[1024];
    // Copies in 1024-byte chunks, and the stream decrypts each chunk as it is written.
    while((b = fis.read(d)) != -1 ){
        cos.write(d, 0, b);
    }
    fis.close();
    fos.flush();
    // Closing the cipher stream writes the final block. It has to happen before the path is
    // returned and the file is decoded.
    cos.close();
    return targetFlPath;
}

    /**
     * Deletes the stored file for pageNo. If the device is online and a base path is set, it then
     * downloads the page from the base path's Encrypted folder to the same local path on a new
     * thread.
     */
    private void pageUpdate(int pageNo) {
        File dir = new File(AppController.folderPath + pageNo + ".jpg");
        if (dir.exists()) {
            dir.delete();
        }

        if (service_handler.isOnline()) {
            String DownLoadPath = sessionManager.getBP();
            if (DownLoadPath != null) {
                String encrypted_url = DownLoadPath + "Encrypted/" + pageNo + ".jpg";
                String pagePath = AppController.folderPath + pageNo + ".jpg";

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getBitmapUpdate(encrypted_url, pagePath);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
    private void update_page_function(){
        // Turns pos back into a page number: with starter 1 and index 4, pos is 6 and page_no is
        // 5.
        int page_no = (pos + AppController.starter) - 2;

        if (service_handler.isOnline()) {
            String DownLoadPath = sessionManager.getBP();
            if (DownLoadPath != null) {
                // Downloads the page from the Encrypted folder under the base path and writes it
                // over the page's local file.
                String encrypted_url = DownLoadPath + "Encrypted/" + page_no + ".jpg";
                String pagePath = AppController.folderPath + page_no + ".jpg";

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getBitmapUpdate(encrypted_url, pagePath);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // The toast is shown as soon as the thread starts, not when the download ends.
                Toast.makeText(getApplicationContext(), "Successfully Updated", Toast.LENGTH_SHORT).show();
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent1 = new Intent(ShowingScreen.this, ShowingScreen.class);
                        Bundle b = new Bundle();
                        b.putInt("PageNo", pos - 2);
                        intent1.putExtras(b);
                        startActivity(intent1);
                        ShowingScreen.this.finish();
                    }
                }, 3000);

            }
        }
    }

    /**
     * Does blocking network and file I/O, so it is called only from background threads. It always
     * returns null.
     */
    public Bitmap getBitmapUpdate(String photourl, String pagePath) {
        FileOutputStream fileOutputStream = null;
        try {
            photourl = photourl.replace("http", "https");
            URL url = new URL(photourl);
            conn = (HttpURLConnection) url.openConnection();
            // 15-second connect and read timeouts, and redirects are followed.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            InputStream inputStream = conn.getInputStream();

            // The file is opened only after getInputStream succeeds, so a connection failure
            // leaves the previous page file as it was. From here on the file is truncated and
            // rewritten.
            fileOutputStream = new FileOutputStream(pagePath);
            ImagUtil.CopyStream(inputStream, fileOutputStream);
            fileOutputStream.close();
            conn.disconnect();
        } catch (Throwable t) {
            t.printStackTrace();
            // A page left half written is removed; one the server never answered for stays.
            if (fileOutputStream != null) {
                new File(pagePath).delete();
            }
        }

        return null;
    }

}
