/*
 * Runs as a restartable background service that schedules a repeating auto-backup alarm and keeps
 * a shared list of the entries in the root folder of a linked Dropbox account. Each start
 * reschedules the alarm from the interval index in AppSettings, clears the list and reloads it on
 * a background task; the result is swapped in on the UI thread, and a "RefreshListinui" broadcast
 * tells screens to read it through getArrayListEntry. A "LoginBroadCast" broadcast triggers the
 * same reload, and removing the app's task starts the service again.
 */
package com.melrarel.contactbackup.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import zenveto.velvara.com.contactbackup.AlarmReceiver;

import java.util.ArrayList;

public class BgService extends Service {

	private LoginBroadCast brdCast;
	/**
	 * Shared with callers through getArrayListEntry; it is an empty list from each start until a
	 * non-empty listing arrives.
	 */
	private static ArrayList<DropboxAPI.Entry> files;
	private static ArrayList<String> dir;
	private DropboxAPI<AndroidAuthSession> mApi;

	private static final String ACTION_START = "com.example.actionStart";
	private AlarmManager manager;
    private PendingIntent pendingIntent;
	private static final int REQUEST_CODE = 1192367;
	private static PendingIntent running_intent;

	public static ArrayList<DropboxAPI.Entry> getArrayListEntry() {
		return files;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Intent i = new Intent(this, AlarmReceiver.class);
        // Request code 0 and the same intent yield a matching PendingIntent on every start, so
        // cancelling it in startAlarm also removes the alarm set by an earlier start.
        pendingIntent = PendingIntent.getBroadcast(this, 0, i,  0);
		startAlarm(getApplicationContext());

		files = new ArrayList<>();
		// The receiver of an earlier start is replaced, not kept beside the new one.
		if (brdCast != null) unregisterReceiver(brdCast);
		brdCast = new LoginBroadCast();
		LoadList();
		IntentFilter intentFilter = new IntentFilter("LoginBroadCast");
		registerReceiver(brdCast, intentFilter);
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

    public void cancelAlarm() {
        if (manager != null) {
            manager.cancel(pendingIntent);
        }
    }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try{
			unregisterReceiver(brdCast);
		}catch(Exception e){}
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		Intent restartService = new Intent(getApplicationContext(), BgService.class);
		// Starting the service again when the user removes the app's task reschedules the alarm
		// and reloads the list.
		getApplicationContext().startService(restartService);
	}

	private void startAlarm(Context context) {
        manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        cancelAlarm();
		// Index 0 gives 3 days = 259,200,000 ms. The alarm first fires that long after now on the
		// elapsed-since-boot clock and then repeats at the same interval.
		long i = getAutoBackupDays(AppSettings.getAutoBackupIndex(context)) * 24L * 60 * 60 * 1000;
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + i, i, pendingIntent);
	}

	private class LoadFilesTask extends AsyncTask<Void, Void, Void> {
		// Filled in the background; it takes the place of the shared list on the UI thread.
		private final ArrayList<DropboxAPI.Entry> listed = new ArrayList<>();

		@Override
		protected void onPostExecute(Void result) {
			// An empty listing, including one left by a failed request, keeps the current list in
			// place, but the refresh broadcast is sent either way.
			if (listed.size() > 0)
				files = listed;
			Intent intent = new Intent("RefreshListinui");
			sendBroadcast(intent);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Get the metadata for a directory
				DropboxAPI.Entry existingEntries = mApi.metadata("/", 1000, null, true,
						null);
				dir = new ArrayList<String>();

				// The lists are replaced only for a non-empty listing, so an empty result keeps the
				// earlier entries.
				if (existingEntries.contents.size() > 0) {
					dir.clear();
				}
				for (DropboxAPI.Entry entry: existingEntries.contents) {
					listed.add(entry);
					dir.add(entry.path);
				}
			} catch (DropboxException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
    private void LoadList() {
        AndroidAuthSession session = Util.buildSession(getApplicationContext());
        mApi = new DropboxAPI<>(session);

        // Without a linked session no task runs and no refresh broadcast is sent.
        if (mApi.getSession().isLinked()) {
            new LoadFilesTask().execute();
        }
    }

    private int getAutoBackupDays(int which) {
		// Indexes 0 to 4 map to 3, 5, 7, 10 and 15 days; any other index, negative ones too, gives
		// 30.
		int days = 3;
		switch (which) {
			case 0: {
				days = 3;
				break;
			}
			case 1: {
				days = 5;
				break;
			}
			case 2: {
				days = 7;
				break;
			}
			case 3: {
				days = 10;
				break;
			}
			case 4: {
				days = 15;
				break;
			}
			default: {
				days = 30;
				break;
			}
		}
		return days;
	}
	class LoginBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LoadList();
		}
	}
}
