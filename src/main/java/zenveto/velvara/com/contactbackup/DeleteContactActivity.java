/*
 * Lists every device contact with a checkbox and deletes the checked ones. LoadContactsTask reads
 * the contacts off the UI thread into readAllContacts. Its first run builds the adapter in
 * fillGrid, and later runs refill that same adapter. Row taps, the footer toggle and the search
 * filter all act on the adapter's current items. deleteClicked, then delete, then
 * DeleteContactTask remove the checked rows in batches and reload. The footer checkbox, its label
 * and isCheckedAll are kept in step by checkIfAllSelected and checkedClicked.
 */
package zenveto.velvara.com.contactbackup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.melrarel.contactbackup.utils.AdActivity;
import com.melrarel.contactbackup.utils.ContactUtil;
import com.velvara.zenveto.R;
import com.velvara.zenveto.deletecontact.ContactItem;

import java.util.ArrayList;

public class DeleteContactActivity extends AdActivity {

    private AQuery aq;
    private ListView list;
    /**
     * Created by fillGrid on each full load and null until the first load finishes, which is why
     * the click handlers check it.
     */
    private ArrayAdapter<ContactItem> adapter;
    /**
     * Latest result of ContactUtil.readAllContacts, replaced on every load; on the first load it
     * is handed to the new adapter.
     */
    private ArrayList<ContactItem> readAllContacts;
    private CheckBox chk;
    private TextView txtNoEntry;
    /**
     * True while the footer is in its check-all state; each load resets it to false and
     * checkedClicked flips it.
     */
    private boolean isCheckedAll;
    private TextView txtLbl;
    private SearchView searchView;
    private LinearLayout pb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.remove_contact);
        aq = new AQuery(this);
        pb = findViewById(R.id.layout_progress);
        // AQuery binds these clicks by method name, so refreshedClicked, deleteClicked and
        // checkedClicked must keep those names and a single View parameter.
        aq.id(R.id.layoutRefresh).clicked(this, "refreshedClicked");
        txtNoEntry = findViewById(R.id.txtNoEntry);
        aq.id(R.id.layoutDelete).clicked(this, "deleteClicked");
        aq.id(R.id.layoutChecked).clicked(this, "checkedClicked");
        list = findViewById(R.id.conatctsList);
        chk = aq.id(R.id.chkFooter).getCheckBox();
        txtLbl = aq.id(R.id.lblChecked).getTextView();
        list.setTextFilterEnabled(true);
        // Passing true makes the load call fillGrid, which runs checkedClicked once on a
        // just-reset isCheckedAll of false, so after the first load every row starts checked.
        new LoadContactsTask(true).execute();
    }

    @Override
    public void onBackPressed() {
        // A back press first collapses an open search view; the activity closes only when the
        // search view is already iconified.
        if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        } else
            super.onBackPressed();
    }

    /**
     * Scans the adapter's current items. The footer is set checked only when at least one row is
     * checked and none is unchecked. For example, 3 rows with 2 checked set both flags, so the
     * footer stays unchecked. An empty adapter sets neither flag and falls to the last branch.
     */
    private void checkIfAllSelected() {
        boolean hasChecked = false;
        boolean hasUnChecked = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            ContactItem item = adapter.getItem(i);
            if (item.isChecked()) {
                hasChecked = true;
            } else
                hasUnChecked = true;
        }

        if (hasChecked && hasUnChecked) {
            chk.setChecked(false);
            txtLbl.setText(R.string.checkedunCheckedAll);
        } else if (hasChecked && !hasUnChecked) {
            chk.setChecked(true);
            txtLbl.setText(R.string.UncheckedunCheckedAll);
        } else if (!hasChecked && hasUnChecked) {
            chk.setChecked(false);
            txtLbl.setText(R.string.checkedunCheckedAll);
        } else {
            chk.setChecked(false);
            txtLbl.setText(R.string.checkedunCheckedAll);
        }
        // The next footer tap checks all unless every row is checked, as the label says.
        isCheckedAll = chk.isChecked();
    }

    /**
     * Flips every item the adapter currently holds. With a search active, ArrayAdapter reports
     * only the matching rows, so only those change. It is also called with a null view from
     * fillGrid.
     */
    public void checkedClicked(View view) {
        // Until the first load has built the adapter there is nothing to toggle.
        if (adapter == null) return;
        isCheckedAll = !isCheckedAll;
        txtLbl.setText(isCheckedAll ? R.string.UncheckedunCheckedAll : R.string.checkedunCheckedAll);
        for (int i = 0; i < adapter.getCount(); i++) {
            ContactItem item = adapter.getItem(i);
            item.setChecked(isCheckedAll);
        }
        chk.setChecked(isCheckedAll);
        // Invalidating makes the list rebind each visible row so its checkbox reflects the new
        // flag.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Refuses to delete unless a row the adapter holds, drawn or not, is checked.
     */
    public void deleteClicked(View view) {
        boolean isChecked = false;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i).isChecked()) isChecked = true;
        if (!isChecked) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.select_item), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        delete();
    }

    /**
     * On confirmation it runs a full load, which builds a new adapter, so earlier checks are
     * replaced by fillGrid's check-all pass.
     */
    public void refreshedClicked(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_refresh)
                .setMessage(R.string.refreshMsg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        new LoadContactsTask(true).execute();

                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void delete() {
        // Only the positive button starts DeleteContactTask, which reads the checked flags when it
        // runs, not when the dialog opened.
        new AlertDialog.Builder(this).setTitle(R.string.delete_contact_title).setMessage(R.string.delete_contact_confirm_msg).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteContactTask().execute();
            }
        }).setNegativeButton(R.string.no, null).create().show();

    }

    /**
     * Deletes the checked contacts off the UI thread behind a non-cancelable progress dialog, then
     * reports the outcome and reloads.
     */
    private class DeleteContactTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;
        /**
         * Set in doInBackground and read in onPostExecute to choose the success or failure toast.
         */
        private boolean failed;


        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                Toast toast = Toast.makeText(getApplicationContext(), failed ? R.string.contact_delete_failed : R.string.contact_delete_success, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                pd.dismiss();
                chk.setChecked(false);
                // A false load keeps the existing adapter and any search query and only refills
                // its rows.
                new LoadContactsTask(false).execute();
            } catch (Exception e) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception ends the loop and is told as a failure. Batches already applied stay
            // deleted.
            try {
                ContentResolver resolver = getContentResolver();
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                int counter = 0;
                // Uses the adapter's current count, so under a search filter only the matching
                // checked rows are deleted.
                for (int i = 0; i < (adapter.getCount()); i++) {
                    ContactItem item = adapter.getItem(i);
                    if (item.isChecked()) {

                        String id = item.getId();
                        // Deleting raw contacts selected by CONTACT_ID removes every raw contact
                        // joined into that contact.
                        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{id}).build());
                        counter++;
                        // apply the deletes in batches of 100 operations
                        if (counter == 100) {
                            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                            ops.clear();
                            counter = 0;

                        }

                    }
                }
                // Sends the remainder. For 250 checked rows, the loop sends batches of 100 and 100
                // and this call sends 50. When the count is an exact multiple of 100, this list is
                // empty.
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                ops.clear();

            } catch (Exception e) {
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(DeleteContactActivity.this);
            pd.setTitle(R.string.please_wait);
            pd.setMessage(getString(R.string.please_wait_contact_Delete));
            pd.setCancelable(false);
            pd.show();

        }
    }

    /**
     * initialLoad chooses between building a new adapter (true) and refilling the existing one
     * (false).
     */
    private class LoadContactsTask extends AsyncTask<String, String, ArrayList<ContactItem>> {
        private boolean initialLoad;

        public LoadContactsTask(boolean initialLoad) {
            this.initialLoad = initialLoad;
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(String... params) {
            readAllContacts = new ArrayList<>();
            readAllContacts.clear();
            // Runs off the UI thread; the result is returned and also kept in readAllContacts for
            // the refill in onPostExecute.
            readAllContacts = ContactUtil.readAllContacts(getApplicationContext());
            return readAllContacts;

        }

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contacts) {
            // A null result leaves the title and the empty message as they were.
            if (contacts != null) {
                if (contacts.size() == 0) {
                    getSupportActionBar().setTitle(R.string.remove_contact);
                    txtNoEntry.setVisibility(View.VISIBLE);
                } else {
                    // For 42 contacts the title reads the remove-contact string followed by "
                    // (42)".
                    getSupportActionBar().setTitle(getString(R.string.remove_contact) + " (" + contacts.size() + ")");
                    txtNoEntry.setVisibility(View.GONE);
                }
            }
            // Every load drops the check-all state before the adapter is rebuilt or refilled.
            chk.setChecked(false);
            isCheckedAll = false;
            if (initialLoad) {
                fillGrid();
            } else {
                // Refilling in place keeps the list binding, row listener and filter that fillGrid
                // set up.
                adapter.clear();
                adapter.addAll(readAllContacts);
                adapter.notifyDataSetChanged();
                // The refill changes only the unfiltered copy while a search is typed, so the query is
                // applied again.
                if (searchView != null)
                    adapter.getFilter().filter(searchView.getQuery());

            }

            pb.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Wires the search action to the adapter's filter. If any setup step throws, the menu is
        // still returned and the search view may be left unwired.
        getMenuInflater().inflate(R.menu.main, menu);
        try {
            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.apps_menu_search));
            searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
            ComponentName cn = new ComponentName(this, DeleteContactActivity.class);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
            SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // The adapter can still be null if the menu is built before the first load
                    // finishes; the query is then ignored.
                    if (adapter != null)
                        adapter.getFilter().filter(newText);

                    // Returning true tells SearchView the text change was handled.
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (adapter != null)
                        adapter.getFilter().filter(query);

                    return true;
                }

            };
            searchView.setOnQueryTextListener(textListener);
        } catch (Exception e) {
            System.out.println("#############################");
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a new adapter over readAllContacts with a ViewHolder row view and installs a row-tap
     * toggle. It then checks every row through checkedClicked, relying on isCheckedAll having just
     * been reset to false.
     */
    private void fillGrid() {
        adapter = new ArrayAdapter<ContactItem>(getApplicationContext(), R.layout.contact_list_row, readAllContacts) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                View view = convertView;
                try {
                    // Recycled rows carry their ViewHolder as the tag, so only new rows are
                    // inflated and looked up.
                    if (view != null) {
                        holder = (ViewHolder) view.getTag();
                    } else {
                        holder = new ViewHolder();
                        view = getLayoutInflater().inflate(R.layout.contact_list_row, null);
                        holder.txtname = view.findViewById(R.id.txtNameOrEmail);
                        holder.chkBox = view.findViewById(R.id.chkNumber);
                        view.setTag(holder);
                    }
                    ContactItem item = getItem(position);
                    holder.txtname.setText(item.getName());
                    // The checkbox is set from the item each time, so a recycled view never shows
                    // another row's state.
                    holder.chkBox.setChecked(item.isChecked());
                } catch (Exception e) {
                }
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactItem item = adapter.getItem(position);
                // position indexes the adapter's current, possibly filtered, items, so the toggled
                // item is the one drawn in that row.
                item.setChecked(!item.isChecked());
                // Recomputes the footer after every single-row toggle.
                checkIfAllSelected();
                adapter.notifyDataSetInvalidated();
            }
        });
        checkedClicked(null);
    }

    /**
     * Caches a row's name and checkbox views so getView skips view lookups on recycled rows.
     */
    private static class ViewHolder {
        TextView txtname;
        CheckBox chkBox;
    }

    @Override
    public int getLayout() {
        // Layout resource this screen reports to its base class.
        return R.layout.layout_delete_contacts;
    }
}
