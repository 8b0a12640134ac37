/*
 * Shows contacts grouped by duplicate name in an expandable list and deletes one contact per
 * confirmed child tap. LoadDuplicateNameBasedTask fetches the group map from ContactUtil off the
 * UI thread and copies its keys into listDataHeader. onPostExecute then builds the adapter from
 * both. The tap handler maps group and child positions back through listDataHeader and
 * listDataChild. It deletes the contact on the UI thread, then drops that child and refreshes the
 * list.
 */
package zenveto.velvara.com.contactbackup;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrarel.contactbackup.utils.AdActivity;
import com.melrarel.contactbackup.utils.Constants;
import com.melrarel.contactbackup.utils.ContactUtil;
import com.velvara.zenveto.R;
import com.velvara.zenveto.deletecontact.ContactItem;

import java.util.ArrayList;
import java.util.HashMap;

public class Duplicate_Namebased_Activity extends AdActivity implements Constants {

    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    /**
     * Maps each group header to its contacts; the load task replaces it with ContactUtil's result.
     */
    HashMap<String, ArrayList<ContactItem>> listDataChild;
    /**
     * Group headers in display order, following the map's key iteration; group positions from the
     * list index into it.
     */
    ArrayList<String> listDataHeader;
    private LinearLayout pb;
    private TextView txtNoEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both collections exist before the load starts, since doInBackground clears the map and
        // appends to the list.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();
        getSupportActionBar().setTitle(R.string.Duplicate_name_base);
        expListView = findViewById(R.id.lvExp);
        txtNoEntry = findViewById(R.id.txtNoEntry);
        pb = findViewById(R.id.layout_progress);
        new LoadDuplicateNameBasedTask(true).execute();
    }

    @Override
    public int getLayout() {
        return R.layout.layout_duplicate_namebase;
    }

    private class LoadDuplicateNameBasedTask extends AsyncTask<String, String, Void> {
        private boolean initialLoad;

        public LoadDuplicateNameBasedTask(boolean initialLoad) {
            this.initialLoad = initialLoad;
        }

        @Override
        protected Void doInBackground(String... params) {
            listDataChild.clear();
            // The cleared map is discarded and replaced by the returned one, which may be null.
            listDataChild = ContactUtil.getDuplicateNamebase(getApplicationContext());
            if (listDataChild != null) {
                for (String name : listDataChild.keySet()) {
                    listDataHeader.add(name);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void contacts) {
            // The same header list and map are given to the adapter, so removing a child from a
            // map entry shows after notifyDataSetChanged.
            listAdapter = new ExpandableListAdapter(getApplicationContext(), listDataHeader, listDataChild);
            expListView.setAdapter(listAdapter);
            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                    new AlertDialog.Builder(Duplicate_Namebased_Activity.this).
                            setMessage(R.string.do_you_want_delete).
                            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String header = listDataHeader.get(groupPosition);
                                        ArrayList<ContactItem> list = listDataChild.get(header);
                                        ContactItem item = list.get(childPosition);
                                        // The delete runs synchronously on the UI thread inside
                                        // the dialog callback.
                                        ContentResolver resolver = getContentResolver();
                                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                                        String id = item.getId();
                                        // Deleting raw contacts selected by CONTACT_ID removes
                                        // every raw contact joined into that contact.
                                        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{id}).build());
                                        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                                        ops.clear();
                                        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                                        ops.clear();
                                        // The row is removed only after applyBatch returns. If it
                                        // throws, the list is left and the failure is told.
                                        list.remove(childPosition);
                                        listAdapter.notifyDataSetChanged();
                                        Toast.makeText(getApplicationContext(), R.string.contact_delete_success,
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), R.string.contact_delete_failed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton(R.string.no, null).create().show();
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });
            pb.setVisibility(View.GONE);
            // The empty message depends on the number of groups, not on the number of contacts.
            if (listDataChild.size() == 0)
                txtNoEntry.setVisibility(View.VISIBLE);
            else
                txtNoEntry.setVisibility(View.GONE);
        }
    }
}
