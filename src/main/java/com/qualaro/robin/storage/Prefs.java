/*
 * Static helpers over one private SharedPreferences file named MyPrefs, resolved from the
 * application instance when the class is first used. getBoolean and getString return false or an
 * empty string when the key is absent or the read throws. Writes go through a single shared Editor
 * and commit immediately. Every exception is reported and printed, never rethrown.
 */
package com.qualaro.robin.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualaro.robin.kotlin.MyApplicationKt;

public class Prefs {

    private static final SharedPreferences prefs = MyApplicationKt.Companion.getInstance().getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    /**
     * One Editor shared by every writer; each put or remove commits whatever this editor holds at
     * that moment.
     */
    private static final SharedPreferences.Editor editor = prefs.edit();

    public static Boolean getBoolean(String key) {

        try {
            return prefs.getBoolean(key, false);
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
        return false;
    }

    public static String getString(String key) {
        try {
            String x = prefs.getString(key, "");
            return x;
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }

        return "";
    }

    public static String getStringOrDefault(String key, String defaultStr) {
        try {
            String x = prefs.getString(key, defaultStr);
            return x;
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
            // On failure this returns an empty string, not defaultStr.
            return "";
        }
    }

    public static void putBoolean(String key, Boolean x) {
        try {
            editor.putBoolean(key, x);
            // commit writes synchronously; its boolean result is ignored here and in the other
            // writers.
            editor.commit();
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    public static void putString(String key, String x) {
        try {
            editor.putString(key, x);
            editor.commit();
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }

    public static void remove(String key) {
        try {
            editor.remove(key);
            editor.commit();
        } catch (Exception ex) {
            MyApplicationKt.reportException(ex, false);
            ex.printStackTrace();
        }
    }
}
