/*
 * Runs the main menu of a paged book reader whose pages are numbered image files in a local
 * folder. From here the reader opens the book online or offline, resumes the last page, jumps to a
 * page, re-fetches one page, or downloads every missing page. ImagUtil supplies lists that share
 * one index: page URLs, per-page flags, target files, and the pages already saved. The bulk
 * download runs as a chain of one-page AsyncTasks that all move the shared progressCounter
 * forward. The start button goes through a storage permission check first, and doAction reloads
 * the lists and resumes the action named in clickfrom once access is granted.
 */
package com.galmelia.taqdeer_ka_war;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.galmelia.taqdeer_ka_war.Activities.ShowingScreen;
import com.galmelia.taqdeer_ka_war.Controller.AppController;
import com.galmelia.taqdeer_ka_war.Utils.ImagUtil;
import com.galmelia.taqdeer_ka_war.Utils.InternetConnection;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private final int UPDATE_REQUEST_CODE = 101;
    CardView start_btn;
    SessionManager sessionManager;
    CardView read_online;
    CardView last_read_btn;
    CardView rateus_btn;
    /**
     * Holds the most recent connection. It is shared by getBitmap and getBitmapUpdate, so each
     * call overwrites the other's reference.
     */
    public HttpURLConnection conn;
    CardView priv;
    CardView go_btn;
    public static final int PERMISSIONS = 45;
    /**
     * Because this is static it survives the finish-and-restart that ends a download. It is set
     * true when the last page completes and false when the progress dialog is cancelled.
     */
    public static boolean DownloadComplete = false;
    /**
     * Index into Url_String, undownloadedarr and file for the page being downloaded now. Nothing
     * here resets it; only a restarted activity starts again from 0.
     */
    int progressCounter = 0;
    /**
     * Remembers which action asked for storage access, so the permission callback can resume it.
     * The starting value "starting" matches no branch in doAction.
     */
    String clickfrom = "starting";
    /**
     * Caps the recursion in getLastModifiedFile. It is never reset, so only the first call in an
     * instance deletes two files.
     */
    int deletecounter = 0;
    /**
     * Stays null until the ImagUtil lists are loaded in onCreate (permission already held) or in
     * doAction (after a grant).
     */
    ArrayList<String> Url_String;
    int counter = 0;
    private InternetConnection service_handler;
    private Handler mHandler;
    private ProgressDialog pDialog;
    /**
     * The task currently running in the download chain. It is replaced at each step, so the cancel
     * paths always act on the latest task.
     */
    private DownloadSinglePage MyTask = null;
    CardView update_page;
    CardView more_apps;
    ArrayList<Boolean> undownloadedarr; //list of all undownloaded booleans
    ArrayList<Integer> downloadedArr; //list of all downloaded images
    ArrayList<File> file;//list of all undownloaded files
    ImagUtil imagesFilesData;
    /**
     * Type codes passed to showEdittextDialog. They pick the branch that the positive button runs.
     */
    static final int Goto = 0;
    static final int Update = 1;
    /**
     * Dialog types for showBuilderDialog.
     */
    private static final int ExitDialog = 0;
    /**
     * This constant shares its name with the imported InternetConnection class. Java still
     * resolves the name to the class wherever a type is expected, as in the service_handler field.
     */
    private static final int InternetConnection = 1;
    private static final int SimpleDownload = 2;
    private static final int inCompleteDownload = 3;
    /**
     * The Activity Result API requires this launcher to be registered before the activity is
     * started, which is why it is created in onCreate.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView adds content, or the window
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        sessionManager = new SessionManager(this);
        // When access is granted, the callback runs doAction, which loads the page lists and
        // continues the action that asked for permission.
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        doAction();
                    } else {
                        Toast.makeText(MainActivity.this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                    }
                });
        service_handler = new InternetConnection(MainActivity.this);
        mHandler = new Handler();
        start_btn = findViewById(R.id.start_btn);
        read_online = findViewById(R.id.readonline);
        last_read_btn = findViewById(R.id.lastread_btn);
        rateus_btn = findViewById(R.id.rateus_btn);
        priv = findViewById(R.id.priv);
        go_btn = findViewById(R.id.go_btn);
        update_page = findViewById(R.id.update);
        more_apps = findViewById(R.id.moreapps);
        // These start empty so size checks in onClick work even when the lists below are not
        // loaded.
        undownloadedarr = new ArrayList<>();
        downloadedArr = new ArrayList<>();
        file = new ArrayList<>();
        start_btn.setOnClickListener(this);
        read_online.setOnClickListener(this);
        last_read_btn.setOnClickListener(this);
        rateus_btn.setOnClickListener(this);
        priv.setOnClickListener(this);
        go_btn.setOnClickListener(this);
        update_page.setOnClickListener(this);
        more_apps.setOnClickListener(this);
        // Lists are read from storage only when permission is already held; otherwise they wait
        // for doAction.
        if (isPermissionAllow()) {
            imagesFilesData = new ImagUtil(MainActivity.this, sessionManager);
            Url_String = imagesFilesData.AllUnDownloadedUrls();
            undownloadedarr = imagesFilesData.AllUnDownloadedImages();
            downloadedArr = imagesFilesData.AllDownloadedImages();
            file = imagesFilesData.AllUnDownloadedFiles();
        }
    }

    /**
     * Opens the stored last page minus 2, the reader's position. A stored "10" passes PageNo 8 and,
     * with starter 7, checks 15.jpg. With nothing stored the default 4 gives position 2. The stored
     * value must be a numeric string, or parseInt throws.
     */
    public void LastRead() {
        int last_read_page;
        if (!sessionManager.getLastPageNo().equals("")) {
            last_read_page = Integer.parseInt(sessionManager.getLastPageNo());
        } else {
            last_read_page = 4;
        }

        // A local file means offline reading; without it the same position is opened online, but
        // only when a network is available.
        if (new File(AppController.folderPath + (last_read_page - 2 + AppController.starter) + ".jpg").exists()) {
            sessionManager.setIsOnline(false);
            Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
            intent.putExtra("PageNo", last_read_page - 2);
            MainActivity.this.startActivity(intent);
        } else {
            if (isNetworkAvailable(MainActivity.this)) {
                sessionManager.setIsOnline(true);
                Intent intent = new Intent(this, ShowingScreen.class);
                intent.putExtra("PageNo", last_read_page - 2);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), "Check your internet connection or download book first.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a dialog with a numeric input field; type decides whether the positive button jumps
     * to a page or re-downloads one. The negative button only closes the dialog.
     */
    private void showEdittextDialog(final int type, final String title, String body, String positive_button, String negative_button, String editText_hint) {

        final EditText pgnEdittext = new EditText(MainActivity.this);
        pgnEdittext.setHint(editText_hint);
        // The number keyboard keeps input to digits, but a digit string beyond int range would
        // still make parseInt throw.
        pgnEdittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        pgnEdittext.setPadding((int) (getResources().getDimension(R.dimen._20sdp)), 0, 0, (int) (getResources().getDimension(R.dimen._20sdp)));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog
                .setTitle(title)
                .setIcon(null)
                .setMessage(body)
                .setView(pgnEdittext)
                .setPositiveButton(positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Goto: the typed number is a printed page number N, stored as N.jpg. The
                        // first printed page, AppController.starter, is the reader's position 0.
                        // With starter 5, typing 9 checks 9.jpg and gives PageNo 4. Numbers below
                        // starter are rejected and the field is cleared.
                        if (type == Goto) {
                            if (!pgnEdittext.getText().toString().equals("")) {
                                if (Integer.parseInt(pgnEdittext.getText().toString()) < AppController.starter) {
                                    pgnEdittext.setText("");
                                    Toast.makeText(getApplicationContext(), "Please enter above 27", Toast.LENGTH_SHORT).show();
                                } else {
                                    // actualPageNo is 1-based from starter, and filePath converts
                                    // it back to the typed number. With starter 5 and input 9,
                                    // actualPageNo is 5, the path ends in 9.jpg and PageNo is 4.
                                    final int actualPageNo = Integer.parseInt(pgnEdittext.getText().toString()) - AppController.starter + 1;
                                    String filePath = AppController.folderPath + (actualPageNo + AppController.starter - 1) + ".jpg";
                                    if (new File(filePath).exists()) {
                                        dialog.dismiss();
                                        dialog.cancel();
                                        sessionManager.setIsOnline(false);
                                        Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
                                        intent.putExtra("PageNo", actualPageNo - 1);
                                        MainActivity.this.startActivity(intent);
                                    } else {
                                        // With no local file the page can only be opened online;
                                        // without a network the user is told a download is needed.
                                        if (isNetworkAvailable(MainActivity.this)) {
                                            dialog.dismiss();
                                            dialog.cancel();
                                            sessionManager.setIsOnline(true);
                                            Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
                                            intent.putExtra("PageNo", actualPageNo - 1);
                                            MainActivity.this.startActivity(intent);
                                        } else {
                                            dialog.dismiss();
                                            dialog.cancel();
                                            Toast toast = Toast.makeText(getApplicationContext(), "Download required", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.TOP, 0, 0);
                                            toast.show();
                                            pgnEdittext.setText(null);
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Please enter page Number", Toast.LENGTH_SHORT).show();
                            }
                        } else if (type == Update) {
                            if (!pgnEdittext.getText().toString().equals("")) {
                                if (Integer.parseInt(pgnEdittext.getText().toString()) < AppController.starter) {
                                    pgnEdittext.setText("");
                                    Toast.makeText(getApplicationContext(), "please enter above 26", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Unlike Goto, the typed number is used directly as the file
                                    // name with no offset, so input 30 targets 30.jpg.
                                    int pdfkapagenumber = Integer.parseInt(pgnEdittext.getText().toString());
                                    String filePath = AppController.folderPath + pdfkapagenumber + ".jpg";
                                    File file = new File(filePath);
                                    if (file.exists()) {
                                        // The replacement is fetched from the "Encrypted/" path
                                        // under the base stored in the session and written over
                                        // the old file. Nothing is fetched when that base is null.
                                        if (service_handler.isOnline()) {
                                            String base_url = sessionManager.getBP();
                                            if (base_url != null) {
                                                String finalBaseUrl = base_url + "Encrypted/" + pdfkapagenumber + ".jpg";
                                                // The download runs on a worker thread because
                                                // Android rejects network calls made on the main
                                                // thread.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            getBitmapUpdate(finalBaseUrl, filePath);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).start();
                                                // The toast appears as soon as the thread starts,
                                                // before the write has finished or failed.
                                                Toast.makeText(getApplicationContext(), "Successfully Updated", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Please Check your Internet", Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        Toast.makeText(getApplicationContext(), "Page " + pdfkapagenumber + " not Exist", Toast.LENGTH_SHORT).show();
                                    }
                                    // The dialog closes whether the page existed or not, but stays
                                    // open for empty or too-small input.
                                    dialog.dismiss();
                                    dialog.cancel();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Give the page number", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton(negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    public void Goto() {
        clickfrom = "goto";
        showEdittextDialog(Goto, "Goto Page", "Enter page number to goto specific page", "Goto", "Cancel", "Page No (" + AppController.starter + "-" + AppController.pagesSize + ")");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_btn:
                clickfrom = "start";
                checkRunTimePermissions();
                break;
            // With no network, offline reading is offered only when at least one page is on disk.
            case R.id.readonline: {
                if (!(isNetworkAvailable(MainActivity.this))) {
                    if (downloadedArr.size() > 0) {
                        sessionManager.setIsOnline(false);
                        startActivity(new Intent(this, ShowingScreen.class));
                    } else {
                        Toast.makeText(getApplicationContext(), "Required Internet Connection or Download Book.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    sessionManager.setIsOnline(true);
                    startActivity(new Intent(this, ShowingScreen.class));
                }

            }
            break;
            case R.id.lastread_btn:
                LastRead();
                break;
            case R.id.rateus_btn:
                // The market: scheme opens the store listing for this package.
                Intent ratingintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(ratingintent);
                break;

            case R.id.priv:
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy.html"));
                startActivity(i);
                break;
            case R.id.go_btn:
                Goto();
                break;
            case R.id.update:
                updatePageNo();
                break;
            case R.id.moreapps:
                MoreAppsIntent();
                break;
        }

    }

    private void updatePageNo() {
        clickfrom = "update";
        showEdittextDialog(Update, "Update Page", "If any corrupt or white page found then update to get latest page from server", "UPDATE", "Cancel", "Page No (" + AppController.starter + "-" + AppController.pagesSize + ")");
    }


    /**
     * Shares a fixed recommendation text and store link through the system chooser. Any exception
     * is swallowed.
     */
    private void shareMethod() {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "\nLet me recommend you this application\n\n"
                    + "https://play.google.com/store/apps/details?id=com.galmelia.taqdeer_ka_war"
                    + "\n\n";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "choose one"));
        } catch (Exception e) {
        }
    }

    /**
     * Counts a network that is still connecting as available, so this can return true before
     * traffic can flow.
     */
    public boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return (info != null && info.isConnectedOrConnecting());
    }

    /**
     * Streams one URL straight into filePath, with 15-second connect and read timeouts. It always
     * returns null, and any error is printed and swallowed, so callers cannot tell whether the
     * file was written. A file left half written is removed; one the server never answered for
     * stays as it was.
     */
    public Bitmap getBitmapUpdate(final String pageUrl, final String filePath) {
        OutputStream os = null;
        try {
            URL url = new URL(pageUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            os = new FileOutputStream(filePath);
            ImagUtil.CopyStream(is, os);
            os.close();
            conn.disconnect();
            return null;
        } catch (Throwable ex) {
            ex.printStackTrace();
            // os is set only after FileOutputStream has opened the path, which already truncates
            // the old file. That is why the file is deleted only then.
            if (os != null) {
                new File(filePath).delete();
            }
            return null;
        }

    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; Exit calls finishAffinity, which closes every activity of
        // this task affinity.
        showBuilderDialog("Exit App", "Are you sure you want to Exit?", ExitDialog, "Exit", "Cancel");
    }

    /**
     * Shows a two-button dialog whose buttons act according to type.
     */
    private void showBuilderDialog(final String title, String body, final int type, String positive_button, String negative_button) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog
                .setTitle(title)
                .setIcon(null)
                .setMessage(body)
                .setPositiveButton(positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        dialog.cancel();
                        if (type == ExitDialog) {
                            // Exit.
                            finishAffinity();
                        } else if (type == InternetConnection) {
                            // Retry relaunches this activity with its own intent. The new instance
                            // reloads the lists and starts progressCounter at 0.
                            finish();
                            startActivity(getIntent());
                        } else if (type == SimpleDownload) {
                            // SimpleDownload starts the chain when there is a network and at least
                            // one URL to fetch.
                            if (isNetworkAvailable(MainActivity.this)) {
                                if (Url_String.size() > 0) {
                                    MyTask = new DownloadSinglePage();
                                    MyTask.execute();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Please Connect with Internet Connection", Toast.LENGTH_SHORT).show();
                            }
                        } else if (type == inCompleteDownload) {
                            // The total is pagesSize - (starter - 1). With pagesSize 100 and
                            // starter 5 that is 96, and when 96 pages are on disk the book opens
                            // offline instead.
                            if (!(downloadedArr.size() == (AppController.pagesSize - (AppController.starter - 1)))) {
                                if (Url_String.size() > 0) {
                                    MyTask = new DownloadSinglePage();
                                    MyTask.execute();
                                } else {
                                    // With nothing left to fetch, the toast shows only if no
                                    // download has completed during this process.
                                    if (!DownloadComplete) {
                                        Toast.makeText(getApplicationContext(), "Download All Files", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                sessionManager.setIsOnline(false);
                                Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
                                startActivity(intent);
                            }
                        }

                    }
                })
                .setNegativeButton(negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog.cancel();
                        // Cancelling the incomplete-download prompt still opens offline reading
                        // when the page folder holds any file.
                        if (type == inCompleteDownload) {
                            File[] allFiles = new File(AppController.folderPath).listFiles();
                            if (allFiles.length != 0) {
                                sessionManager.setIsOnline(false);
                                Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
                                startActivity(intent);
                            }

                        }
                    }
                });
        alertDialog.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Picks one of three cases by how many pages are on disk: none asks to download all, all opens
     * the offline reader, and a partial set shows the count. For example, "40 pages … out of 96"
     * when starter is 5 and pagesSize is 100.
     */
    public void DownloadPages() {
        if (downloadedArr.size() == 0) {
            showBuilderDialog("Download Required", "Lets Download file for offline Use?", SimpleDownload, "Download", "Cancel");
        } else if (downloadedArr.size() == (AppController.pagesSize - (AppController.starter - 1))) {
            sessionManager.setIsOnline(false);
            startActivity(new Intent(MainActivity.this, ShowingScreen.class));
        } else {
            showBuilderDialog("Download Required", downloadedArr.size() + " pages are already downloaded out of " + (AppController.pagesSize - (AppController.starter - 1)) + " pages, Press “Download” to download all remaining pages.", inCompleteDownload, "Download", "Cancel");

        }
    }

    /**
     * Each task fetches one page in the background and then, in onPostExecute, starts a fresh task
     * for the next index. Pages therefore download strictly one at a time, and the chain stops as
     * soon as a task is cancelled.
     */
    private class DownloadSinglePage extends AsyncTask<Bitmap, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                dialog();
            }
        }

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            if (service_handler.isOnline()) {
                // A page is fetched only when its flag is false; otherwise the task does no work
                // and the chain moves on.
                if (!(undownloadedarr.get(progressCounter))) {
                    getBitmap(Url_String.get(progressCounter));
                    // The value shown is the index plus the count already on disk. With 40 pages
                    // saved and index 3 the bar shows 43.
                    publishProgress(progressCounter + downloadedArr.size());
                }
            } else {
                // The task is cancelled on the UI thread. A cancelled AsyncTask never reaches
                // onPostExecute, so no next task is started and the retry dialog takes over.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MyTask != null) {
                            if (MyTask.getStatus() != Status.FINISHED) {
                                MyTask.cancel(true);
                            }
                        }
                        showBuilderDialog("Internet Required", "Check your internet connection and try again", InternetConnection, "Retry", "Cancel");
                    }
                });
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            pDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!isFinishing()) {
                // Reaching the last index marks completion and restarts the activity, so the lists
                // are rebuilt from the files now on disk.
                if (pDialog != null && progressCounter == Url_String.size() - 1) {
                    DownloadComplete = true;
                    pDialog.dismiss();
                    pDialog.cancel();
                    finish();
                    startActivity(getIntent());
                }
            }

            try {
                if (Url_String == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if (pDialog != null) {
                                    pDialog.dismiss();
                                    pDialog.cancel();
                                }
                            }
                            showBuilderDialog("Internet Required", "Check your internet connection and try again", InternetConnection, "Retry", "Cancel");
                        }
                    });
                } else {
                    // onPostExecute runs on the UI thread, so a new task is created here for the
                    // next index. The network is checked again first.
                    if (progressCounter < Url_String.size() - 1) {
                        if (service_handler.isOnline()) {
                            progressCounter++;
                            MyTask = new DownloadSinglePage();
                            MyTask.execute();
                            publishProgress(progressCounter + downloadedArr.size());
                        } else {
                            pDialog.dismiss();
                            pDialog.cancel();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showBuilderDialog("Internet Required", "Check your internet connection and try again", InternetConnection, "Retry", "Cancel");
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBuilderDialog("Internet Required", "Check your internet connection and try again", InternetConnection, "Retry", "Cancel");
                    }
                });
            }
        }
    }

    /**
     * Creates the progress dialog once per activity instance and shows it each time a task starts.
     * Its max is the total page count, so progress values are page counts.
     */
    public void dialog() {
        if (pDialog == null) {
            int size_of_pdf = AppController.pagesSize - (AppController.starter - 1);
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage("Downloading in progress");
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setIndeterminate(false);
            // Back presses and outside touches cannot close it; only the Cancel button below can.
            pDialog.setCancelable(false);
            pDialog.setMax(size_of_pdf);

            // Cancel stops the running task, clears pending handler messages, clears
            // DownloadComplete and relaunches the activity, so the next attempt reloads which
            // files are present.
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "              Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (MyTask != null) {
                        if (MyTask.getStatus() != AsyncTask.Status.FINISHED) {
                            MyTask.cancel(true);
                        }
                    }
                    mHandler.removeCallbacksAndMessages(null);
                    dismissProgressDialog();
                    DownloadComplete = false;
                    pDialog.dismiss();
                    pDialog.cancel();
                    finish();
                    startActivity(getIntent());
                }
            });
        }

        pDialog.show();
    }

    /**
     * Downloads the entry for the current progressCounter into file.get(progressCounter), so it
     * depends on the index staying the same during the call. It always returns null. On an error
     * the page's file is removed, the chain stops and the "Internet Required" dialog shows, as
     * when the network is gone.
     */
    public Bitmap getBitmap(final String pageUrl) {

        try {
            URL url = new URL(pageUrl.replace("http", "https"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            // file is indexed in step with Url_String, so this writes to the target for the same
            // page.
            OutputStream os = new FileOutputStream(file.get(progressCounter));
            ImagUtil.CopyStream(is, os);
            os.close();
            conn.disconnect();
            return null;
        } catch (Throwable ex) {
            ex.printStackTrace();
            file.get(progressCounter).delete();
            // cancel(false) does not interrupt this thread, but it keeps onPostExecute from
            // running, so no next task is queued.
            MyTask.cancel(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        showBuilderDialog("Internet Required", "Check your internet connection and try again", InternetConnection, "Retry", "Cancel");
                    }
                }
            });
            return null;
        }

    }

    /**
     * Dismisses only a dialog that is currently on screen.
     */
    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Runs after the permission grant and reloads all four lists, because onCreate skipped them
     * without access. It then resumes whichever action set clickfrom.
     */
    private void doAction() {
        imagesFilesData = new ImagUtil(MainActivity.this, sessionManager);
        Url_String = imagesFilesData.AllUnDownloadedUrls();
        undownloadedarr = imagesFilesData.AllUnDownloadedImages();
        downloadedArr = imagesFilesData.AllDownloadedImages();
        file = imagesFilesData.AllUnDownloadedFiles();
        if (clickfrom.equalsIgnoreCase("goto")) {
            Goto();
        } else if (clickfrom.equalsIgnoreCase("start")) {
            DownloadPages();
        } else if (clickfrom.equalsIgnoreCase("update")) {
            updatePageNo();
        }

    }

    /**
     * Answers without asking: Android R and later count as granted, M through Q check the
     * write-storage permission, and older versions grant it at install.
     */
    public boolean isPermissionAllow() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int storagePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Same checks as isPermissionAllow, but on M through Q a missing permission launches the
     * request and returns false. The answer then arrives through the callback registered in
     * onCreate.
     */
    public boolean isStoragePermissionGranted() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int storagePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    requestPermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * If access is already granted, DownloadPages uses the lists loaded in onCreate; otherwise the
     * download starts later from doAction.
     */
    public void checkRunTimePermissions() {
        if (isStoragePermissionGranted()) {
            DownloadPages();
        }
    }

    /**
     * Removes the file in the page folder with the newest modification time, and on the first
     * call the next newest as well.
     */
    public void getLastModifiedFile() {

        File directory = new File(AppController.folderPath);
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            // The scan takes the second entry as its first candidate, so the folder must list at
            // least two entries. The order from listFiles is not defined, so the candidate is only
            // a starting point.
            File lastModifiedFile = files[1];

            for (int i = 0; i < files.length; i++) {
                if (lastModifiedFile.lastModified() < files[i].lastModified()) {
                    lastModifiedFile = files[i];
                }
            }
            if (lastModifiedFile.exists()) {
                lastModifiedFile.delete();
            }
            if (deletecounter == 0) {
                deletecounter++;
                getLastModifiedFile();
            }
        }
    }

    /**
     * Opens this publisher's store search through the market: scheme. When no app can handle that
     * scheme, the matching web page of the store is opened instead.
     */
    public void MoreAppsIntent() {
        Uri uri = Uri.parse("market://search?q=" + "pub:Example Publisher");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
        }
    }
}
