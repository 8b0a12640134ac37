/*
 * Lists contacts reported as duplicates within the phone's own contact store, lets the user tick
 * them, and deletes the ticked ones. LoadContactsTask fetches the duplicates off the UI thread,
 * and fillGrid binds them to a filterable ArrayAdapter whose items carry the checked state. Row
 * taps, the footer toggle and checkIfAllSelected keep that state and the footer label in step.
 * Delete goes through a confirmation dialog to DeleteContactTask, which captures each checked
 * contact's details, deletes the contacts in one batch, inserts the captured details again and
 * then prunes the list. The search view filters the same adapter, so the toggle, delete and count
 * loops see only the items matching the current query.
 */
package zenveto.velvara.com.contactbackup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.melrarel.contactbackup.utils.AdActivity;
import com.melrarel.contactbackup.utils.Constants;
import com.melrarel.contactbackup.utils.Contact;
import com.melrarel.contactbackup.utils.ContactUtil;
import com.velvara.zenveto.R;
import com.velvara.zenveto.deletecontact.ContactItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class InternalDuplicate_Contact_Activity extends AdActivity
        implements Constants {

    private AQuery aq;
    /**
     * Progress overlay, shown while a load with showProgress runs and hidden when it ends.
     */
    private LinearLayout pb;

    private TextView txtNoEntry;
    private CheckBox chk;
    private TextView txtLbl;
    /**
     * Footer toggle state: checkedClicked flips it and applies it to every item, and
     * checkIfAllSelected resets it from the footer checkbox after a single row tap.
     */
    private boolean isCheckedAll;

    /**
     * Backing list handed to the adapter in fillGrid; each load replaces it with the new result.
     */
    private ArrayList<ContactItem> readAllContacts;
    private ArrayAdapter<ContactItem> adapter;
    private ListView list;

    private SearchView searchView;
    /**
     * Details of each contact captured before a delete, one table per checked contact, kept so
     * they can be inserted again after the batch; rebuilt at the start of every DeleteContactTask.
     */
    private ArrayList<Hashtable<String, ArrayList<Contact>>> hashtables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.remove_contact_within_contact);

        aq = new AQuery(this);
        txtNoEntry = findViewById(R.id.txtNoEntry);
        readAllContacts = new ArrayList<ContactItem>();


        pb = findViewById(R.id.layout_progress);
        txtNoEntry = findViewById(R.id.txtNoEntry);

        aq.id(R.id.layoutRefresh).clicked(this, "refreshedClicked");
        aq.id(R.id.layoutDelete).clicked(this, "deleteClicked");
        aq.id(R.id.layoutChecked).clicked(this, "checkedClicked");
        list = findViewById(R.id.conatctsList);
        chk = aq.id(R.id.chkFooter).getCheckBox();
        txtLbl = aq.id(R.id.lblChecked).getTextView();

        list.setTextFilterEnabled(true);
        // The first load shows the overlay and builds the adapter through fillGrid; until it
        // finishes, adapter is null, which the click and search handlers check for.
        new LoadContactsTask(true).execute();
    }

    /**
     * Recomputes the footer after one row was toggled. Example: 3 items with 2 checked sets both
     * flags, so the footer box is cleared and its label offers check-all; with all 3 checked the
     * box is ticked and the label offers uncheck-all. An empty adapter leaves both flags false and
     * takes the last branch, the same as none checked.
     */
    private void checkIfAllSelected() {
        boolean isChecked = false;
        boolean isUnchecked = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            ContactItem mContactItem = adapter.getItem(i);
            if (mContactItem.isChecked()) isChecked = true;
            else isUnchecked = true;
        }
        if (isChecked && isUnchecked) {
            chk.setChecked(false);
            txtLbl.setText(R.string.checkedunCheckedAll);
        } else if (isChecked && !isUnchecked) {
            chk.setChecked(true);
            txtLbl.setText(R.string.UncheckedunCheckedAll);
        } else if (!isChecked && isUnchecked) {
            chk.setChecked(false);
            txtLbl.setText(R.string.checkedunCheckedAll);

        } else {
            chk.setChecked(false);
            txtLbl.setText(R.string.checkedunCheckedAll);
        }
        // The next footer tap checks all unless every item is checked, as the label says.
        isCheckedAll = chk.isChecked();
    }

    /**
     * Footer tap: flips isCheckedAll and applies it to every item the adapter currently counts, so
     * with a search typed only the matching items change. fillGrid also calls it with a null view
     * after each build.
     */
    public void checkedClicked(View view) {
        // Until the first load has built the adapter there is nothing to toggle.
        if (adapter == null) return;
        isCheckedAll = !isCheckedAll;
        txtLbl.setText(isCheckedAll ? R.string.UncheckedunCheckedAll
                : R.string.checkedunCheckedAll);

        for (int i = 0; i < adapter.getCount(); i++) {
            ContactItem mContactItem = adapter.getItem(i);
            mContactItem.setChecked(isCheckedAll);
        }
        chk.setChecked(isCheckedAll);
        adapter.notifyDataSetInvalidated();
    }

    public void deleteClicked(View view) {
        // isChecked is worked out from the items the adapter holds, drawn or not; the delete is
        // refused while none is checked.
        boolean isChecked = false;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i).isChecked()) isChecked = true;
        if (!isChecked) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    getString(R.string.select_item), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            delete();
        }
    }

    /**
     * A confirmed refresh runs a full load with the overlay, which replaces the adapter through
     * fillGrid rather than refilling the old one.
     */
    public void refreshedClicked(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_refresh)
                .setMessage(R.string.refreshMsg)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                                new LoadContactsTask(true).execute();
                            }
                        })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Only the positive button starts DeleteContactTask; the negative button has no listener and
     * just closes the dialog.
     */
    private void delete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_contact_title)
                .setMessage(R.string.delete_contact_confirm_msg)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new DeleteContactTask().execute();
                            }

                        }).setNegativeButton(R.string.no, null).create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.apps_menu_search));
        View searchplate = searchView.findViewById(R.id.search_plate);
        searchplate.setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
        // The searchable info is looked up for DeleteContactActivity, not for this screen; the
        // typed text itself is handled by the listener below.
        ComponentName cn = new ComponentName(this, DeleteContactActivity.class);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));

        OnQueryTextListener textChangeListener = new OnQueryTextListener() {

            // Each keystroke filters the adapter again; the null check covers typing before the
            // first load has built it.
            public boolean onQueryTextChange(String newText) {
                if (adapter != null)
                    adapter.getFilter().filter(newText);
                return true;
            }

            public boolean onQueryTextSubmit(String query) {

                if (adapter != null)
                    adapter.getFilter().filter(query);

                return true;
            }
        };

        searchView.setOnQueryTextListener(textChangeListener);

        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Back first collapses an open search box and stays on this screen; only a second back leaves
     * it.
     */
    public void onBackPressed() {
        if (searchView.isIconified() == false) {
            searchView.onActionViewCollapsed();
            return;
        }
        super.onBackPressed();

    }

    /**
     * Builds a new adapter over readAllContacts and wires the row tap; it is called only from a
     * load that shows progress.
     */
    private void fillGrid() {
        adapter = new ArrayAdapter<ContactItem>(getApplicationContext(),
                R.layout.internal_contact_list_row, readAllContacts) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder = null;
                View rowView = convertView;

                try {

                    // Reuses the holder stored on a recycled row, so findViewById runs only when a
                    // row is first inflated.
                    if (rowView != null) {
                        holder = (ViewHolder) rowView.getTag();

                    } else {

                        holder = new ViewHolder();
                        LayoutInflater inflater = getLayoutInflater();
                        rowView = inflater.inflate(
                                R.layout.internal_contact_list_row, null);
                        holder.txtname = rowView
                                .findViewById(R.id.txtNameOrEmail);
                        holder.txtNumber = rowView
                                .findViewById(R.id.txtNumber);
                        holder.chkBox = rowView
                                .findViewById(R.id.chkNumber);
                        rowView.setTag(holder);

                    }
                    // getItem reads from the adapter's current, possibly filtered, items, so the
                    // position matches the drawn row.
                    ContactItem mContactItem = getItem(position);

                    holder.txtname.setText(mContactItem.getName());
                    holder.txtNumber.setText(mContactItem.getNumber());
                    holder.chkBox.setChecked(mContactItem.isChecked());

                } catch (Exception e) {

                }
                return rowView;
            }

        };
        list.setAdapter(adapter);

        // A row tap toggles that item's tick and recomputes the footer, so the next footer tap
        // acts on the new mix.
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactItem mContactItem = adapter.getItem(position);
                mContactItem.setChecked(!mContactItem.isChecked());
                checkIfAllSelected();
                adapter.notifyDataSetInvalidated();
            }
        });
        // Flips isCheckedAll; on the first build it goes from false to true, so every duplicate
        // starts ticked.
        checkedClicked(null);

    }

    /**
     * Loads the duplicate list off the UI thread. showProgress chooses between a full rebuild with
     * the overlay and refilling the existing adapter in place; every caller passes true.
     */
    private class LoadContactsTask
            extends AsyncTask<String, String, ArrayList<ContactItem>> {

        private boolean showProgress;

        public LoadContactsTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(String... params) {
            // A new list is filled here; onPostExecute puts it in place of the adapter's backing
            // list on the UI thread.
            ArrayList<ContactItem> loaded = new ArrayList<ContactItem>();
            Hashtable<String, ContactItem> contacts = ContactUtil
                    .getDuplicateWithinContacts(getApplicationContext());

            // Only the table's values are kept; their order is the Hashtable's enumeration order,
            // not a sorted one.
            Enumeration<String> enumKey = contacts.keys();
            while (enumKey.hasMoreElements()) {
                String key = enumKey.nextElement();
                ContactItem val = contacts.get(key);
                loaded.add(val);

            }
            return loaded;
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                pb.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> result) {
            // The title shows the count, e.g. 4 duplicates gives the title followed by " (4)"; an
            // empty result shows the plain title.
            if (result != null) {
                if (result.size() == 0) {
                    getSupportActionBar().setTitle(
                            R.string.remove_contact_within_contact);
                } else {
                    getSupportActionBar().setTitle(
                            getString(R.string.remove_contact_within_contact)
                                    + " (" + result.size() + ")");
                }
            }

            readAllContacts = result;
            if (showProgress) {
                fillGrid();
            } else {
                adapter.clear();
                adapter.addAll(readAllContacts);
                adapter.notifyDataSetChanged();
                // The refill changes only the unfiltered copy while a search is typed, so the query is
                // applied again.
                if (searchView != null)
                    adapter.getFilter().filter(searchView.getQuery());
            }
            pb.setVisibility(View.GONE);
            if (result.size() == 0) {
                txtNoEntry.setVisibility(View.VISIBLE);
            } else {
                txtNoEntry.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Row view cache, stored as the row's tag by getView.
     */
    private static class ViewHolder {
        TextView txtname;
        TextView txtNumber;
        CheckBox chkBox;

    }

    /**
     * Deletes the checked contacts in a batch, inserts their captured details again, then drops
     * them from the list on the UI thread.
     */
    private class DeleteContactTask extends AsyncTask<Void, Void, Void> {

        /**
         * Non-cancelable dialog shown from onPreExecute until onPostExecute dismisses it, so the
         * list can't be touched while the batch runs.
         */
        private ProgressDialog pd;
        /** Set when the delete or an insert threw; the failure is then told. */
        private boolean failed;
        /** Set once the delete batch is applied; only then do the checked items leave the list. */
        private boolean deleted;

        @Override
        protected void onPostExecute(Void result) {
            try {
                Toast toast = Toast.makeText(getApplicationContext(),
                        failed ? R.string.contact_delete_failed : R.string.contact_delete_success,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                pd.dismiss();
                chk.setChecked(false);
                // The shown checked items are the ones deleted. Going backwards keeps the indexes
                // of the items still to visit; with a search typed, remove changes only the
                // unfiltered copy, so the query is applied again.
                for (int i = adapter.getCount() - 1; deleted && i >= 0; i--)
                    if (adapter.getItem(i).isChecked()) adapter.remove(adapter.getItem(i));
                if (searchView != null)
                    adapter.getFilter().filter(searchView.getQuery());
                adapter.notifyDataSetChanged();
                if (adapter.getCount() == 0) {
                    txtNoEntry.setVisibility(View.VISIBLE);
                } else {
                    txtNoEntry.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                System.out.print("########################");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reset on each run so only this run's captures are inserted again.
                hashtables = new ArrayList<Hashtable<String, ArrayList<Contact>>>();
                ContentResolver cr = getContentResolver();

                // Batch operation for delete...
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

                // Goes by the adapter's current items, so with a search typed only the matching
                // checked items are captured and deleted.
                for (int i = 0; i < adapter.getCount(); i++) {
                    ContactItem mContactItem = adapter.getItem(i);

                    if (mContactItem.isChecked()) {

                        // Captured before the batch is applied, so the details exist to be
                        // inserted again once the contact is deleted.
                        hashtables.add(ContactUtil.getAllContactsWithDetail(getApplicationContext(), mContactItem));
                        // Deletes every raw contact joined to this contact id, in the same batch
                        // as the other checked contacts.
                        ops.add(ContentProviderOperation
                                .newDelete(RawContacts.CONTENT_URI)
                                .withSelection(
                                        RawContacts.CONTACT_ID + " = ?",
                                        new String[]{mContactItem.getId()})

                                .build());

                    }
                }
                // An exception from the batch ends the task here, so nothing is inserted again
                // while the originals remain.
                cr.applyBatch(ContactsContract.AUTHORITY, ops);
                ops.clear();
                deleted = true;

                // Each insert has its own try, so one failure marks the run failed but the
                // remaining contacts are still inserted.
                for (int i = 0; i < hashtables.size(); i++) {
                    Hashtable<String, ArrayList<Contact>> hashSingle = hashtables.get(i);
                    try {
                        ContactUtil.insertContact(getApplicationContext(), hashSingle);
                    } catch (Exception e) {
                        failed = true;
                    }
                }
            } catch (Exception e) {
                failed = true;
                System.out.println("##############################");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            // Built with the activity rather than the application context, since a dialog needs an
            // activity window.
            pd = new ProgressDialog(InternalDuplicate_Contact_Activity.this);
            pd.setTitle(R.string.please_wait);
            pd.setMessage(getString(R.string.please_wait_contact_Delete));
            pd.setCancelable(false);
            pd.show();
        }
    }

    /**
     * Overrides the AdActivity hook with this screen's layout resource id.
     */
    @Override
    public int getLayout() {
        return R.layout.layout_remove_internal_contacts;
    }
}
