package zenveto.velvara.com.contactbackup;

import android.provider.ContactsContract;
import android.widget.Button;

import com.android.providers.contacts.StandInContactsProvider;
import com.velvara.zenveto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Android host's part (the contacts provider, the launcher) and prints what
 * the home screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenDemo {
    @Test
    public void start() {
        Robolectric.setupContentProvider(StandInContactsProvider.class, ContactsContract.AUTHORITY);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Home screen: " + home.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.btnBackup, R.id.btnRestorebackup, R.id.btnViewbackup,
                R.id.btnRemoveContacts, R.id.btnCloudBackup}) {
            System.out.println("  [" + ((Button) home.findViewById(id)).getText() + "]");
        }
    }
}
