/*
 * Binds each settings row to a value stored through AppSettings and keeps the row's checkbox or
 * text in step with what was stored. Row clicks are wired by method name through AQuery, so
 * renaming a handler breaks its row. A Dropbox session built in init decides whether the Dropbox
 * row offers setup or logout. Setup starts OAuth2, and onResume completes it, stores the token in
 * the private "prefs" file and updates the row. Choosing a language updates the locale, reloads
 * the layout by re-running init and broadcasts a refresh.
 */
package zenveto.velvara.com.contactbackup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.directorypicker.DirectoryPicker;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.melrarel.contactbackup.utils.AdActivity;
import com.melrarel.contactbackup.utils.AppSettings;
import com.melrarel.contactbackup.utils.Constants;
import com.melrarel.contactbackup.utils.Util;
import com.velvara.zenveto.R;

import java.util.Locale;

public class Settings_Activity extends AdActivity{
	/**
	 * Mirrors whether the Dropbox session is linked; dropBoxSetup reads it to choose between
	 * logging out and starting authentication.
	 */
	private boolean mLoggedIn;
	private DropboxAPI<AndroidAuthSession> mApi;
	/**
	 * Pending language index for the language dialog, shared by its item listener and its OK
	 * listener.
	 */
	private int index;
	private AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		getSupportActionBar().setTitle(R.string.action_settings);
		aq=new AQuery(this);
		aq.id(R.id.chk_autobackup).checked(AppSettings.isAutoBackup(getApplicationContext()));
		// The recommendation row is shown and clickable only while that other package is not
		// installed.
		if(!Util.isAppInstalled(getApplicationContext(), "com.melrarel.applock"))
			aq.id(R.id.layoutRecomend).visible().clicked(this, "recomendedApp");
		else
			aq.id(R.id.layoutRecomend).gone();
		aq.id(R.id.chk_Notification).checked(AppSettings.isAutoBackupNotification(getApplicationContext()));
		// The stored index selects the label from Constants.languages, so it must stay within that
		// array.
		aq.id(R.id.txtLanguage).text(Constants.languages[AppSettings.getSelectedLanguageIndex(getApplicationContext())]);
		aq.id(R.id.txtOutPutPath).text(AppSettings.getOutputFolder(getApplicationContext()));
		aq.id(R.id.layout_backupPath).clicked(this, "backup_path_clicked");
		aq.id(R.id.layout_auto_backup).clicked(this, "autobackup");
		aq.id(R.id.layoutdropBox).clicked(this, "dropBoxSetup");
		aq.id(R.id.layout_notification).clicked(this, "autobackup_notification");
		Spinner spinner = findViewById(R.id.spiner);
		// The saved position is set before the listener is attached; after that the listener
		// stores whatever position is selected.
		spinner.setSelection(AppSettings
				.getAutoBackupIndex(getApplicationContext()));
		if (AppSettings.isAutoBackup(getApplicationContext()))
			aq.id(R.id.layoutAutoBackupDays).visible();
		else
			aq.id(R.id.layoutAutoBackupDays).gone();

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each selection is saved at once, with no separate confirm step.
				AppSettings.setAutoBackupIndex(getApplicationContext(),
						position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		aq.id(R.id.layoutAutoBackupDays).clicked(this, "autobackupDays");
		aq.id(R.id.layout_feedback).clicked(this, "feedBack");
		aq.id(R.id.layout_requestFeature).clicked(this, "requestFeatureClicked");
		aq.id(R.id.layout_language).clicked(this, "layout_language_clicked");
		
		AndroidAuthSession session = Util.buildSession(getApplicationContext());
		mApi = new DropboxAPI<AndroidAuthSession>(session);
		// The linked state comes from the rebuilt session, so each init, including the one after a
		// language change, refreshes the Dropbox row text.
		setLoggedIn(mApi.getSession().isLinked());
	}

	public void autobackup_notification(View v) {
		// The value is read back after the setter, so the checkbox shows what was actually saved.
		AppSettings.setAutoBackupNotification(getApplicationContext());
		aq.id(R.id.chk_Notification).checked(AppSettings.isAutoBackupNotification(getApplicationContext()));
	}
	
	public void recomendedApp(View v) {
		final String appPackageName="com.melrarel.applock";
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	}

	public void backup_path_clicked(View v) {
		
		Intent i=new Intent(getApplicationContext(),DirectoryPicker.class);
		// 435 is the request code that onActivityResult matches to take the chosen folder.
		startActivityForResult(i, 435);
		
	}

	public void autobackup(View v) {
		AppSettings.setAutoBackup(getApplicationContext());
		aq.id(R.id.chk_autobackup).checked(AppSettings.isAutoBackup(getApplicationContext()));
		// As in init, the interval row shows only while auto backup is on, and the setting is read
		// back after the setter rather than assumed.
		if(AppSettings.isAutoBackup(getApplicationContext()))
			aq.id(R.id.layoutAutoBackupDays).visible();
		else
			aq.id(R.id.layoutAutoBackupDays).gone();
	}

