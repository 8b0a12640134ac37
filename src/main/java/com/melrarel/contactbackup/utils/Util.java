package com.melrarel.contactbackup.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens, the service and the tasks.
 */
public class Util {
	/**
	 * True once the interstitial was shown; the home screen clears it when it is created.
	 */
	public static boolean isAlreadyShown;

	private static final String APP_KEY = "DROPBOX_APP_KEY";
	private static final String APP_SECRET = "DROPBOX_APP_SECRET";
	private static final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

	public static boolean isRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (BgService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the Dropbox session from the login stored in "prefs". ACCESS_KEY "oauth2:" means
	 * ACCESS_SECRET is an OAuth2 token; otherwise the two are an OAuth1 key pair. Nothing stored
	 * gives an unlinked session.
	 */
	public static AndroidAuthSession buildSession(Context context) {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
		if (key == null || secret == null) {
			return new AndroidAuthSession(appKeyPair);
		}
		if (key.equals("oauth2:")) {
			return new AndroidAuthSession(appKeyPair, secret);
		}
		return new AndroidAuthSession(appKeyPair, new AccessTokenPair(key, secret));
	}

	/**
	 * Today's date as day-month-year, for the backup file names.
	 */
	public static String getTodayDate() {
		return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
	}

	public static void laodInterstitialAd(InterstitialAd interstitialAd, Activity activity) {
		interstitialAd.setAdUnitId(INTERSTITIAL_ID);
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Shows the preloaded interstitial at most once while the home screen lives.
	 */
	public static void showInterstitialAdAlreadyLoaded(InterstitialAd interstitialAd, Activity activity) {
		if (!isAlreadyShown && interstitialAd.isLoaded()) {
			isAlreadyShown = true;
			interstitialAd.show();
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens this app's page in the system settings, where a permission denied for good can be
	 * granted.
	 */
	public static void openAppSettings(Activity activity, int requestCode) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The folder cloud downloads go into: the default backup folder.
	 */
	public static String getPath() {
		return Environment.getExternalStorageDirectory() + "/ContactsBackup/";
	}
}
