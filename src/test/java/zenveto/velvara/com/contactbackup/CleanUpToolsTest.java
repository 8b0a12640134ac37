/*
 * Robolectric tests of the Remove contacts menu and the six screens it opens. Each test seeds
 * contacts with addContact and checks the result by querying the provider afterwards. Most tests
 * reach a screen through open, which taps its menu row, captures the started intent and builds the
 * screen from it; the menu ignores a second tap within a second, so the clock is first moved past
 * that guard. search and filtered run a list filter's worker and then deliver its result, while
 * hold captures AsyncTasks so a load's work can run before its result reaches the screen. Refusing
 * is registered for the contacts authority and turns inserts or deletes into SecurityExceptions to
 * drive the failure paths.
 */
package zenveto.velvara.com.contactbackup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.StandInContactsProvider;
import com.melrarel.contactbackup.utils.Constants;
import com.velvara.zenveto.R;
import com.velvara.zenveto.deletecontact.ContactItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenveto.velvara.com.contactbackup.TestSupport.*;

/** The clean-up menu (Remove contacts) and its six tools, on contacts in the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CleanUpToolsTest {
    /**
     * Passed where a contact should get no numbers or no emails.
     */
    private static final String[] NONE = {};

    @Before
    public void setUpProvider() {
        TestSupport.setUp();
        // A device has been up for more than the menu's 1 s tap guard.
        advance();
    }

    private static void advance() {
        // Moves the main looper's clock forward two seconds and runs anything that falls due; two
        // seconds is more than the menu's one-second tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Lets a test write a("111", "222") where an array of numbers or emails is expected.
     */
    private static String[] a(String... values) {
        return values;
    }

    /** Taps the menu row and builds the screen it starts. */
    private static <T extends Activity> T open(int row, Class<T> screen) {
        Remove_Contact_Activity menu = Robolectric.buildActivity(Remove_Contact_Activity.class).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.listDelete)).performItemClick(row);
        // The started intent is only recorded, so the screen is built from it, and idle() lets its
        // first load deliver the rows the tests read.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static List<String> names() {
        return column(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME, null);
    }

    private static List<String> ids() {
        return column(Contacts.CONTENT_URI, Contacts._ID, null);
    }

    private static ArrayList<String> numbersOf(String id) {
        // Returns one string per phone row of the given contact, the number as stored, so a form
        // like "+1 555-0100" is compared as it was typed.
        return column(Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID + " = ?", id);
    }

    /** The rows the list's adapter shows, by name (a search filter narrows them). */
    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter's count and items reflect the current filter, not the full list.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((ContactItem) list.getAdapter().getItem(i)).getName());
        return rows;
    }

    /** Types into the screen's SearchView (menu "main") and lets the adapter filter run. */
    private static void search(Activity activity, String text) {
        // The SearchView is the action view of the options-menu item apps_menu_search; setQuery
        // with false changes the text without submitting it, and the text change is what starts
        // the filter.
        SearchView view = (SearchView) shadowOf(activity).getOptionsMenu()
                .findItem(R.id.apps_menu_search).getActionView();
        view.setQuery(text, false);
        filtered();
    }

    /** Lets the adapter filter's worker run and post its result. */
    private static void filtered() {
        // An adapter Filter filters on a worker thread's looper and posts its result to the main
        // thread, so every other looper is idled first and the main looper last; in the reverse
        // order the result would stay undelivered.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        idle();
    }

    /** Holds the AsyncTasks started from now on; running one does its work and posts its result. */
    private static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<>();
        // From here on every AsyncTask the test starts goes into this list instead of an executor
        // and waits until the test runs it; held.get(0) is the first one started.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Taps refresh and Yes, and runs the reload's work without delivering its result yet. */
    private static void refreshUndelivered(Activity screen) {
        List<Runnable> held = hold();
        screen.findViewById(R.id.layoutRefresh).performClick();
        confirm();
        // The task's result is posted to the main looper but stays queued until the next idle(),
        // so the test can look at the list between the two.
        held.get(0).run();
    }

    /** The contacts stand-in refusing inserts or deletes, as a provider does without write permission. */
    public static class Refusing extends StandInContactsProvider {
        /**
         * Both flags start false, so the provider behaves like the class it extends until a test
         * sets one.
         */
        boolean inserts, deletes;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (inserts) throw new SecurityException("insert refused");
            return super.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            if (deletes) throw new SecurityException("delete refused");
            return super.delete(uri, selection, args);
        }
    }

    private static Refusing refusing() {
        // Registers a Refusing instance for ContactsContract.AUTHORITY so contacts URIs resolve to
        // it; tests call this before addContact so that their contacts are stored in the instance
        // whose flags they later set.
        return Robolectric.setupContentProvider(Refusing.class, ContactsContract.AUTHORITY);
    }

    private static void redraw(ListView list) {
        // Measuring at 480 by 800 and laying out makes the list create and bind its visible rows
        // again; the tests do this after a row tap and before acting on the checks.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Job 6: six rows with heading, description and icon; each opens its tool; a quick second tap is ignored. */
    @Test
    public void menuListsSixToolsEachOpeningItsScreen() {
        Remove_Contact_Activity menu = Robolectric.buildActivity(Remove_Contact_Activity.class).setup().get();
        ListView list = menu.findViewById(R.id.listDelete);
        String[] headings = menu.getResources().getStringArray(R.array.topHeading);
        String[] descs = menu.getResources().getStringArray(R.array.topHeadingDesc);
        Class<?>[] screens = {Duplicate_Namebased_Activity.class, Duplicate_Numberbased_Activity.class,
                MergeContacts.class, UnusedEmail_Contact_Activity.class,
                InternalDuplicate_Contact_Activity.class, DeleteContactActivity.class};
        // Position maps each row to its heading, its description, its icon in
        // Constants.duplicatesArray and its entry in screens.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Duplicates by name", headings[0]);
        for (int row = 0; row < 6; row++) {
            View v = list.getAdapter().getView(row, null, list);
            assertEquals(headings[row], ((TextView) v.findViewById(R.id.txtName)).getText().toString());
            assertEquals(descs[row], ((TextView) v.findViewById(R.id.txtDisc)).getText().toString());
            assertEquals(Constants.duplicatesArray[row],
                    shadowOf(((ImageView) v.findViewById(R.id.imgIcon)).getDrawable()).getCreatedFromResId());
            shadowOf(list).performItemClick(row);
            assertEquals(screens[row].getName(),
                    shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
            // The next row's tap, wrapping from 5 to 0, comes within the guard and must start
            // nothing; advance() then lets the next loop's first tap through.
            shadowOf(list).performItemClick((row + 1) % 6);
            assertNull("tap within 1 s ignored", shadowOf(menu).getNextStartedActivity());
            advance();
        }
    }

    /** Job 7: same-name contacts are grouped; tapping one and confirming deletes it. */
    @Test
    public void duplicatesByNameDeletesTheTappedContact() throws Exception {
        String ann1 = addContact("Ann", a("111"), NONE);
        String ann2 = addContact("Ann", a("222"), NONE);
        String bob = addContact("Bob", a("333"), NONE);
        Duplicate_Namebased_Activity screen = open(0, Duplicate_Namebased_Activity.class);
        ExpandableListView lv = screen.findViewById(R.id.lvExp);
        ExpandableListAdapter<?> adapter = (ExpandableListAdapter<?>) lv.getExpandableListAdapter();
        // Only Ann has two contacts, so she forms the one group, and Bob alone forms none.
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Ann", adapter.getGroup(0));
        assertEquals(2, adapter.getChildrenCount(0));
        String tapped = ((ContactItem) adapter.getChild(0, 1)).getId();
        lv.expandGroup(0);
        // With group 0 expanded, flat position 0 is its header and positions 1 and 2 are its
        // children, so position 2 taps child 1, whose id was saved above.
        lv.performItemClick(null, 2, 1);
        confirm();
        // The group shrinks in place, and the ids left are the three added minus the tapped one,
        // in insertion order.
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(screen.getString(R.string.contact_delete_success), ShadowToast.getTextOfLatestToast());
        List<String> expected = new ArrayList<>(Arrays.asList(ann1, ann2, bob));
        expected.remove(tapped);
        assertEquals(expected, ids());
    }

    /** Job 8: contacts sharing a number however it is formatted are grouped; tap, confirm, delete. */
    @Test
    public void duplicatesByNumberIgnoreFormatting() throws Exception {
        String cy = addContact("Cy", a("+1 555-0100"), NONE);
        String di = addContact("Di", a("+15550100", "777"), NONE);
        addContact("Ed", a("5550100"), NONE); // no country code: another number
        Duplicate_Numberbased_Activity screen = open(1, Duplicate_Numberbased_Activity.class);
        ExpandableListView lv = screen.findViewById(R.id.lvExp);
        ExpandableListAdapter<?> adapter = (ExpandableListAdapter<?>) lv.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        // The group is labelled "+15550100", so "+1 555-0100" and "+15550100" fall together, while
        // Ed's "5550100" does not.
        assertEquals("+15550100", adapter.getGroup(0));
        assertEquals(2, adapter.getChildrenCount(0));
        ContactItem first = (ContactItem) adapter.getChild(0, 0);
        lv.expandGroup(0);
        // Flat position 1 is the first child of the expanded group; whichever of Cy and Di it was,
        // the other must be the only contact left besides Ed.
        lv.performItemClick(null, 1, 0);
        confirm();
        assertEquals(Arrays.asList(first.getId().equals(cy) ? di : cy), column(Contacts.CONTENT_URI,
                Contacts._ID, Contacts.DISPLAY_NAME + " != ?", "Ed"));
    }

    /** Job 9: Merge needs a checked group; a checked group becomes one contact with every number and email. */
    @Test
    public void mergeJoinsCheckedGroupIntoOneContact() throws Exception {
        String ann1 = addContact("Ann", a("+1 555-0100"), a("a@x.org"));
        String ann2 = addContact("Ann", a("+15550100", "222"), a("b@x.org"));
        addContact("Bob", a("333"), NONE);
        addContact("Bob", a("444"), NONE);
        MergeContacts screen = open(2, MergeContacts.class);
        ExpandableListView lv = screen.findViewById(R.id.lvExp);
        ExpandableMergeListAdapter adapter = (ExpandableMergeListAdapter) lv.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());

        // With nothing checked, Merge only shows the please_select1 toast and opens no dialog.
        screen.findViewById(R.id.btnMerge).performClick();
        assertEquals(screen.getString(R.string.please_select1), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Group order is not fixed, so Ann's index is found by name; building her group view and
        // clicking its checkbox marks the group as checked.
        int ann = "Ann".equals(((MergeContactItem) adapter.getGroup(0)).getName()) ? 0 : 1;
        ((CheckBox) adapter.getGroupView(ann, false, null, lv).findViewById(R.id.chkGroup)).performClick();
        screen.findViewById(R.id.btnMerge).performClick();
        confirm();

        assertEquals(screen.getString(R.string.merge_success), ShadowToast.getTextOfLatestToast());
        // After the merge only Bob's group is left, and Ann is a single contact with an id unlike
        // either original.
        assertEquals(1, adapter.getGroupCount());
        List<String> annIds = column(Contacts.CONTENT_URI, Contacts._ID, Contacts.DISPLAY_NAME + " = ?", "Ann");
        assertEquals(1, annIds.size());
        String merged = annIds.get(0);
        assertFalse(merged.equals(ann1) || merged.equals(ann2));
        // "+15550100" is dropped as a repeat of "+1 555-0100", whose first-seen form is kept,
        // while "222" and both emails are carried over.
        assertEquals(Arrays.asList("+1 555-0100", "222"), numbersOf(merged));
        assertEquals(Arrays.asList("a@x.org", "b@x.org"),
                column(Email.CONTENT_URI, Email.ADDRESS, Email.CONTACT_ID + " = ?", merged));
        assertEquals(Arrays.asList("Ann", "Bob", "Bob"), names());
    }

    /** Job 10: only email-without-number contacts are listed; search, check, delete removes the checked one. */
    @Test
    public void unusedEmailsSearchCheckAndDelete() throws Exception {
        addContact("Eve", NONE, a("eve@x.org"));
        // A contact with no name; its row is expected to show its email as the name.
        addContact(null, NONE, a("solo@x.org"));
        addContact("Dan", NONE, a("dan@x.org", "dan2@x.org"));
        addContact("Tom", a("123"), a("tom@x.org"));
        UnusedEmail_Contact_Activity screen = open(3, UnusedEmail_Contact_Activity.class);
        ListView list = screen.findViewById(R.id.conatctsList);
        // Tom has a number, so only the nameless contact, Dan and Eve are listed.
        assertEquals(Arrays.asList("solo@x.org", "Dan", "Eve"), shown(list));

        screen.findViewById(R.id.layoutChecked).performClick(); // all start checked: uncheck all
        search(screen, "ev");
        assertEquals(Arrays.asList("Eve"), shown(list));
        // With every row unchecked and only Eve shown, this tap checks Eve; the delete must leave
        // the nameless contact (read back with a null display name), Dan and Tom.
        shadowOf(list).performItemClick(0);
        redraw(list);
        screen.findViewById(R.id.layoutDelete).performClick();
        confirm();
        assertEquals(Arrays.asList(null, "Dan", "Tom"), names());
    }

    /** Job 11: a contact holding a number twice is re-inserted with each number once, emails kept. */
    @Test
    public void internalDuplicatesAreDroppedByReinsertingTheContact() throws Exception {
        String kim = addContact("Kim", a("+1 555-0100", "222", "+15550100"), a("kim@x.org"));
        String lee = addContact("Lee", a("333"), NONE);
        InternalDuplicate_Contact_Activity screen = open(4, InternalDuplicate_Contact_Activity.class);
        ListView list = screen.findViewById(R.id.conatctsList);
        // Lee has no repeated number, so only Kim is listed; her row shows "+15550100", the
        // repeat's form, with its box checked.
        assertEquals(Arrays.asList("Kim"), shown(list));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("+15550100", ((TextView) row.findViewById(R.id.txtNumber)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.chkNumber)).isChecked());

        // Deleting clears the list and re-inserts Kim as a new contact with the first-seen form of
        // each number and her email, while Lee keeps his id and number.
        screen.findViewById(R.id.layoutDelete).performClick();
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        List<String> kimIds = column(Contacts.CONTENT_URI, Contacts._ID, Contacts.DISPLAY_NAME + " = ?", "Kim");
        assertEquals(1, kimIds.size());
        assertFalse(kimIds.get(0).equals(kim));
        assertEquals(Arrays.asList("+1 555-0100", "222"), numbersOf(kimIds.get(0)));
        assertEquals(Arrays.asList("kim@x.org"),
                column(Email.CONTENT_URI, Email.ADDRESS, Email.CONTACT_ID + " = ?", kimIds.get(0)));
        assertEquals(Arrays.asList("333"), numbersOf(lee));
    }

    /** Job 12: all contacts by name; uncheck/check all; only the shown checked contacts are deleted. */
    @Test
    public void deleteContactsOnlyTheShownCheckedOnes() throws Exception {
        for (String name : a("Zed", "Amy", "Bob", "Abe"))
            addContact(name, a("1"), NONE);
        DeleteContactActivity screen = open(5, DeleteContactActivity.class);
        ListView list = screen.findViewById(R.id.conatctsList);
        CheckBox footer = screen.findViewById(R.id.chkFooter);
        // Rows are sorted by name and all start checked, which the footer checkbox shows.
        assertEquals(Arrays.asList("Abe", "Amy", "Bob", "Zed"), shown(list));
        assertTrue(footer.isChecked());

        // The footer unchecks every row, Zed at index 3 included, so Delete then only shows the
        // select_item toast.
        screen.findViewById(R.id.layoutChecked).performClick();
        assertFalse(footer.isChecked());
        assertFalse(((ContactItem) list.getAdapter().getItem(3)).isChecked());
        screen.findViewById(R.id.layoutDelete).performClick();
        assertEquals(screen.getString(R.string.select_item), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.layoutChecked).performClick();
        assertTrue(footer.isChecked());

        // The search "a" narrows the rows to Abe and Amy; tapping row 1 unchecks Amy, so the
        // delete must remove Abe alone and leave Bob and Zed, which are checked but hidden.
        search(screen, "a");
        assertEquals(Arrays.asList("Abe", "Amy"), shown(list));
        shadowOf(list).performItemClick(1); // uncheck Amy
        redraw(list);
        screen.findViewById(R.id.layoutDelete).performClick();
        confirm();
        assertEquals(Arrays.asList("Amy", "Bob", "Zed"), names());
        // The screen reloads after the delete, and the reload is still filtered by "a", leaving
        // Amy.
        filtered();
        assertEquals(Arrays.asList("Amy"), shown(list)); // reloaded, still narrowed by the search
    }

    /** Job 9: a merged contact that cannot be written leaves the originals and is told as a failure. */
    @Test
    public void mergeKeepsOriginalsWhenTheMergedContactIsRefused() throws Exception {
        // The provider is registered before the contacts are added so that they live in it;
        // inserts are refused only after the group is checked, so the merge's write is what fails.
        Refusing provider = refusing();
        String ann1 = addContact("Ann", a("111"), NONE);
        String ann2 = addContact("Ann", a("222"), NONE);
        MergeContacts screen = open(2, MergeContacts.class);
        ExpandableListView lv = screen.findViewById(R.id.lvExp);
        ExpandableMergeListAdapter adapter = (ExpandableMergeListAdapter) lv.getExpandableListAdapter();
        ((CheckBox) adapter.getGroupView(0, false, null, lv).findViewById(R.id.chkGroup)).performClick();
        provider.inserts = true;
        screen.findViewById(R.id.btnMerge).performClick();
        confirm();
        assertEquals(screen.getString(R.string.merge_failed), ShadowToast.getTextOfLatestToast());
        // Both originals keep their ids, and the Ann group stays listed.
        assertEquals(Arrays.asList(ann1, ann2), ids());
        assertEquals(1, adapter.getGroupCount());
    }

    /** Job 10: a footer tap before the first load is delivered leaves every row checked. */
    @Test
    public void unusedEmailsFooterTappedBeforeTheListIsShown() throws Exception {
        addContact("Eve", NONE, a("eve@x.org"));
        // Tasks are held before the screen is built, so its first load is the captured task;
        // running it posts the result without delivering it, the footer is tapped in between, and
        // idle() then delivers the rows.
        List<Runnable> held = hold();
        UnusedEmail_Contact_Activity screen = Robolectric.buildActivity(UnusedEmail_Contact_Activity.class)
                .setup().get();
        held.get(0).run();
        screen.findViewById(R.id.layoutChecked).performClick();
        idle();
        assertTrue(((CheckBox) screen.findViewById(R.id.chkFooter)).isChecked());
    }

    /** Job 10: a reload leaves the shown list as it is until its result is delivered. */
    @Test
    public void unusedEmailsRefreshKeepsRowsUntilLoaded() throws Exception {
        addContact("Eve", NONE, a("eve@x.org"));
        UnusedEmail_Contact_Activity screen = open(3, UnusedEmail_Contact_Activity.class);
        ListView list = screen.findViewById(R.id.conatctsList);
        // Between the reload's work and its delivery the old row is still shown, and delivery
        // shows the same row again.
        refreshUndelivered(screen);
        assertEquals(Arrays.asList("Eve"), shown(list));
        idle();
        assertEquals(Arrays.asList("Eve"), shown(list));
    }

    /** Job 11: a reload shows the new rows only once its result is delivered. */
    @Test
    public void internalDuplicatesRefreshSwapsRowsWhenLoaded() throws Exception {
        addContact("Kim", a("111", "111"), NONE);
        InternalDuplicate_Contact_Activity screen = open(4, InternalDuplicate_Contact_Activity.class);
        ListView list = screen.findViewById(R.id.conatctsList);
        // Lee is added after the screen loaded, so only the reload can bring him in; before
        // delivery the list still shows Kim alone.
        addContact("Lee", a("222", "222"), NONE);
        refreshUndelivered(screen);
        assertEquals(Arrays.asList("Kim"), shown(list));
        idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Job 11: under a search, the deleted contact leaves the list and a hidden checked one stays. */
    @Test
    public void internalDuplicatesDeleteUnderSearch() throws Exception {
        addContact("Kim", a("111", "111"), NONE);
        addContact("Lee", a("222", "222"), NONE);
        InternalDuplicate_Contact_Activity screen = open(4, InternalDuplicate_Contact_Activity.class);
        ListView list = screen.findViewById(R.id.conatctsList);
        // The delete acts on the shown checked row, Kim. Afterwards the search shows nothing,
        // because the re-inserted Kim has no repeated number, and clearing the search shows Lee
        // untouched.
        search(screen, "ki");
        screen.findViewById(R.id.layoutDelete).performClick();
        confirm();
        filtered();
        assertEquals(Arrays.asList(), shown(list));
        search(screen, "");
        assertEquals(Arrays.asList("Lee"), shown(list));
        // Kim is still in the address book, as the re-inserted contact.
        assertEquals(Arrays.asList("Kim", "Lee"), names());
    }

    /** Job 11: a refused delete inserts nothing again and is told as a failure. */
    @Test
    public void internalDuplicatesRefusedDeleteAddsNoContact() throws Exception {
        Refusing provider = refusing();
        String kim = addContact("Kim", a("111", "111"), NONE);
        // Deletes are refused only after Kim is stored, so the screen's delete is what fails;
        // ids() must then show Kim with her old id and no re-inserted copy.
        provider.deletes = true;
        InternalDuplicate_Contact_Activity screen = open(4, InternalDuplicate_Contact_Activity.class);
        screen.findViewById(R.id.layoutDelete).performClick();
        confirm();
        assertEquals(screen.getString(R.string.contact_delete_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(kim), ids());
    }
}