	public void feedBack(View v) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/email");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
		mailIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(mailIntent,
				getString(R.string.email_client)));
	}

	public void requestFeatureClicked(View v) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/email");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject));
		mailIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(mailIntent,
				getString(R.string.email_client)));
	}

	public void layout_language_clicked(View v) {
		index = AppSettings.getSelectedLanguageIndex(getApplicationContext());
		new AlertDialog.Builder(this)
				.setTitle(R.string.choose_language)
				.setSingleChoiceItems(Constants.languages,
						index,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// index starts at the stored choice and changes when an item is
								// tapped, so pressing OK without choosing keeps the stored language.
								index = which;
							}
						})
				.setPositiveButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								if (whichButton == 0)
									Locale.getDefault()
											.getLanguage();
								AppSettings
										.setSelectedLanguageIndex(
												getApplicationContext(),
												index);
								aq.id(R.id.txtLanguage)
										.text(Constants.languages[AppSettings
												.getSelectedLanguageIndex(getApplicationContext())]);

								// languageCode is indexed in step with languages, so both arrays
								// must keep the same order.
								String languageToLoad = Constants.languageCode[index];
								Locale locale = new Locale(languageToLoad);
								Locale
										.setDefault(locale);
								Configuration config = new Configuration();
								config.locale = locale;
								getBaseContext().getResources().updateConfiguration(
												config,
												getBaseContext().getResources()
														.getDisplayMetrics());
								// Reloading the layout and re-running init redraws every row in
								// the new locale and rewires the click handlers on the new views.
								setContentView(R.layout.layout_settings);
								init();
								// Other components listening for "Refresh_list" are told to
								// redraw; the action string must match the one they register.
								Intent intent=new Intent("Refresh_list");
								sendBroadcast(intent);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or any other request code leaves the stored folder unchanged, and a
		// result without chosenDir is ignored too.
		if (resultCode == RESULT_OK) {
			if (requestCode == 435) {
				String chosenDir = (String) data.getExtras().get("chosenDir");
				if (chosenDir != null) {
					AppSettings.setOutputFolder(getApplicationContext(), chosenDir);
					aq.id(R.id.txtOutPutPath)
							.text(AppSettings.getOutputFolder(getApplicationContext()));
				}
			}
		}
	}
	
	private void setLoggedIn(boolean loggedIn) {
		mLoggedIn = loggedIn;
		if (loggedIn)
			aq.id(R.id.txtDropBox).text(R.string.logout_dropbox);
		else
			aq.id(R.id.txtDropBox).text(R.string.setupDropBox);
		// Sent on every call, including the one from init, so receivers of "LoginBroadCast" see
		// each state refresh.
		sendBroadcast(new Intent("LoginBroadCast"));
	}
	
	public void dropBoxSetup(View v){
		if (mLoggedIn) {
			logOut();
		} else {
			mApi.getSession().startOAuth2Authentication(Settings_Activity.this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AndroidAuthSession session = mApi.getSession();

		// This check runs on every resume, so returning from the authentication started in
		// dropBoxSetup completes the link here. Finishing it, storing the token and marking the
		// row linked happen together, and any failure shows a login-failed toast instead.
		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				storeAuth(session);
				setLoggedIn(true);
			} catch (Exception e) {
				showToast(getString(R.string.login_failed));
			}
		}
	}
	
	private void storeAuth(AndroidAuthSession session) {
		// An OAuth2 token goes under ACCESS_SECRET with the fixed marker "oauth2:" in ACCESS_KEY,
		// which tells it apart from an OAuth1 key and secret pair stored under the same two names.
		String oauth2AccessToken = session.getOAuth2AccessToken();
		if (oauth2AccessToken != null) {
			SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("ACCESS_KEY", "oauth2:");
			edit.putString("ACCESS_SECRET", oauth2AccessToken);
			edit.commit();
			return;
		} else {
			// Falls back to an OAuth1 pair; if neither kind of token exists, nothing is written.
			AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
			if (oauth1AccessToken != null) {
				SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("ACCESS_KEY", oauth1AccessToken.key);
				edit.putString("ACCESS_SECRET",oauth1AccessToken.secret);
				edit.commit();
				return;
			}
		}
	}
	
	private void logOut() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.logout_dropbox)
		.setMessage(R.string.logout_confirm1)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AndroidAuthSession session = mApi.getSession();
				session.unlink();
				clearKeys();
				setLoggedIn(false);
				showToast(getString(R.string.logout_success));
			}
		}).setNegativeButton(R.string.no, null).create().show();
	}
	
	private void showToast(String txt){
		Toast t=Toast.makeText(this, txt, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	
	private void clearKeys() {
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// clear removes every entry in the "prefs" file, which storeAuth uses only for ACCESS_KEY
		// and ACCESS_SECRET.
		edit.clear();
		edit.commit();
	}

	@Override
	public int getLayout() {
		return R.layout.layout_settings;
	}
	
}
