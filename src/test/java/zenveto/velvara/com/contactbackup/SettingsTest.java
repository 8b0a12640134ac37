/*
 * Robolectric tests for Settings_Activity, opened as a user would: open launches the home screen
 * and replays its settings-menu intent into a new activity, keeping the controller for pause and
 * resume. One test flips each row and checks both AppSettings and the row's view, including the
 * folder picker result and the language dialog. The language change must also relabel the
 * still-open home screen. The other test links and unlinks Dropbox and checks the mail and
 * recommendation intents. The default locale is reset to US after each test so a language chosen
 * here does not carry into later tests.
 */
package zenveto.velvara.com.contactbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.directorypicker.DirectoryPicker;
import com.melrarel.contactbackup.utils.AppSettings;
import com.velvara.zenveto.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the settings screen, opened from the home menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity home;
    /**
     * Kept so a test can pause and resume the screen, which is how returning from Dropbox sign-in
     * is simulated.
     */
    private ActivityController<Settings_Activity> controller;
    private Settings_Activity settings;

    @Before
    public void open() {
        TestSupport.setUp();
        home = HomeScreenTest.launch();
        Intent intent = HomeScreenTest.menu(home, R.id.action_settings);
        controller = Robolectric.buildActivity(Settings_Activity.class, intent).setup();
        settings = controller.get();
    }

    @After
    public void resetLocale() {
        Locale.setDefault(Locale.US);
    }

    /**
     * Clicks a row, then drains the main looper so the dialogs and preference writes the click
     * posts are done before the asserts.
     */
    private void click(int rowId) {
        settings.findViewById(rowId).performClick();
        TestSupport.idle();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    @Test
    public void rowsStoreAndShowTheirSettings() {
        // Auto backup starts on, and each row click flips it; the days row is shown only while it
        // is on.
        assertTrue(checked(R.id.chk_autobackup));
        click(R.id.layout_auto_backup);
        assertFalse(AppSettings.isAutoBackup(app));
        assertFalse(checked(R.id.chk_autobackup));
        assertFalse(settings.findViewById(R.id.layoutAutoBackupDays).isShown());
        click(R.id.layout_auto_backup);
        assertTrue(checked(R.id.chk_autobackup));
        assertTrue(settings.findViewById(R.id.layoutAutoBackupDays).isShown());

        click(R.id.layout_notification);
        assertFalse(AppSettings.isAutoBackupNotification(app));
        assertFalse(checked(R.id.chk_Notification));

        ((Spinner) settings.findViewById(R.id.spiner)).setSelection(3);
        // The spinner reports the new position through its listener only once the looper runs, and
        // only then is index 3 stored.
        TestSupport.idle();
        assertEquals(3, AppSettings.getAutoBackupIndex(app));

        click(R.id.layout_backupPath);
        // The row starts DirectoryPicker for a result; the test feeds back a chosenDir extra
        // instead of running the picker.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(DirectoryPicker.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("chosenDir", "/storage/MyBackups"));
        // The chosen path is stored with a trailing slash added, which code that appends file
        // names to the folder relies on.
        assertEquals("/storage/MyBackups/", AppSettings.getOutputFolder(app));
        assertEquals("/storage/MyBackups/", text(settings, R.id.txtOutPutPath));

        // Spanish: stored, shown here, and the home screen refreshes too.
        click(R.id.layout_language);
        ShadowAlertDialog choose = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 2 is picked and then confirmed with the positive button; afterwards index 2 and
        // Spanish text are expected everywhere.
        choose.clickOnItem(2);
        TestSupport.confirm();
        assertEquals(2, AppSettings.getSelectedLanguageIndex(app));
        assertEquals("Español", text(settings, R.id.txtLanguage));
        assertEquals("Ajustes", settings.getSupportActionBar().getTitle().toString());
        assertEquals("Configurar Dropbox", text(settings, R.id.txtDropBox));
        // The home screen built in open must be relabelled too, even though it is not the visible
        // activity.
        assertEquals("Copia de seguridad", text(home, R.id.btnBackup));

        // A new screen's dialog starts at the stored choice: OK without a tap keeps Spanish.
        Settings_Activity again = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        again.findViewById(R.id.layout_language).performClick();
        TestSupport.confirm();
        assertEquals(2, AppSettings.getSelectedLanguageIndex(app));
        assertEquals("Español", text(again, R.id.txtLanguage));
    }

    @Test
    public void dropboxLinksAndUnlinksAndMailsAreSent() {
        // Before linking, the row reads Set up Dropbox because "prefs" holds no login.
        assertEquals("Set up Dropbox", text(settings, R.id.txtDropBox));
        click(R.id.layoutdropBox);
        // Pausing and resuming completes the sign-in, after which the same row offers logout.
        controller.pause().resume();
        assertEquals("oauth2:", app.getSharedPreferences("prefs", 0).getString("ACCESS_KEY", null));
        assertEquals("Log out of Dropbox", text(settings, R.id.txtDropBox));

        click(R.id.layoutdropBox);
        // A second click on the same row asks to log out instead of signing in; confirming empties
        // "prefs" and relabels the row.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to log out of Dropbox?", shadowOf(confirm).getMessage().toString());
        TestSupport.confirm();
        assertTrue(app.getSharedPreferences("prefs", 0).getAll().isEmpty());
        assertEquals("Set up Dropbox", text(settings, R.id.txtDropBox));
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast());

        int[] rows = {R.id.layout_feedback, R.id.layout_requestFeature};
        String[] subjects = {"Feedback", "Feature request"};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            // Each mail row wraps an ACTION_SEND intent in a chooser; the inner intent carries the
            // row's subject and the single support address.
            Intent chooser = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(subjects[i], mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }

        // The recommend row opens a store page for a different app id than the rate prompt's.
        click(R.id.layoutRecomend);
        assertEquals("market://details?id=com.melrarel.applock",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }
}
