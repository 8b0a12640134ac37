/*
 * Reads and writes the app's user settings: a language index, an auto-backup interval index and
 * timestamp, on/off flags for auto backup, its notification and showing system apps, a launch
 * counter and the backup output folder. Every method opens the same private preferences file, so a
 * value written by one method is seen by the others, and each write calls commit, which saves
 * before returning. The boolean flags have no setter that takes a value; each toggle reads the
 * current value and stores its opposite. Reads fall back to fixed defaults when a key was never
 * written.
 */
package com.melrarel.contactbackup.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * All settings live in one preferences file named by KEY, opened again in private mode on every call.
 */
public class AppSettings {

    /**
     * Each constant is a separate preference key; the notification flag and the backup time share
     * a prefix but never overwrite each other.
     */
    private static final String KEY = "AppSettings";
    private static final String AUTO_BACKUP = "AutoBackup";
    private static final String SHOW_SYSTEM_APP = "ShowSystemApp";
    private static final String KEY_AUTO_BACKUP = "KEY_AUTO_BACKUP";
    private static final String OUT_PUT_FOLDER = "outputFolder";
    private static final String SHOW_RECOMEND_POPUP = "SHOW_RECOMEND_POPUP";
    private static final String KEY_AUTO_BACKUP_NOTIFICATION = "KEY_AUTO_BACKUP_NOTIFICATION";
    private static final String KEY_SELECTED_LANGUAGE = "selected_language";
    private static final String AUTO_BACKUP_TIME = "KEY_AUTO_BACKUP_NOTIFICATION_TIME";

    public static void setAutoBackupTime(Context context, long value) {
        try {
            SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(AUTO_BACKUP_TIME, value);
            editor.commit();
        } catch (Exception e) {}
    }

    public static int getAutoBackupDays(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Gives whole days elapsed since the stored time; with nothing stored the default is now,
        // so the result is 0. The cast truncates toward zero: a difference of 200,000,000 ms gives
        // 2, and a stored time in the future gives 0 or a negative count.
        long nextDateLong = settings.getLong(AUTO_BACKUP_TIME, System.currentTimeMillis());
        long diff = System.currentTimeMillis() - nextDateLong;
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        return days;
    }

    public static void setSelectedLanguageIndex(Context context, int index) {
        try {
            SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_SELECTED_LANGUAGE, index);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public static int getSelectedLanguageIndex(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return settings.getInt(KEY_SELECTED_LANGUAGE, 0);
    }

    public static int getAutoBackupIndex(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // The default 0 maps to a 3-day interval in the service that schedules the alarm.
        return settings.getInt(KEY_AUTO_BACKUP, 0);
    }

    public static void setAutoBackupIndex(Context context, int index) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_AUTO_BACKUP, index);
        editor.commit();
    }

    public static boolean isAutoBackup(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Auto backup and its notification both count as on until they are first toggled.
        return settings.getBoolean(AUTO_BACKUP, true);
    }

    public static boolean isAutoBackupNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return settings.getBoolean(KEY_AUTO_BACKUP_NOTIFICATION, true);
    }

    public static void setLaunchCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Adds one to the stored count, which starts from 0, so the first call stores 1; the count
        // lives under the popup key name.
        editor.putInt(SHOW_RECOMEND_POPUP, (getLaunchCount(context) + 1));
        editor.commit();
    }

    public static int getLaunchCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return settings.getInt(SHOW_RECOMEND_POPUP, 0);
    }


    public static void setAutoBackup(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Toggles rather than sets: the first call on a fresh install stores false, because the
        // default read is true.
        editor.putBoolean(AUTO_BACKUP, !isAutoBackup(context));
        editor.commit();
    }

    public static void setAutoBackupNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_AUTO_BACKUP_NOTIFICATION, !isAutoBackupNotification(context));
        editor.commit();
    }

    public static boolean isShowSystemApp(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return settings.getBoolean(SHOW_SYSTEM_APP, false);
    }

    public static void showSystemApp(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Starts from false, so the first call turns showing system apps on.
        editor.putBoolean(SHOW_SYSTEM_APP, !isShowSystemApp(context));
        editor.commit();
    }

    public static void setOutputFolder(Context context, String folder) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A slash is appended, so stored and default folders both end in '/' and callers can
        // append a file name directly; a folder passed with its own trailing slash ends up with
        // two.
        editor.putString(OUT_PUT_FOLDER, folder+"/");
        editor.commit();
    }

    public static String getOutputFolder(Context context) {
        SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // The default is a ContactsBackup folder under the external storage root.
        return settings.getString(OUT_PUT_FOLDER, Environment.getExternalStorageDirectory()+"/ContactsBackup/");
    }
}
