/*
 * Home screen: applies the chosen language, builds the button layout, starts the background
 * service when it is not running, makes sure the backup output folder exists and preloads an
 * interstitial ad. Each of the five buttons opens one feature screen and then shows the
 * interstitial, under a one-second debounce they share. A receiver for the "Refresh_list"
 * broadcast runs init again on the UI thread, rebuilding the layout and click bindings; it is
 * registered in onCreate and unregistered in onDestroy. The public static isDistroye flag is
 * cleared on create and set on destroy.
 */
package zenveto.velvara.com.contactbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.solnorio.AppRater;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.melrarel.contactbackup.utils.AppSettings;
import com.melrarel.contactbackup.utils.BgService;
import com.melrarel.contactbackup.utils.Constants;
import com.melrarel.contactbackup.utils.Util;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.velvara.zenveto.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private AQuery aq;
    private BroadCast broadCast;
    /**
     * Public static: false from onCreate until onDestroy sets it to true.
     */
    public static boolean isDistroye;
    /**
     * Time of the last accepted tap from elapsedRealtime, shared by all five buttons.
     */
    private long mLastClickTime = 0;
    private InterstitialAd mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDistroye = false;
        Util.isAlreadyShown = false;
        try {
            // setStatusBarColor exists only from Lollipop on, so older devices keep the default
            // status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        } catch (Exception e) {

        }
        // Index 0 follows the device language; any other index picks the code at
        // Constants.languageCode[index].
        int index = AppSettings.getSelectedLanguageIndex(getApplicationContext());
        String languageToLoad = "";
        if (index == 0) {
            languageToLoad = Locale.getDefault().getLanguage();
        } else {
            languageToLoad = Constants.languageCode[index];
        }

        // The locale is set process-wide and on the base resources before init inflates the
        // layout, so the layout's strings load in that language.
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        try {
            AppRater.app_launched(this);
        } catch (Exception e) {

        }

        init();
        broadCast = new BroadCast();
        IntentFilter intentFilter = new IntentFilter("Refresh_list");
        // Paired with unregisterReceiver in onDestroy; each Refresh_list broadcast runs init
        // again.
        registerReceiver(broadCast, intentFilter);

        if (!Util.isRunning(getApplicationContext())) {
            startService(new Intent(getApplicationContext(), BgService.class));
        }
        // mkdirs also creates any missing parent folders of the output path.
        File folderFilePath = new File(AppSettings.getOutputFolder(getApplicationContext()));
        if (!folderFilePath.exists()) {
            folderFilePath.mkdirs();
        }
        try {
            ViewConfiguration viewConfig = ViewConfiguration.get(this);
            // Forcing this private field to false makes the action bar show its overflow menu even
            // on devices with a hardware menu key; if the field is absent, the exception is
            // ignored and the default stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(viewConfig, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
        // Loaded here so the button handlers can show it after starting their screen.
        mInterstitial = new InterstitialAd(getApplicationContext());
        Util.laodInterstitialAd(mInterstitial, this);
    }

    private void init() {
        // The receiver runs init again, so the layout, SDK setup, toolbar and click bindings are
        // all redone on each broadcast.
        setContentView(R.layout.activity_main);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        StartAppSDK.init(this, "STARTAPP_APP_ID", false);
        StartAppAd.disableSplash();
        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        aq = new AQuery(this);
        // AQuery binds each button to the public method with the given name, so renaming a handler
        // means changing this string as well.
        aq.id(R.id.btnBackup).clicked(this, "btnbackupClick");
        aq.id(R.id.btnRemoveContacts).clicked(this, "btnRemoveContactsClick");
        aq.id(R.id.btnCloudBackup).clicked(this, "btnCluodBackupClick");
        aq.id(R.id.btnRestorebackup).clicked(this, "btnRestoreClick");
        aq.id(R.id.btnViewbackup).clicked(this, "btnViewbackupClick");
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(broadCast);
        isDistroye = true;
        super.onDestroy();
    }

    public void btnbackupClick(View view) {
        // Debounce: with the last accepted tap at 5000 ms, a tap at 5800 ms is ignored and one at
        // 6000 ms is accepted, since 1000 is not below 1000. An accepted tap on any button resets
        // the shared time.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(getApplicationContext(), ContactBackup_Activity.class));
        Util.showInterstitialAdAlreadyLoaded(mInterstitial, this);
    }

    public void btnRemoveContactsClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(getApplicationContext(), Remove_Contact_Activity.class));
        Util.showInterstitialAdAlreadyLoaded(mInterstitial, this);
    }

    public void btnCluodBackupClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(getApplicationContext(), CloudBackup_Activity.class));
        Util.showInterstitialAdAlreadyLoaded(mInterstitial, this);
    }

    public void btnRestoreClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(getApplicationContext(), ContactRestore_Activity.class));
        Util.showInterstitialAdAlreadyLoaded(mInterstitial, this);
    }

    public void btnViewbackupClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        startActivity(new Intent(getApplicationContext(), ViewBackup_Activity.class));
        Util.showInterstitialAdAlreadyLoaded(mInterstitial, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings and help open their screens; any other item goes to the superclass.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(),
                    Settings_Activity.class));
            return true;
        } else if (id == R.id.action_help) {
            startActivity(new Intent(getApplicationContext(),
                    Help_Activity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class BroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // init touches views, so it is posted to the UI thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            });
        }
    }
}
