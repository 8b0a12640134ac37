/*
 * Robolectric tests for the cloud screen and the scheduled backup. Each test first registers the
 * contacts provider through TestSupport and grants storage permission. It then points the Dropbox
 * root property at a fresh temporary folder and seeds one contact, Ann Lee. The cloud test drives
 * login, listing, download and logout through menu clicks and positive-button confirmations. The
 * alarm tests fire AlarmReceiver directly through the alarm helper, then inspect the dated vcf
 * file, the notifications and the temporary Dropbox folder. Settings and login live in the
 * "AppSettings" and "prefs" shared preferences, which the tests read and write directly.
 */
package zenveto.velvara.com.contactbackup;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.melrarel.contactbackup.utils.AppSettings;
import com.melrarel.contactbackup.utils.BgService;
import com.melrarel.contactbackup.utils.Util;
import com.velvara.zenveto.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static zenveto.velvara.com.contactbackup.BackupFilesTest.fromHome;
import static zenveto.velvara.com.contactbackup.TestSupport.*;

/** Jobs 13 and 16: the Dropbox screen and the automatic backup. */
@RunWith(RobolectricTestRunner.class)
public class DropboxBackupTest {
    /**
     * A new empty folder for each test, so a file listed or uploaded in one test never shows up in
     * another.
     */
    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set before any activity or service is built, so the Dropbox calls made during the test
        // are answered from this folder; tearDown clears it again.
        System.setProperty("dropbox.stub.root", dropbox.getRoot().getPath());
        // Ann Lee is the contact every backup must contain; alarmBacksUpNotifiesAndUploads checks
        // her name, number and email in the file.
        addContact("Ann Lee", new String[]{"555-0101"}, new String[]{"ann@x.org"});
    }

    @After
    public void tearDown() {
        // Cleared so a later test class does not inherit a folder that the rule has already
        // deleted.
        System.clearProperty("dropbox.stub.root");
    }

    @Test
    public void cloudLoginListDownloadLogout() throws Exception {
        // The remote backup the listing should show; its name follows the same contact_<date>.vcf
        // pattern the alarm helper builds.
        File remote = dropbox.newFile("contact_01-01-2021.vcf");
        ActivityController<CloudBackup_Activity> controller = fromHome(R.id.btnCloudBackup, CloudBackup_Activity.class);
        CloudBackup_Activity cloud = controller.get();
        shadowOf(cloud).clickMenuItem(R.id.mnu_login);
        // The assertions below expect this resume to have stored the access key "oauth2:" and some
        // secret in "prefs".
        controller.pause().resume(); // back from the Dropbox sign-in
        SharedPreferences login = app.getSharedPreferences("prefs", 0);
        assertEquals("oauth2:", login.getString("ACCESS_KEY", null));
        assertNotNull(login.getString("ACCESS_SECRET", null));

        // Starting BgService and draining the looper is what fills the cloud list here: afterwards
        // the adapter must hold exactly the one remote file.
        Robolectric.buildService(BgService.class).startCommand(0, 0);
        idle();
        ListView list = cloud.findViewById(R.id.listCloudList);
        assertEquals(1, list.getAdapter().getCount());
        File local = new File(Util.getPath(), "contact_01-01-2021.vcf");
        remote.delete(); // gone from Dropbox since the listing
        // Tapping the row and confirming requests a download; with the remote file deleted, the
        // expected result is the download_failed toast and no local file.
        shadowOf(list).performItemClick(0);
        confirm();
        assertEquals(cloud.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(local.exists());

        // Recreating the file under the same name, now with content, lets the same list row
        // succeed; the toast must end with the local path that was written.
        Files.write(remote.toPath(), "BEGIN:VCARD".getBytes());
        shadowOf(list).performItemClick(0);
        confirm();
        assertEquals("BEGIN:VCARD", new String(Files.readAllBytes(local.toPath())));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(local.getAbsolutePath()));

        shadowOf(cloud).clickMenuItem(R.id.mnu_logout);
        confirm();
        // Logout must clear every key in "prefs", not only the access key.
        assertTrue(login.getAll().isEmpty());
        assertEquals(cloud.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fires the receiver as the alarm would, drains the main looper so posted work finishes, and
     * returns where today's backup is expected. The folder string is joined without a separator,
     * so it must already end in one, as stored folders such as "/storage/MyBackups/" do. The file
     * may not exist; callers check that.
     */
    private File alarm() {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        idle();
        return new File(AppSettings.getOutputFolder(app) + "contact_" + Util.getTodayDate() + ".vcf");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void alarmBacksUpNotifiesAndUploads() throws Exception {
        // Stores a login directly instead of signing in, so the alarm has credentials to upload
        // with.
        app.getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "oauth2:")
                .putString("ACCESS_SECRET", "token").commit();
        // Cy Fox has an other-type phone and a mobile-type email, so the TEL;TYPE=voice and bare
        // EMAIL lines show how those types are written.
        addContact("Cy Fox", new String[]{"555-0500"}, Phone.TYPE_OTHER, new String[]{"cy@z.org"}, Email.TYPE_MOBILE);
        File vcf = alarm();
        String text = new String(Files.readAllBytes(vcf.toPath()));
        assertTrue(text, text.contains("FN:Ann Lee") && text.contains("555-0101") && text.contains("ann@x.org"));
        assertTrue(text, text.contains("EMAIL:cy@z.org") && text.contains("TEL;TYPE=voice:555-0500"));
        // After a successful backup the notification time is stored and the days setting reads 0.
        assertTrue(app.getSharedPreferences("AppSettings", 0).contains("KEY_AUTO_BACKUP_NOTIFICATION_TIME"));
        assertEquals(0, AppSettings.getAutoBackupDays(app));
        assertEquals(app.getString(R.string.backup_complete), notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The uploaded copy, named like the local file, must sit in the Dropbox root with the same
        // text.
        assertEquals(text, new String(Files.readAllBytes(new File(dropbox.getRoot(), vcf.getName()).toPath())));
    }

    @Test
    public void alarmFollowsTheSettingsAndTheLogin() throws Exception {
        // setAutoBackup toggles rather than sets, which is why the same call switches it off here
        // and on again below; auto backup starts enabled, as SettingsTest also checks.
        AppSettings.setAutoBackup(app); // off
        assertFalse(alarm().exists());
        assertTrue(notifications().isEmpty());
        AppSettings.setAutoBackup(app); // on again
        String folder = AppSettings.getOutputFolder(app);
        // A path under a regular file cannot become a directory, so the backup cannot be written:
        // no file, no notification and no stored notification time are expected.
        AppSettings.setOutputFolder(app, File.createTempFile("blocker", null).getPath() + "/sub/"); // unwritable
        assertFalse(alarm().exists());
        assertTrue(notifications().isEmpty());
        assertFalse(app.getSharedPreferences("AppSettings", 0).contains("KEY_AUTO_BACKUP_NOTIFICATION_TIME"));
        AppSettings.setOutputFolder(app, folder);
        // With notifications off and no "prefs" login, the backup is still written, but nothing is
        // posted and the Dropbox folder stays empty.
        AppSettings.setAutoBackupNotification(app); // notification off, and no login stored
        assertTrue(alarm().exists());
        assertTrue(notifications().isEmpty());
        assertEquals(0, dropbox.getRoot().list().length);
    }

    @Test
    public void serviceSchedulesTheAlarmAndBootRestartsTheService() {
        AppSettings.setAutoBackupIndex(app, 2); // 7 days
        Robolectric.buildService(BgService.class).startCommand(0, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, one week; the first trigger is one full interval
        // after now on the elapsed clock, not an immediate run.
        assertEquals(7 * 24 * 3600 * 1000L, alarm.getIntervalMs());
        assertEquals(SystemClock.elapsedRealtime() + 7 * 24 * 3600 * 1000L, alarm.getTriggerAtMs());
        // The alarm's PendingIntent must target AlarmReceiver, the same receiver the alarm helper
        // fires by hand.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The same receiver handles boot: given ACTION_BOOT_COMPLETED it starts BgService, and
        // starting that service is what schedules the alarm, as checked above.
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
