package zenveto.velvara.com.contactbackup;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.StandInContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the host's contacts provider, AsyncTasks run in place, and seeding.
 */
public class TestSupport {

    /** Registers the contacts stand-in as the device would have it and runs AsyncTasks in place. */
    public static void setUp() {
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Delivers what is posted to the main thread (onPostExecute, dialogs, broadcasts). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the latest dialog with its positive button. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a contact with mobile numbers and home emails; returns its contact id. */
    public static String addContact(String name, String[] numbers, String[] emails) throws Exception {
        return addContact(name, numbers, Phone.TYPE_MOBILE, emails, Email.TYPE_HOME);
    }

    /** Adds a contact with numbers and emails of the given types; returns its contact id. */
    public static String addContact(String name, String[] numbers, int numberType, String[] emails, int emailType)
            throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
        if (name != null)
            ops.add(row(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        for (String number : numbers)
            ops.add(row(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, numberType).build());
        for (String email : emails)
            ops.add(row(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, emailType).build());
        return resolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment();
    }

    private static ContentProviderOperation.Builder row(String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mimeType);
    }

    /** The values of one column over the rows the query gives, in order. */
    public static ArrayList<String> column(Uri uri, String column, String selection, String... args) {
        ArrayList<String> values = new ArrayList<>();
        Cursor cur = resolver().query(uri, new String[]{column}, selection, args.length > 0 ? args : null,
                column + " ASC");
        while (cur.moveToNext())
            values.add(cur.getString(0));
        cur.close();
        return values;
    }
}
