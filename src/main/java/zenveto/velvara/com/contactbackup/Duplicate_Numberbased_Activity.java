/*
 * Shows contacts grouped by duplicate phone number in an expandable list and deletes one contact
 * per confirmed child tap. LoadDuplicateNameBasedTask fetches the number-keyed map from
 * ContactUtil off the UI thread and appends its keys to listDataHeader. onPostExecute builds the
 * adapter from the header list and the map. A child tap resolves the contact through those two
 * structures and deletes it on the UI thread. It then removes the child and refreshes the list.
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

import com.androidquery.AQuery;
import com.melrarel.contactbackup.utils.AdActivity;
import com.melrarel.contactbackup.utils.Constants;
import com.melrarel.contactbackup.utils.ContactUtil;
import com.velvara.zenveto.R;
import com.velvara.zenveto.deletecontact.ContactItem;

import java.util.ArrayList;
import java.util.HashMap;

public class Duplicate_Numberbased_Activity extends AdActivity implements Constants {

    private AQuery aq;
    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    /**
     * Maps each group header to its contacts; set only by the load task, so it is null until
     * doInBackground runs.
     */
    HashMap<String, ArrayList<ContactItem>> listDataChild;
    /**
     * Group headers in display order, taken from the map's key iteration; group positions from the
     * list index into it.
     */
    ArrayList<String> listDataHeader;
    private TextView txtNoEntry;
    private LinearLayout pb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the header list is created here, because the map arrives whole from ContactUtil.
        listDataHeader = new ArrayList<>();
        getSupportActionBar().setTitle(R.string.Duplicate_number_base);
        expListView = findViewById(R.id.lvExp);
        txtNoEntry = findViewById(R.id.txtNoEntry);
        aq = new AQuery(this);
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
            // Replaces the map with ContactUtil's result, which may be null.
            listDataChild=ContactUtil.getDuplicateNumberBase(getApplicationContext());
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
            // The adapter shares the header list and map, so a child removed below shows after
            // notifyDataSetChanged.
            listAdapter = new ExpandableListAdapter(getApplicationContext(), listDataHeader, listDataChild);
            expListView.setAdapter(listAdapter);
            expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                    new AlertDialog.Builder(Duplicate_Numberbased_Activity.this).
                            setMessage(R.string.do_you_want_delete).
                            setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try
                                    {
                                        String header = listDataHeader.get(groupPosition);
                                        ArrayList<ContactItem> list = listDataChild.get(header);
                                        ContactItem item=list.get(childPosition);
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
                                        // Removed from the list only after applyBatch returns. An
                                        // exception skips this and tells the failure instead.
                                        list.remove(childPosition);
                                        listAdapter.notifyDataSetChanged();
                                        Toast.makeText(getApplicationContext(),R.string.contact_delete_success,
                                                Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){
                                        Toast.makeText(getApplicationContext(),R.string.contact_delete_failed,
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
