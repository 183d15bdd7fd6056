/*
 * Holds app-wide static settings: the inclusive range of page numbers and the external folder
 * where page images are stored.
 */
package com.galmelia.taqdeer_ka_war.Controller;

import android.os.Environment;

public class AppController {


    public static int  pagesSize = 172, starter = 7; // Modify this
    public static String folderPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/com.galmelia.taqdeer_ka_war/.pages/";

    public static String AppType = "22";
}
