/*
 * Persists small app settings in a private SharedPreferences file named UserPref: two flags, the
 * EK and BP strings, a colour name and the last page number. Each setter writes through one shared
 * editor and commits synchronously, so the value is stored when the call returns. Getters fall
 * back to fixed defaults when a key is absent.
 */
package com.galmelia.taqdeer_ka_war.session;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    // Shared Preferences
    private SharedPreferences pref;
    /**
     * Created once per instance in the constructor and shared by every setter.
     */
    private SharedPreferences.Editor editor;
    private Context _context;

    // Shared pref mode
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "UserPref";


    private static final String IS_ONLINE = "isOnline";
    private static final String MARKET_PERMISSION = "marketPermission";
    private static final String LAST_PAGE_NO = "lastPageNo";
    private static final String EK = "EK";
    private static final String BP = "BP";
    private static final String COLOR = "color";


    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }


    public void setMarketPermission(boolean ek) {
        editor.putBoolean(MARKET_PERMISSION, ek);
        editor.commit();
    }

    public boolean getMarketPermission() {
        return pref.getBoolean(MARKET_PERMISSION,false);
    }


    public void setEK(String ek) {
        editor.putString(EK, ek);
        editor.commit();
    }

    public String getEK() {
        return pref.getString(EK, null);
    }


    public void setBP(String ek) {
        editor.putString(BP, ek);
        editor.commit();
    }

    public String getBP() {
        // Returns null until setBP has run; ImagUtil copies this value once, in its constructor.
        return pref.getString(BP, null);
    }

    public void setColor(String color) {
        editor.putString(COLOR, color);
        editor.commit();
    }

    public String getColor() {
        // Falls back to "white" when no colour has been stored.
        return pref.getString(COLOR, "white");
    }



    public void setIsOnline(boolean isOnline) {
        editor.putBoolean(IS_ONLINE, isOnline);
        editor.commit();
    }

    public boolean getIsOnline() {
        // Defaults to true, so the app counts as online before anything is stored.
        return pref.getBoolean(IS_ONLINE, true);
    }


    public void setLastPageNo(String lastPageNo) {
        editor.putString(LAST_PAGE_NO, lastPageNo);
        editor.commit();
    }

    public String getLastPageNo() {
        // The page number is kept as text, and an empty string means none has been saved yet.
        return pref.getString(LAST_PAGE_NO, "");
    }

}
