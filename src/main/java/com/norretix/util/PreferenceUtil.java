/*
 * Wraps one private SharedPreferences file with typed save and read helpers, and defines the key
 * names that callers pass to them. Each save opens a new editor and commits with apply. Each read
 * falls back to "", 0, 0.0f, 0L or false unless the caller gives a default. The class also holds
 * process-wide static references: a service, a main Intent built by set_MainIntent, and a flag.
 * These live only in memory and are not written to the file.
 */
package com.norretix.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norretix.service.MainService;

import java.util.HashSet;
import java.util.Set;

public class PreferenceUtil {

    /**
     * These static fields are shared by every caller in the process and are reset when the process
     * restarts, because nothing here saves them.
     */
    public static boolean OnFirstSet = false;
    public static MainService m_Service = null;
    public static Intent g_MainIntent = null;

    // preference 에 저장할때 필요한 이름
    public static final String PREFERENCES_NAME = "sFile";
    /**
     * A key has to be read back with the same type it was saved with. For example, reading an int
     * saved under START_MODE through getStringPref makes SharedPreferences throw
     * ClassCastException.
     */
    public static final String START_MODE = "startMode";

    public static final String STR_LATITUDE = "strLatitude";
    public static final String STR_LONGITUDE = "strLongitude";
    public static final String STR_ADDRESS = "strAddress";
    public static final String STR_TITLE = "strTitle";

    public static final String ADD_MENT = "addMent";
    public static final String ADD_PAY = "addPay";
    public static final String END_LATITUDE = "endLatitude";
    public static final String END_LONGITUDE = "endLongitude";
    public static final String END_ADDRESS = "endAddress";
    public static final String END_TITLE = "endTitle";
    public static final String DIRECT_TYPE = "directIcon";

    public static final String USER_ID = "userID";
    public static final String USER_PW = "userPW";
    public static final String USER_NAME = "userName";

    public static final String USER_MOBILE = "userMobile";
    public static final String USER_BIRTH = "userBirth";
    public static final String USER_TYPE = "userType";
    public static final String USER_TOS = "userTos";
    public static final String USER_SEX = "userSex";
    public static final String USER_DRUG = "userDrug";

    public static final String SAVE_RECEPT_ID = "save_recept_id";

    public static final String LOG_IN = "login";
    public static final String FIRST_BOOT = "firstBoot";

    public static final String DB_UPDATE = "db_updates";
    public static final String DB_VERSION = "database_ver";
    public static final String ON_RENEW_UPDATE = "renew_update";
    public static final String PERSONAL_AGREE = "personal_agree";

    public static final String USER_PHONE_NUM = "user_phone_num";

    /*실질적인 작업을 하기 위한 SharedPreferences 객체 반환*/
    private static SharedPreferences getPref(Context context){
        // Every helper reopens the file by the same name. The framework caches that instance per
        // name, so all helpers share one in-memory copy and see each other's writes.
        return context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getPrefEditor(Context context){
        return getPref(context).edit();
    }

    /*preference 값 설정 (파라미터로 값을 받아오고 설정함)*/
    public static void savePref(Context context,String key,String value){
        SharedPreferences.Editor edit = getPrefEditor(context);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already returns the new value.
        edit.putString(key,value).apply();
    }

    public static void savePref(Context context,String key,int value) {
        SharedPreferences.Editor edit = getPrefEditor(context);
        edit.putInt(key, value).apply();
    }

    public static void savePref(Context context, String key, boolean value){
        SharedPreferences.Editor edit = getPrefEditor(context);
        edit.putBoolean(key, value).apply();
    }

    public static void savePref(Context context, String key, long value){
        SharedPreferences.Editor edit = getPrefEditor(context);
        edit.putLong(key, value).apply();
    }

    public static void savePref(Context context, String key, float value){
        SharedPreferences.Editor edit = getPrefEditor(context);
        edit.putFloat(key, value).apply();
    }

    public static void savePref(Context context, String key, HashSet<String> value)
    {
        // The set is copied before it is stored, so later changes to the caller's HashSet do not
        // reach the set that SharedPreferences keeps.
        Set<String> set = new HashSet<>(value);
        SharedPreferences.Editor edit = getPrefEditor(context);
        edit.putStringSet(key, set).apply();
    }

    /*String값을 가져오는 메서드*/
    public static String getStringPref(Context context, String key){
        return getPref(context).getString(key, ""); // 키, (반환할 기본값, 해당 값이 없다면 "" 반환)
    }

    public static String getStringPref(Context context, String key, String defaultValue){
        return getPref(context).getString(key, defaultValue);
    }

    /*int값을 가져오는 메서드*/
    public static int getIntPref(Context context, String key){
        // A missing key and a stored 0 both return 0. Use the overload with defValue when the two
        // cases must be told apart.
        return getPref(context).getInt(key, 0);
    }

    public static int getIntPref(Context context, String key, int defValue){
        return getPref(context).getInt(key, defValue);
    }

    /*float값을 가져오는 메서드*/
    public static float getFloatPref(Context context, String key){
        return getPref(context).getFloat(key, 0.0f);
    }

    public static float getFloatPref(Context context, String key, float defValue){
        return getPref(context).getFloat(key, defValue);
    }

    /*long값을 가져오는 메서드*/
    public static long getLongPref(Context context, String key){
        return getPref(context).getLong(key, 0);
    }

    public static long getLongPref(Context context, String key, long defValue){
        return getPref(context).getLong(key, defValue);
    }

    /*boolean값을 가져오는 메서드*/
    public static boolean getBooleanPref(Context context, String key) {
        // A missing key and a stored false look the same here, so use the overload with defValue
        // to tell them apart.
        return getPref(context).getBoolean(key, false);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return getPref(context).getBoolean(key, defValue);
    }

    /**
     * This only builds and stores an explicit Intent for pMainClass. Nothing is started until a
     * caller uses g_MainIntent.
     */
    public static void set_MainIntent(Context pContext,Class pMainClass)
    {
        g_MainIntent = new Intent(pContext,pMainClass);
    }
}
