/*
 * Lists the Dropbox backups held by BgService, downloads a chosen one and handles Dropbox login
 * and logout. onCreate builds a Dropbox session, registers LoadData for the "RefreshListinui"
 * broadcast and shows the cached entry list, or an empty-state message if there is none. Login,
 * logout and sync in the options menu send "LoginBroadCast" and show a progress layout, which
 * LoadData hides once a non-empty list arrives. A tap on a file asks for confirmation and storage
 * permission through Dexter, then DownloadingTask streams the file to Util.getPath() under the
 * activity's shared progress dialog.
 */
package zenveto.velvara.com.contactbackup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.melrarel.contactbackup.utils.AdActivity;
import com.melrarel.contactbackup.utils.BgService;
import com.melrarel.contactbackup.utils.Util;
import com.velvara.zenveto.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CloudBackup_Activity extends AdActivity {

	private LoadData brdCast;
	private ArrayList<Entry> files;
	private ProgressDialog pd;
	private ListView lst;
	private DropboxAPI<AndroidAuthSession> mApi;
	/**
	 * Holds the state that setLoggedIn records.
	 */
	private boolean mLoggedIn;
	private LinearLayout lnrLayout;
	private TextView noCloudData;
	/**
	 * Set once a rationale has been shown and never reset, so later permanent denials in this
	 * instance skip the settings dialog.
	 */
	private boolean isRationaleShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.cloud_backup);
		lnrLayout = findViewById(R.id.layout_progress);
		lst = findViewById(R.id.listCloudList);
		noCloudData = findViewById(R.id.noClodBackup);
		// We create a new AuthSession so that we can use the Dropbox API.
		AndroidAuthSession session = Util.buildSession(getApplicationContext());
		mApi = new DropboxAPI<AndroidAuthSession>(session);
		// An unlinked account has no list to wait for, so the progress layout is hidden.
		if (!mApi.getSession().isLinked())
			lnrLayout.setVisibility(View.GONE);
		brdCast = new LoadData();
		registerReceiver(brdCast, new IntentFilter("RefreshListinui"));
		// Reads the list BgService already holds, so backups appear without waiting for a refresh.
		files = BgService.getArrayListEntry();
		if (files != null && files.size() > 0) {
			noCloudData.setVisibility(View.GONE);
			lnrLayout.setVisibility(View.GONE);
			fillList();
		} else {
			noCloudData.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(brdCast);
	}

	/**
	 * Builds a new adapter over the current files list each time it is called, so a refresh from
	 * LoadData replaces the old rows.
	 */
	private void fillList() {
		final ArrayAdapter<Entry> adapter = new ArrayAdapter<Entry>(getApplicationContext(), R.layout.cloud_list_row, files) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one and inflates a new one only when
				// it does not.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.cloud_list_row, null);
				}
				Entry item = getItem(position);
				TextView txtName = convertView.findViewById(R.id.txtName);
				TextView txtSize = convertView.findViewById(R.id.txtSize);
				TextView txtDate = convertView.findViewById(R.id.txtDate);
				txtName.setText(item.fileName());
				// Dropbox entries carry size and modified time as strings, so they are shown as
				// they are.
				txtSize.setText(item.size);
				txtDate.setText(item.modified);
				return convertView;
			}

		};
		lst.setAdapter(adapter);
		lst.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Entry item = adapter.getItem(position);
				// Directories get no dialog; only file entries can be downloaded.
				if (!item.isDir)
					new Builder(CloudBackup_Activity.this).setTitle(R.string.download_this_file)
							.setMessage(R.string.download_this_fileMsg).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									allowPermission(item);
								}
							}).setNegativeButton(R.string.no, null).create().show();


			}
		});
	}

	/**
	 * Asks for write access to external storage before any download starts. Granting starts the
	 * download; a permanent denial opens the settings dialog unless a rationale was already shown;
	 * a rationale request shows the explanation dialog.
	 */
	private void allowPermission(final Entry item) {
		Dexter.withActivity(CloudBackup_Activity.this)
						.withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.withListener(new PermissionListener() {
							@Override
							public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
								downloadDropboxFile(item);
							}

							@Override
							public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
								if (permissionDeniedResponse.isPermanentlyDenied()) {
									if (!isRationaleShow)
										showPermissionSettingDialog();
								}
							}

							@Override
							public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
								isRationaleShow = true;
								showPermissionRationale(permissionToken);

							}
						}).check();
	}

	/**
	 * Shows why the permission is needed; OK resumes the system request and No cancels it, which
	 * ends in onPermissionDenied.
	 */
	private void showPermissionRationale(final PermissionToken token) {
		new AlertDialog.Builder(this).setTitle(R.string.permission_issue)
						.setMessage(getString(R.string.label_permission_issue))
						.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								token.continuePermissionRequest();
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				token.cancelPermissionRequest();
			}
		}).create().show();
	}

	/**
	 * Offers to open the app's settings page, where a permanently denied permission can still be
	 * granted.
	 */
	private void showPermissionSettingDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.permission_reuired)
						.setMessage(getString(R.string.label_setting_msg))
						.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Util.openAppSettings(CloudBackup_Activity.this, 200);
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * Creates the backup folder if needed, then downloads straight away when no local file of that
	 * name exists, or asks before overwriting when one does. The empty file is created here,
	 * before the task starts, and the task deletes it again if the copy fails. The result is
	 * always true.
	 */
	private boolean downloadDropboxFile(Entry fileSelected) {
		File directory = new File(Util.getPath());
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File localFile;
		try {
			localFile = new File(directory + "/" + fileSelected.fileName());
			if (!localFile.exists()) {
				localFile.createNewFile();
				new DownloadingTask(fileSelected, localFile).execute();
			} else
				showFileExitsDialog(fileSelected, localFile);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * OK starts a download over the existing local file; Cancel leaves it untouched.
	 */
	private void showFileExitsDialog(final Entry file, final File localFile) {
		new Builder(this).setMessage(R.string.file_override_msg)
						.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new DownloadingTask(file, localFile).execute();
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_login, menu);
		MenuItem login = menu.findItem(R.id.mnu_login);
		MenuItem logout = menu.findItem(R.id.mnu_logout);
		MenuItem sync = menu.findItem(R.id.mnu_sync);
		if (mApi.getSession().isLinked()) {
			login.setVisible(false);
			logout.setVisible(true);
			sync.setVisible(true);
		} else {
			login.setVisible(true);
			logout.setVisible(false);
			sync.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mnu_login:
				login();
				break;
			case R.id.mnu_logout:
				logOut();
				break;
			case R.id.mnu_sync:
				sync();
				break;
		}
		// Every item is also passed to the superclass, whether or not it was handled here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for a fresh listing by broadcast and shows progress until LoadData gets a non-empty
	 * list.
	 */
	private void sync() {
		sendBroadcast(new Intent("LoginBroadCast"));
		lnrLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves this screen for the Dropbox auth flow; onResume finishes the login on return.
	 */
	private void login() {
		mApi.getSession().startOAuth2Authentication(CloudBackup_Activity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidAuthSession session = mApi.getSession();
		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				storeAuth(session);
				setLoggedIn(true);
				invalidateOptionsMenu();

			} catch (Exception e) {
				showToast(getString(R.string.login_failed));
			}
		}
	}

	/**
	 * Saves the token under ACCESS_KEY and ACCESS_SECRET in the "prefs" file; an OAuth 2 token
	 * wins, with a fixed marker string as the key, and with neither token nothing is saved.
	 */
	private void storeAuth(AndroidAuthSession session) {
		// Store the OAuth 2 access token, if there is one.
		String oauth2AccessToken = session.getOAuth2AccessToken();
		if (oauth2AccessToken != null) {
			SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putString("ACCESS_KEY", "oauth2:");
			edit.putString("ACCESS_SECRET", oauth2AccessToken);
			edit.commit();
			return;
		}
		// Store the OAuth 1 access token, if there is one.
		AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
		if (oauth1AccessToken != null) {
			SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putString("ACCESS_KEY", oauth1AccessToken.key);
			edit.putString("ACCESS_SECRET", oauth1AccessToken.secret);
			edit.commit();
			return;
		}
	}

	/**
	 * After confirmation, unlinks the session, wipes the saved keys, sends the login broadcast and
	 * switches the menu back to Login.
	 */
	private void logOut() {
		new AlertDialog.Builder(this).setTitle(R.string.logout_dropbox).setMessage(R.string.logout_confirm1)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mApi.getSession().unlink();
								clearKeys();
								setLoggedIn(false);
								showToast(getString(R.string.logout_success));
								invalidateOptionsMenu();
							}
						}).setNegativeButton(R.string.no, null).create().show();
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Hides the empty-state message in both cases but shows the progress layout only on login.
	 */
	private void setLoggedIn(boolean loggedIn) {
		mLoggedIn = loggedIn;
		sendBroadcast(new Intent("LoginBroadCast"));
		noCloudData.setVisibility(View.GONE);
		if (loggedIn) {
			lnrLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * clear() removes every key in the "prefs" file, not only the two token keys.
	 */
	private void clearKeys() {
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}

	@Override
	public int getLayout() {
		return R.layout.layout_cloudbackup;

	}

	/**
	 * Copies one Dropbox file into the local file, showing the activity's progress dialog and
	 * returning the saved path, or null on failure.
	 */
	private class DownloadingTask extends AsyncTask<Void, Void, String> {

		private final File localFile;
		private final Entry fileSelected;

		public DownloadingTask(Entry fileSelected, File localFile) {
			this.fileSelected = fileSelected;
			this.localFile = localFile;
		}

		@Override
		protected String doInBackground(Void... params) {

			BufferedInputStream input = null;
			BufferedOutputStream output = null;
			boolean saved = false;
			try {
				if (!localFile.exists()) {
					localFile.createNewFile();
				}
				DropboxAPI.DropboxInputStream info = mApi.getFileStream(fileSelected.path, null);
				input = new BufferedInputStream(info);
				output = new BufferedOutputStream(new FileOutputStream(localFile));

				// Copies in 4096-byte chunks until read reports end of stream with -1.
				byte data[] = new byte[4096];
				int count;

				while ((count = input.read(data)) > 0) {
					output.write(data, 0, count);
				}
				saved = true;

			} catch (DropboxException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (Exception e) {
						// A failed close of the buffered output can lose bytes not yet written, so
						// the copy counts as failed.
						saved = false;
						e.printStackTrace();
					}
				}
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// A failed copy returns null. The file it left empty or partly written is removed; a
			// backup that the copy never opened is kept.
			if (!saved) {
				if (output != null || localFile.length() == 0)
					localFile.delete();
				return null;
			}
			return localFile.getAbsolutePath();

		}

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(CloudBackup_Activity.this, getString(R.string.downloading), getString(R.string.please_wait));
			// The dialog cannot be dismissed by the user, so it stays until onPostExecute closes
			// it.
			pd.setCancelable(false);
		}

		@Override
		protected void onPostExecute(String fileName) {
			pd.dismiss();
			if (fileName == null)
				Toast.makeText(CloudBackup_Activity.this, R.string.download_failed, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(CloudBackup_Activity.this, getString(R.string.file_save_at) + " " + fileName, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Rebuilds the list when a "RefreshListinui" broadcast arrives and hides the progress layout
	 * once entries exist; an empty or null list shows the empty-state message instead.
	 */
	class LoadData extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			files = BgService.getArrayListEntry();
			if (files != null && files.size() > 0) {
				lnrLayout.setVisibility(View.GONE);
				noCloudData.setVisibility(View.GONE);
				fillList();
			} else {
				noCloudData.setVisibility(View.VISIBLE);
			}

		}
	}

}
