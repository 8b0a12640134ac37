/*
 * Robolectric tests that reach the backup, restore and backup-list screens from the home screen
 * and check what each leaves behind: the .xls and .vcf files, the provider rows after a restore,
 * toasts and started intents. Each test starts from the two contacts added in setUp. fromHome is
 * the common route: it waits out the home screen's tap guard, clicks a button, captures the intent
 * the click records and builds that screen from it. Backup files are found again by rebuilding
 * their expected path. The .xls is read with jxl and the .vcf is parsed with ez-vcard.
 */
package zenveto.velvara.com.contactbackup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.text.format.Formatter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrarel.contactbackup.utils.AppSettings;
import com.melrarel.contactbackup.utils.Util;
import com.velvara.zenveto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static zenveto.velvara.com.contactbackup.TestSupport.*;

/** Jobs 2 to 5: backups to .xls and .vcf, restore, and the backup list. */
@RunWith(RobolectricTestRunner.class)
public class BackupFilesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // The permission is granted before any screen is built, so every screen a test opens has
        // it from its start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ann is added without types; the restore test's expected address book shows she ends up
        // with a mobile number and a home email.
        addContact("Ann Lee", new String[]{"555-0101"}, new String[]{"ann@x.org"});
        // Bob's number and email are work ones: the types must survive the backups too.
        addContact("Bob Ray", new String[]{"555-0300"}, Phone.TYPE_WORK, new String[]{"bob@y.org"}, Email.TYPE_WORK);
    }

    /** Launches the app, taps a home button and opens the screen it starts. */
    static <T extends Activity> ActivityController<T> fromHome(int button, Class<T> screen) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the double-tap guard
        home.findViewById(button).performClick();
        // Robolectric records the started intent instead of launching it, so the target screen is
        // built by hand from that same intent, keeping whatever extras the home screen put in it.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        // Lets work the screen posted during setup finish before the caller inspects it.
        idle();
        return controller;
    }

    /** Every contact with its numbers and emails and their types. */
    private static List<String> addressBook() {
        // SQL's || joins display name, data1 (the number or address) and data2 (the type code)
        // into one "name|value|type" string per row; phones come first, then emails, which is the
        // order the expected list follows.
        List<String> rows = column(Phone.CONTENT_URI, "display_name||'|'||data1||'|'||data2", null);
        rows.addAll(column(Email.CONTENT_URI, "display_name||'|'||data1||'|'||data2", null));
        return rows;
    }

    /**
     * Rebuilds the name the backup screens are expected to write: the output folder, "contact_",
     * today's date from Util and the extension.
     */
    private static File backupFile(String ext) {
        return new File(AppSettings.getOutputFolder(RuntimeEnvironment.getApplication())
                + "contact_" + Util.getTodayDate() + ext);
    }

    @Test
    public void excelBackupIsRestoredAsTheSameContacts() {
        List<String> before = addressBook();
        // The type codes are ContactsContract constants: for phones 2 is TYPE_MOBILE and 3 is
        // TYPE_WORK, and for emails 1 is TYPE_HOME and 2 is TYPE_WORK, so Bob's work types must
        // come back as they went in.
        assertEquals(Arrays.asList("Ann Lee|555-0101|2", "Bob Ray|555-0300|3",
                "Ann Lee|ann@x.org|1", "Bob Ray|bob@y.org|2"), before);
        ContactBackup_Activity backup = fromHome(R.id.btnBackup, ContactBackup_Activity.class).get();
        backup.findViewById(R.id.btnBackupExcel).performClick();
        // This dialog is read right after the click and before idle(), so it is the progress
        // dialog of the running backup; after idle() it must be gone.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.circularprogressbar2));
        idle();
        assertFalse(progress.isShowing());
        assertEquals(backup.getString(R.string.succussfully), ShadowToast.getTextOfLatestToast());
        assertTrue(backupFile(".xls").length() > 0);

        // A null selection deletes every raw contact, so anything in the address book afterwards
        // comes from the restore.
        resolver().delete(RawContacts.CONTENT_URI, null, null);
        ContactRestore_Activity restore = fromHome(R.id.btnRestorebackup, ContactRestore_Activity.class).get();
        // The new .xls is expected as the only backup, so row 0 is it; after confirm() the
        // restored rows, types included, must equal the list captured before the backup.
        shadowOf((ListView) restore.findViewById(R.id.listViewBackup)).performItemClick(0);
        confirm();
        assertEquals(before, addressBook());
        assertEquals(restore.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vcfBackupHoldsEveryContact() throws Exception {
        ContactBackup_Activity backup = fromHome(R.id.btnBackup, ContactBackup_Activity.class).get();
        backup.findViewById(R.id.btnBackupVcf).performClick();
        idle();
        assertEquals(backup.getString(R.string.vcf_succussfully), ShadowToast.getTextOfLatestToast());
        List<String> cards = new ArrayList<>();
        // Only each card's first number and first email are compared, each with its first type;
        // Ann's mobile phone is expected as the vCard type "cell" and her home email as "home".
        for (VCard card : Ezvcard.parse(backupFile(".vcf")).all()) {
            cards.add(card.getFormattedName().getValue() + "|" + card.getTelephoneNumbers().get(0).getText()
                    + "|" + card.getTelephoneNumbers().get(0).getTypes().iterator().next().getValue() + "|" + card.getEmails().get(0).getValue()
                    + "|" + card.getEmails().get(0).getTypes().iterator().next().getValue());
        }
        assertEquals(Arrays.asList("Ann Lee|555-0101|cell|ann@x.org|home",
                "Bob Ray|555-0300|work|bob@y.org|work"), cards);
    }

    @Test
    public void vcfBackupKeepsMobileEmailAndOtherPhone() throws Exception {
        // Cy adds the cases of an other-type phone and a mobile email: the email must be kept, and
        // the phone's type set must be exactly VOICE.
        addContact("Cy Fox", new String[]{"555-0500"}, Phone.TYPE_OTHER, new String[]{"cy@z.org"}, Email.TYPE_MOBILE);
        fromHome(R.id.btnBackup, ContactBackup_Activity.class).get().findViewById(R.id.btnBackupVcf).performClick();
        idle();
        // Index 2 is the third card, which relies on cards following the order in which the
        // contacts were added.
        VCard cy = Ezvcard.parse(backupFile(".vcf")).all().get(2);
        assertEquals("cy@z.org", cy.getEmails().get(0).getValue());
        assertEquals(Arrays.asList(TelephoneType.VOICE), new ArrayList<>(cy.getTelephoneNumbers().get(0).getTypes()));
    }

    @Test
    public void excelBackupPutsCustomTypePhoneUnderOther() throws Exception {
        // Di Kay has a custom-type number with no label and no emails.
        addContact("Di Kay", new String[]{"555-0700"}, Phone.TYPE_CUSTOM, new String[0], Email.TYPE_HOME);
        fromHome(R.id.btnBackup, ContactBackup_Activity.class).get().findViewById(R.id.btnBackupExcel).performClick();
        idle();
        Sheet sheet = Workbook.getWorkbook(backupFile(".xls")).getSheet(0);
        // jxl's getCell takes the column first and the row second; Di Kay's name is expected in
        // column 0 and her number in column 7, the column the test's name calls Other.
        assertEquals("Di Kay", sheet.getCell(0, 5).getContents());
        assertEquals("555-0700", sheet.getCell(7, 5).getContents());
    }

    @Test
    public void backupToAnUnwritableFolderReportsFailure() throws Exception {
        // A plain file is created and the output folder is set beneath it; no folder can exist
        // under a file, so both the .xls and the .vcf backup must end with the failure toast.
        File blocker = File.createTempFile("blocker", null);
        AppSettings.setOutputFolder(RuntimeEnvironment.getApplication(), blocker.getPath() + "/sub/");
        ContactBackup_Activity backup = fromHome(R.id.btnBackup, ContactBackup_Activity.class).get();
        backup.findViewById(R.id.btnBackupExcel).performClick();
        idle();
        assertEquals(backup.getString(R.string.backup_failed), ShadowToast.getTextOfLatestToast());
        backup.findViewById(R.id.btnBackupVcf).performClick();
        idle();
        assertEquals(backup.getString(R.string.backup_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Puts an .xls, a .vcf and a .txt in the backup folder and opens the list from home. */
    private static ListView backupList(File[] files) throws Exception {
        files[0].getParentFile().mkdirs();
        // A fixed local noon keeps the listed date the same under any time-zone offset smaller
        // than twelve hours.
        long noon = new SimpleDateFormat("yyyy-MM-dd HH").parse("2021-03-04 12").getTime();
        for (File file : files) {
            // 1500 zero bytes give each file a known size, which the size column is checked
            // against through Formatter.formatFileSize.
            Files.write(file.toPath(), new byte[1500]);
            file.setLastModified(noon);
        }
        ViewBackup_Activity view = fromHome(R.id.btnViewbackup, ViewBackup_Activity.class).get();
        return view.findViewById(R.id.listViewBackup);
    }

    /**
     * Builds a fresh row view for each position and compares its name text; it returns -1 when no
     * row has that name, as for the .txt file.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtName)).getText().equals(name))
                return i;
        return -1;
    }

    @Test
    public void backupListShowsBackupsAndLongPressDeletes() throws Exception {
        String folder = AppSettings.getOutputFolder(RuntimeEnvironment.getApplication());
        File xls = new File(folder, "contact_01-01-2021.xls");
        ListView list = backupList(new File[]{xls, new File(folder, "b.vcf"), new File(folder, "notes.txt")});
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(-1, rowOf(list, "notes.txt"));
        // Rows are looked up by name, so the checks do not depend on the list's sort order.
        android.view.View row = list.getAdapter().getView(rowOf(list, "b.vcf"), null, list);
        assertEquals(Formatter.formatFileSize(RuntimeEnvironment.getApplication(), 1500),
                ((TextView) row.findViewById(R.id.txtSize)).getText().toString());
        assertEquals("2021-03-04", ((TextView) row.findViewById(R.id.txtDate)).getText().toString());

        int pos = rowOf(list, xls.getName());
        // The long-press listener is called directly, with a null view and the position reused as
        // the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        confirm();
        // The long press must delete the file from disk and drop its row, leaving the .vcf alone
        // at row 0.
        assertFalse(xls.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, rowOf(list, "b.vcf"));
    }

    @Test
    public void tappingVcfBackupHandsItToTheContactsApp() throws Exception {
        File vcf = new File(AppSettings.getOutputFolder(RuntimeEnvironment.getApplication()), "b.vcf");
        ListView list = backupList(new File[]{vcf});
        shadowOf(list).performItemClick(0);
        confirm();
        // Expected by default: an ACTION_VIEW intent with the vCard MIME type and the file's path,
        // pinned to the com.android.contacts package.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        assertEquals("com.android.contacts", view.getPackage());
        assertEquals(vcf.getPath(), view.getData().getPath());

        // Where another app opens vCards, it is handed the file.
        ComponentName other = new ComponentName("org.example.contacts", "Import");
        IntentFilter vcards = new IntentFilter(Intent.ACTION_VIEW, "text/x-vcard");
        vcards.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, vcards);
        // With checkActivities on, Robolectric only starts an intent that resolves to a registered
        // activity. The only one registered is the component above, filtered on the vCard type,
        // and the started intent is now expected to carry no package.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(list).performItemClick(0);
        confirm();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
    }
}
