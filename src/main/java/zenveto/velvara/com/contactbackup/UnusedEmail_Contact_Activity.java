/*
 * Lists the contacts returned by ContactUtil.getUnusedEmails, lets the user check rows, filter
 * them through the action-bar search, and delete the checked contacts from the device.
 * LoadUnusedEmailTask fetches the list off the UI thread. Its first run, and each confirmed
 * refresh, builds the adapter through fillGrid, which then checks every row; a run after a
 * deletion refills the existing adapter instead. Row taps, the footer toggle and
 * checkIfAllSelected keep the footer checkbox, its label and isCheckedAll in step with the rows'
 * checked flags. Deletion runs from deleteClicked through the delete confirmation to
 * DeleteContactTask, which removes the contacts in one batch and then triggers a reload.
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
import com.melrarel.contactbackup.utils.Constants;
import com.melrarel.contactbackup.utils.ContactUtil;
import com.velvara.zenveto.R;
import com.velvara.zenveto.deletecontact.ContactItem;

import java.util.ArrayList;

public class UnusedEmail_Contact_Activity extends AdActivity implements Constants {
	private ArrayAdapter<ContactItem> adapter;
	private AQuery aq;
	/**
	 * Backing list for the adapter once fillGrid runs; each load task replaces this reference with
	 * the freshly fetched list.
	 */
	private ArrayList<ContactItem> readAllContacts ;
	private SearchView searchView;
	private ListView list;
	/**
	 * Mirrors the footer checkbox: checkedClicked flips it and applies the new value to every row,
	 * and checkIfAllSelected recomputes it after single-row taps.
	 */
	private boolean isCheckedAll;
	private CheckBox chk;
	private TextView txtLbl,txtNoEntry;
	private LinearLayout pb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.unused_email);

		aq = new AQuery(this);
		readAllContacts = new ArrayList<>();
		
		pb = findViewById(R.id.layout_progress);
		// AQuery looks these handlers up by method name, so renaming refreshedClicked,
		// deleteClicked or checkedClicked breaks the bindings.
		aq.id(R.id.layoutRefresh).clicked(this, "refreshedClicked");
		aq.id(R.id.layoutDelete).clicked(this, "deleteClicked");
		aq.id(R.id.layoutChecked).clicked(this, "checkedClicked");
		
		txtNoEntry = findViewById(R.id.txtNoEntry);
		list = findViewById(R.id.conatctsList);
		
		
		chk = aq.id(R.id.chkFooter).getCheckBox();
		txtLbl = aq.id(R.id.lblChecked).getTextView();
	
		list.setTextFilterEnabled(true);
		
		// The initial load shows the progress layout and builds the adapter through fillGrid when
		// it finishes.
		new LoadUnusedEmailTask(true).execute();
	}
	/**
	 * Scans every adapter row, notes whether any are checked and whether any are unchecked, and
	 * sets the footer checkbox and label from that mix. Example: three rows with two checked set
	 * both flags, so the footer is cleared and the label offers to check all.
	 */
	private void checkIfAllSelected() {
		boolean isChecked = false, isNotChecked =false;
		for (int i = 0; i < adapter.getCount(); i++) {
			ContactItem rowItem = adapter.getItem(i);
			if(rowItem.isChecked()) {
				isChecked = true;
			} else {
				isNotChecked = true;
			}
		}
		if(isChecked && isNotChecked) { // if some checked and some are not checked then do this
			chk.setChecked(false);
			txtLbl.setText(R.string.checkedunCheckedAll);
		} else if(isChecked && !isNotChecked) {  // if all checked then do this
			chk.setChecked(true);
			txtLbl.setText(R.string.UncheckedunCheckedAll);
		} else if(!isChecked && isNotChecked) { // if all are not checked do this
			chk.setChecked(false);
			txtLbl.setText(R.string.checkedunCheckedAll);
		} else { // on empty data set
			chk.setChecked(false);
			txtLbl.setText(R.string.checkedunCheckedAll);
			
		}
		
		if(adapter.getCount() == 0) {
			chk.setChecked(false);
			
		}
		// The next footer tap checks all unless every row is checked, as the label says.
		isCheckedAll = chk.isChecked();
	}
	/**
	 * Footer handler, also called with null from fillGrid: flips isCheckedAll, writes it to every
	 * row the adapter returns and to the footer, then invalidates the list so rows redraw. With a
	 * search active, only the rows matching the query are changed, since ArrayAdapter counts only
	 * the filtered rows.
	 */
	public void checkedClicked(View v) {
			// Until the first load has built the adapter there is nothing to toggle.
			if (adapter == null) return;
			isCheckedAll = !isCheckedAll;
			if (isCheckedAll) {
				txtLbl.setText(R.string.UncheckedunCheckedAll);
			} else {
				txtLbl.setText(R.string.checkedunCheckedAll);
			}
			for (int i = 0; i < adapter.getCount(); i++) {
				ContactItem rowItem = adapter.getItem(i);
				rowItem.setChecked(isCheckedAll);
			}
			
			chk.setChecked(isCheckedAll);
		adapter.notifyDataSetInvalidated();
	}
	/**
	 * Shows a centred toast when no row is checked; otherwise it moves on to the confirmation
	 * dialog.
	 */
	public void deleteClicked(View v) {
		// isChecked is worked out from the rows the adapter holds, drawn or not.
		boolean isChecked = false;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (adapter.getItem(i).isChecked()) isChecked = true;
		if (!isChecked) {
			Toast t = Toast.makeText(getApplicationContext(), getString(R.string.select_item), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER,0,0);
			t.show();
		} else {
			delete();
		}
	}
	/**
	 * Reloads only after the user confirms. Passing true shows the progress layout and rebuilds
	 * the adapter, so every row ends up checked again.
	 */
	public void refreshedClicked(View v) {
		new AlertDialog.Builder(this).setTitle(R.string.action_refresh).setMessage(R.string.refreshMsg)
		.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new LoadUnusedEmailTask(true).execute();
			}
		}).setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert).show();
		
	}
	/**
	 * The deletion starts only from the positive button; choosing no just closes the dialog.
	 */
	private void delete() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.delete_contact_title).setMessage(R.string.delete_contact_confirm_msg).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DeleteContactTask().execute();
			}
		}).setNegativeButton(R.string.no, null).create();
		dialog.show();
	}
	/**
	 * Deletes the checked contacts in one batch off the UI thread, behind a non-cancelable
	 * progress dialog, and then reloads the list.
	 */
	private class DeleteContactTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		/**
		 * Set when building or applying the batch throws; it selects the failure toast.
		 */
		private boolean failed;
		@Override
		protected void onPostExecute(Void result) {
			try {
				Toast t = Toast.makeText(getApplicationContext(), failed ? R.string.contact_delete_failed : R.string.contact_delete_success, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER,0,0);
				t.show();
				pd.dismiss();
				chk.setChecked(false);
				// Passing false refills the existing adapter and reapplies the current search
				// query instead of rebuilding the list.
				new LoadUnusedEmailTask(false).execute();
			} catch (Exception e) {}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ContentResolver cr = getContentResolver();
				ArrayList<ContentProviderOperation> ops = new ArrayList<>();
				// Under a search filter the adapter's count and items cover only the matching
				// rows, so checked rows hidden by the query are not deleted.
				for (int i = 0; i < adapter.getCount(); i++) {
					ContactItem item = adapter.getItem(i);
					if (item.isChecked()) {
						final String id = item.getId();
						// Selecting by CONTACT_ID removes every raw contact joined into that
						// contact, not just a single raw entry.
						ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
										.withSelection(ContactsContract.RawContacts.CONTACT_ID
												+ " = ?", new String[] { id }).build());
					}
				}
				// All deletions go through one applyBatch call; any exception here or while
				// building the list only sets failed.
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
				ops.clear();
			} catch (Exception e) {
				failed = true;
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(UnusedEmail_Contact_Activity.this);
			pd.setTitle(R.string.please_wait);
			pd.setMessage(getString(R.string.please_wait_contact_Delete));
			pd.setCancelable(false);
			pd.show();	
		}
	}
	
	
	// Menu..............................................
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		SearchManager searchManager =
		(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The search view comes from the main menu's search item. Its searchable info points at
		// DeleteContactActivity's component, while the text typed here filters this screen's
		// adapter.
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.apps_menu_search));
		searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
		ComponentName name = new ComponentName(this,DeleteContactActivity.class);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(name));
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				if(adapter != null) {
				adapter.getFilter().filter(newText);
				}
				return true;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				if(adapter != null) {
					adapter.getFilter().filter(query);
				}
				return true;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onBackPressed() {
	    // close search view on back button pressed
	    if (!searchView.isIconified()) {
	        searchView.onActionViewCollapsed();
	        return;
	    }
	    super.onBackPressed();
	}
	/**
	 * Creates a new adapter over the current readAllContacts list, so each full reload drops the
	 * previous filter and row state.
	 */
	private void fillGrid() {
		
			adapter = new ArrayAdapter<ContactItem>(getApplicationContext(), R.layout.contact_list_row, readAllContacts) {
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					View v = convertView;
					try {
						ViewHolder holder;
						// Recycled rows keep their ViewHolder in the tag, so findViewById runs
						// only when a row is first inflated.
						if (v != null) {
							holder = (ViewHolder) v.getTag();
						} else {
							holder = new ViewHolder();
							v = UnusedEmail_Contact_Activity.this.getLayoutInflater().inflate(R.layout.contact_list_row, null);
							holder.txtname     = v.findViewById(R.id.txtNameOrEmail);
							holder.chkBox      = v.findViewById(R.id.chkNumber);
							
							v.setTag(holder); 
						}
						ContactItem rowitem = getItem(position);
						holder.txtname.setText(rowitem.getName());
						// The checkbox is set from the item on every bind because a recycled view
						// still shows the state of the row it held before.
						holder.chkBox.setChecked(rowitem.isChecked());
					} catch (Exception e) {
					}
					return v;
				}
			};
			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// A tap toggles the row's flag and recomputes the footer state before the list
					// redraws.
					ContactItem item = adapter.getItem(position);
					item.setChecked(!item.isChecked());
					checkIfAllSelected();
					adapter.notifyDataSetInvalidated();
				}
			});
			// The load task resets isCheckedAll to false before this runs, so this toggle always
			// leaves every row checked and the footer ticked once fillGrid finishes.
			checkedClicked(null);
	}

	private static class ViewHolder {
		TextView txtname;
		CheckBox chkBox;
	}

	/**
	 * Fetches the unused-email contacts in the background. showProgress picks between a full
	 * rebuild through fillGrid (true) and a refill of the existing adapter (false).
	 */
	private class LoadUnusedEmailTask extends AsyncTask<String, String, ArrayList<ContactItem>> {

		private boolean showProgress;

		public LoadUnusedEmailTask(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected ArrayList<ContactItem> doInBackground(String... params) {
			// readAllContacts is pointed at a new list; the one the adapter shows is changed only
			// in onPostExecute, on the UI thread.
			isCheckedAll = false;
			readAllContacts = ContactUtil.getUnusedEmails(getApplicationContext());
			return readAllContacts;
		}

		@Override
		protected void onPreExecute() {
			if (showProgress) {
				pb.setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected void onPostExecute(ArrayList<ContactItem> list) {
			if (list != null) {
				// The title gains a count only when contacts were found; for example, 12 contacts
				// show the unused-email title followed by " (12)".
				if(list.size() ==0) {
					getSupportActionBar().setTitle(R.string.unused_email);
				} else {
					getSupportActionBar().setTitle(getString(R.string.unused_email) + " (" + list.size() + ")");
				}
			}
			if (showProgress) {
				fillGrid();
			} else {
				// The refill path relies on an adapter already built by an earlier full load; it
				// runs after a deletion.
				adapter.clear();
				adapter.addAll(readAllContacts);
			    adapter.notifyDataSetChanged();
			    // The refill changes only the unfiltered copy while a search is typed, so the query is
			    // applied again.
			    if (searchView != null)
			        adapter.getFilter().filter(searchView.getQuery());
			}
			pb.setVisibility(View.GONE);
		    // The empty-state text shows only when the fetch returned no contacts.
		    if(list.size() ==0) {
		    	txtNoEntry.setVisibility(View.VISIBLE);
		    } else {
		    	txtNoEntry.setVisibility(View.GONE);
		    }
		}
	}
	/**
	 * Returns this screen's layout resource; onCreate looks up its views right after
	 * super.onCreate, so those ids must exist in this layout.
	 */
	@Override
	public int getLayout() {
		return R.layout.layout_unused_email_contacts;
	}
}
