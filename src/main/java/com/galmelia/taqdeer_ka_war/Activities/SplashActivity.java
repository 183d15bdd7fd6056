/*
 * Parses a fixed JSON book record at startup and stores its key and base path in the session.
 * After three seconds it sets AppController.folderPath to a folder in the cache directory and
 * opens MainActivity. callVolley posts to a server for a record of the same shape, stores it the
 * same way and then calls changeScreen; on any error it sends the request again. The two
 * connectivity checks and the internet dialog offer ways to check the network and to exit or open
 * Wi-Fi settings.
 */
package com.galmelia.taqdeer_ka_war.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galmelia.taqdeer_ka_war.Controller.AppController;
import com.galmelia.taqdeer_ka_war.MainActivity;
import com.galmelia.taqdeer_ka_war.R;
import com.galmelia.taqdeer_ka_war.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    SessionManager sessionManager;
    String S_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sessionManager = new SessionManager(this);

        // Passed as the seid argument when callVolley sends its request again after an error.
        S_id = "o/4E3gJgH1r0a0fwQvj9ykgH4+s=";

        try {

            // Has the shape callVolley expects: a status field, and a data array whose first
            // object carries pass and basepath.
            String response = "{\"status\":true,\"data\":[{\"Id\":22,\"book_id\":22,\"pass\":\"YOUR_AES_KEY_16B\",\"basepath\":\"http:\\/\\/books.example\\/library\\/taqdeer_ka_waar\\/\"}]}";

            JSONObject responseJson = new JSONObject(response);

            String PassWord, Basepath;

            // A false status is only printed and parsing goes on. If data is then not an array,
            // getJSONArray throws, changeScreen is never called, and the splash screen stays up.
            if (responseJson.getString("status").equalsIgnoreCase("false")) {
                String falseResponse = responseJson.getString("data");
                System.out.println("falseresponse" + falseResponse);
            }

            JSONArray books = responseJson.getJSONArray("data");
            // Only the first book entry is read, and an empty array throws.
            final JSONObject book = books.getJSONObject(0);
            PassWord = book.getString("pass");
            Basepath = book.getString("basepath");
            // The key and base path are stored before the screen changes, so ShowingScreen can
            // read them through SessionManager.
            sessionManager.setEK(PassWord);
            sessionManager.setBP(Basepath);

            changeScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeScreen() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // folderPath is set only when the delay ends, just before MainActivity starts, so
                // code that runs earlier still sees the previous value.
                AppController.folderPath = getApplicationContext().getCacheDir() + "/muqadas/";
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 3000);

    }

    /**
     * True only if the active network is connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Like isOnline, but also true while the network is still connecting.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    Dialog networkDialog;

    /**
     * Shows a dialog that cannot be cancelled. Exit closes this activity, and Retry opens the
     * Wi-Fi settings with request code 0 and dismisses the dialog.
     */
    private void showNetworkDialog() {
        networkDialog = new Dialog(SplashActivity.this);
        networkDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        networkDialog.setContentView(R.layout.downloadbuilder);
        networkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView msg = networkDialog.findViewById(R.id.textView);
        TextView title = networkDialog.findViewById(R.id.dailogtitle);
        msg.setText("Make sure your internet  is connected");
        title.setText("Internet Required");
        networkDialog.show();
        networkDialog.setCancelable(false);

        Button ok_btn = networkDialog.findViewById(R.id.ok_btn);
        ok_btn.setClickable(true);
        ok_btn.setText("Exit");

        Button cancel_btn = networkDialog.findViewById(R.id.cancel_btn);
        cancel_btn.setText("Retry");


        ok_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });


        cancel_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                networkDialog.cancel();
            }
        });

    }

    /**
     * Sends a POST with form fields pass and book_id. Volley calls onResponse on the main thread,
     * so the Handler in changeScreen runs on the main looper.
     */
    public void callVolley(final String seid, final String bookid) {

        Log.d("pass->", "book_id->" + bookid);

        // A new request queue is created on every call, including each retry after an error.
        RequestQueue mRequestQueue = Volley.newRequestQueue(SplashActivity.this);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, "https://books.example/API/v1/getdetail.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);

                    String PassWord, Basepath;

                    if (responseJson.getString("status").equalsIgnoreCase("false")) {
                        String falseResponse = responseJson.getString("data");
                        System.out.println("falseresponse" + falseResponse);
                    }

                    JSONArray books = responseJson.getJSONArray("data");
                    final JSONObject book = books.getJSONObject(0);
                    PassWord = book.getString("pass");
                    Basepath = book.getString("basepath");
                    sessionManager.setEK(PassWord);
                    sessionManager.setBP(Basepath);

                    changeScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println("Bilal");
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.toString();

                // Every error sends the request again with S_id and AppController.AppType instead
                // of the original arguments. There is no delay or limit, so it keeps repeating
                // until a response arrives.
                callVolley(S_id, AppController.AppType);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("pass", seid);
                params.put("book_id", bookid);
                return params;
            }
        };


        mRequestQueue.add(jsonObjectRequest);
    }

}
