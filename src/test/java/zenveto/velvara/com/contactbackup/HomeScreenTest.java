/*
 * Robolectric tests for MainActivity. Each test resets the contacts provider through TestSupport,
 * then builds fresh home screens with launch. The tests tap each home button and check which
 * activity it starts. They also switch the language through the default locale or the stored
 * setting, open Help from the toolbar menu, and count launches up to the rate dialog. launch and
 * menu are package-visible so SettingsTest can reach the settings screen the same way.
 */
package zenveto.velvara.com.contactbackup;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melrarel.contactbackup.utils.AppSettings;
import com.melrarel.contactbackup.utils.BgService;
import com.melrarel.contactbackup.utils.Util;
import com.velvara.zenveto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.util.Locale;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 15, 17 and 18: the home screen, its buttons and menu, help and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /**
     * setup runs the activity through create, start and resume, so work done while launching, such
     * as starting BgService, making the folder and counting launches, has happened on return.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks an item of the home screen's overflow menu; returns the intent it starts. */
    static Intent menu(MainActivity home, int itemId) {
        // Pending main-thread work is run first, so the toolbar's menu reflects the finished setup
        // before the item is triggered.
        TestSupport.idle();
        assertTrue(((Toolbar) home.findViewById(R.id.my_awesome_toolbar)).getMenu()
                .performIdentifierAction(itemId, 0));
        // Takes the next recorded activity start off the shadow's queue; it is null if the item
        // started none.
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Returns the class the click started, or null when it started no activity, which the
     * ignored-second-tap check relies on.
     */
    private Class<?> tap(MainActivity home, int buttonId) throws Exception {
        home.findViewById(buttonId).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    @Test
    public void homeOpensEveryScreenStartsServiceAndMakesFolder() throws Exception {
        // The folder must not exist before launch, so its existence afterwards shows that
        // launching creates it.
        File folder = new File(AppSettings.getOutputFolder(app));
        assertFalse(folder.exists());
        MainActivity home = launch();

        assertEquals(BgService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(folder.isDirectory());

        int[] buttons = {R.id.btnBackup, R.id.btnRestorebackup, R.id.btnViewbackup,
                R.id.btnRemoveContacts, R.id.btnCloudBackup};
        Class<?>[] screens = {ContactBackup_Activity.class, ContactRestore_Activity.class,
                ViewBackup_Activity.class, Remove_Contact_Activity.class, CloudBackup_Activity.class};
        String[] words = {"Backup", "Restore", "View backup", "Remove contacts", "Cloud backup"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(words[i], ((Button) home.findViewById(buttons[i])).getText().toString());
            // Each first tap comes one second after the previous button's taps, while each second
            // tap follows with no clock change; only the second tap is expected to be ignored.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            assertEquals(screens[i], tap(home, buttons[i]));
            // A second tap at once is ignored; the ad stand-in has nothing to show.
            assertNull(tap(home, buttons[i]));
            assertFalse(Util.isAlreadyShown);
        }
        assertEquals(Settings_Activity.class.getName(),
                menu(home, R.id.action_settings).getComponent().getClassName());
    }

    @Test
    public void deviceOrStoredLanguageIsApplied() {
        Locale.setDefault(new Locale("es")); // the device's language, kept by the default choice
        assertEquals("Copia de seguridad", ((Button) launch().findViewById(R.id.btnBackup)).getText().toString());
        // The locale is reset to US first, so the Spanish text below can only come from the stored
        // index 2, the same index SettingsTest shows as Español.
        Locale.setDefault(Locale.US);
        AppSettings.setSelectedLanguageIndex(app, 2);
        MainActivity home = launch();
        assertEquals("Copia de seguridad", ((Button) home.findViewById(R.id.btnBackup)).getText().toString());
        assertEquals("Copia en la nube", ((Button) home.findViewById(R.id.btnCloudBackup)).getText().toString());
    }

    @Test
    public void helpOpensFromMenuWithItsText() {
        Intent intent = menu(launch(), R.id.action_help);
        // The menu's intent is replayed into a new Help_Activity because the shadow only records
        // started activities and does not launch them.
        Help_Activity help = Robolectric.buildActivity(Help_Activity.class, intent).setup().get();
        assertEquals("Help", help.getSupportActionBar().getTitle().toString());
        // The help text is the first child of the first child under the content view, so this test
        // depends on that nesting.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void ratePromptOnFifthLaunchOpensStoreThenNeverAgain() {
        // Four launches must pass without any prompt; the fifth is the one that shows it.
        for (int i = 0; i < 4; i++)
            launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launch();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
        // Confirming opens the store listing through a market: view intent.
        TestSupport.confirm();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.zenveto", store.getDataString());

        launch();
        // The sixth launch shows no new dialog, so the latest dialog is still the one already
        // answered.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }
}
