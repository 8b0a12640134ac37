/*
 * Runs the scheduled contact backup and restarts the background service after boot. A boot
 * broadcast starts BgService when Util.isRunning reports false; any other broadcast, when auto
 * backup is on, builds a Dropbox session and runs ContactToVcfTaskBg with this receiver as its
 * listener. When the export finishes, onPostExecute records the backup time, may post a
 * notification and uploads the file if Dropbox is linked. The context and mApi fields are set in
 * onReceive and read later in that callback, so onReceive must run first.
 */
package zenveto.velvara.com.contactbackup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.melrarel.contactbackup.utils.AppSettings;
import com.melrarel.contactbackup.utils.BgService;
import com.melrarel.contactbackup.utils.ContactToVcfTaskBg;
import com.melrarel.contactbackup.utils.ProgressListner;
import com.melrarel.contactbackup.utils.UploadFile;
import com.melrarel.contactbackup.utils.Util;
import com.velvara.zenveto.R;

import java.io.File;

public class AlarmReceiver extends BroadcastReceiver implements ProgressListner {
	/**
	 * Kept so the export callback, which gets no context of its own, can reach settings and
	 * services.
	 */
	private Context context;
	/**
	 * A fixed id means each new completion notification replaces the one before it.
	 */
	private static final int FM_NOTIFICATION_ID = 3242;
	private DropboxAPI<AndroidAuthSession> mApi;


	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if (!Util.isRunning(context))
				context.startService(new Intent(context, BgService.class));
		} else {
			// Any exception from building the session or starting the export ends the broadcast
			// with no backup and no report.
			try {
				if (AppSettings.isAutoBackup(context)) {
					AndroidAuthSession session = Util.buildSession(context);
					mApi = new DropboxAPI<>(session);
					// Passing this receiver as the listener routes the export result to
					// onPostExecute below.
					new ContactToVcfTaskBg(context, this).execute();
				}
			} catch (Exception e) {
			}
		}
	}

	private void addNotification(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
						context).setSmallIcon(R.drawable.small_icon)
						.setContentTitle(this.context.getString(R.string.app_name))
						.setContentText(context.getString(R.string.backup_complete));

		Intent notIntent = new Intent(context, ViewBackup_Activity.class);
		// FLAG_ONE_SHOT lets the pending intent open the backup list only once.
		PendingIntent contIntent = PendingIntent.getActivity(context, 0,
						notIntent, PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(contIntent);
		builder.setAutoCancel(true);
		builder.getNotification().flags = builder.getNotification().flags
						| Notification.FLAG_AUTO_CANCEL;
		NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(FM_NOTIFICATION_ID, builder.build());
	}


	@Override
	public void onPostExecute(String fileName, String type) {
		try {
			// A failed export (null) records no time, shows no notification and uploads nothing.
			if (fileName == null)
				return;
			// The time and the notification, when it is switched on, happen even when Dropbox is
			// unlinked; only the upload is skipped.
			AppSettings.setAutoBackupTime(context, System.currentTimeMillis());
			if (AppSettings.isAutoBackupNotification(context))
				addNotification(context);
			File file = new File(fileName);
			try {
				// mApi was built in onReceive before the export started, so it is set whenever
				// this callback runs.
				if (mApi.getSession().isLinked())
					new UploadFile(context,mApi, "/",  file).execute();
				else
					return;
			} catch (Exception e) {
				System.out.println("MainActivity.Writeexcel.onPostExecute()");
			}
		}catch (Exception e){

		}
	}



	private int getAutoBackupDays(int selectedIndex) {
		switch (selectedIndex) {
			case 0:
				return 3;
			case 1:
				return 5;
			case 2:
				return 7;
			case 3:
				return 10;
			case 4:
				return 15;
			case 5:
				return 30;
			default:
				return 30;
		}
	}

	/**
	 * Export progress is not shown for background backups.
	 */
	@Override
	public void onPreExecute() {

	}

	@Override
	public void onProgressUpdate(Integer... percentage) {

	}

}
