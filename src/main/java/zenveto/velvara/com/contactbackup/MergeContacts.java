/*
 * Shows groups of mergeable contacts, lets the user tick groups, and replaces each ticked group
 * with one new contact holding all its members' numbers and emails. A background load fills a map
 * from each group to its member contacts and a header list of the map's keys, which onPostExecute
 * hands to the expandable adapter. Merging needs at least one ticked group and a confirmation. A
 * second task then gathers numbers and emails, writes the merged contacts and deletes the members'
 * raw contacts in one batch. On success the merged groups leave the shared list and map, and the
 * adapter is refreshed.
 */
package zenveto.velvara.com.contactbackup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrarel.contactbackup.utils.AdActivity;
import com.melrarel.contactbackup.utils.Constants;
import com.melrarel.contactbackup.utils.Contact;
import com.melrarel.contactbackup.utils.ContactUtil;
import com.velvara.zenveto.R;
import com.velvara.zenveto.deletecontact.ContactItem;

import java.util.ArrayList;
import java.util.HashMap;

public class MergeContacts extends AdActivity implements Constants,View.OnClickListener{
	private Button btnMerge;
	
	ExpandableListView expListView;
	ExpandableMergeListAdapter listAdapter;
	/**
	 * Group headers in display order; the load task fills it from the map's keys, and a successful
	 * merge trims it.
	 */
	ArrayList<MergeContactItem> listDataHeader;
	HashMap<MergeContactItem, ArrayList<ContactItem>> listDataChild;
	private LinearLayout pb;
	private TextView txtNoEntry;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		btnMerge = findViewById(R.id.btnMerge);
		btnMerge.setOnClickListener(this);
		listDataHeader = new ArrayList<>();
		listDataChild = new HashMap<>();
		getSupportActionBar().setTitle(R.string.merge_contacts);
		expListView = findViewById(R.id.lvExp);
		txtNoEntry = findViewById(R.id.txtNoEntry);
		pb = findViewById(R.id.layout_progress);
		// Loading runs off the UI thread; the progress layout stays visible until onPostExecute.
		new LoadContactsForMerge(true).execute();
	}

	/*
	 * Preparing the list data
	 */
	
	private class LoadContactsForMerge extends AsyncTask<String, String, Void> {
		private boolean showProgress;

		public LoadContactsForMerge(boolean showProgress) {
			this.showProgress=showProgress;
		}

		@Override
		protected Void doInBackground(String... params) {
			listDataChild.clear();
			listDataChild = ContactUtil.getMargeContactList(getApplicationContext());
			if (listDataChild != null) {
				// Each key of the loaded map becomes one header in the HashMap's iteration order,
				// so the group order on screen follows the map rather than any sort.
				for(MergeContactItem li:listDataChild.keySet()){
				 listDataHeader.add(li);
				}
			}
			return null;
		}

		
		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			listAdapter = new ExpandableMergeListAdapter(getApplicationContext(), listDataHeader,
					listDataChild);
			// setting list adapter
			expListView.setAdapter(listAdapter);
			pb.setVisibility(View.GONE);
			// An empty result shows the no-entries text instead of a blank list.
			if(listDataChild.size() == 0)
				txtNoEntry.setVisibility(View.VISIBLE);
			else
				txtNoEntry.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == btnMerge.getId()){
			// the adapter only exists once the contacts have been loaded
			int size = listAdapter != null ? listAdapter.getGroupCount() : 0;
			if(size == 0)
				return;
			// flag becomes true at the first ticked group; one is enough, so the scan stops there.
			boolean flag = false;
			if (listAdapter != null && size > 0) {

				for (int i = 0; i < listAdapter.getGroupCount(); i++) {
					MergeContactItem group = (MergeContactItem) listAdapter.getGroup(i);
					if (group.isChecked()) {
						flag=true;
						break;
					}
					
				}
				
			}
			if(!flag){
				Toast t=Toast.makeText(getApplicationContext(), R.string.please_select1,
						Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}else{
				askForMargeContact();
			}
		}
	}
	
	private void askForMargeContact(){
		new AlertDialog.Builder(this)
	    .setTitle(R.string.merge_contacts)
	    .setMessage(R.string.mergeMsg)
	    .setPositiveButton(R.string.merge, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	 // The merge task starts only on confirmation; cancel just closes the dialog.
	        	 new MergeContactTask().execute();
	        }
	     })
	    .setNegativeButton(android.R.string.cancel, null)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
	}
	
	private class MergeContactTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog pd;
		// The groups left after the merge. The adapter's own lists are changed from it only in
		// onPostExecute, on the UI thread.
		private final ArrayList<MergeContactItem> headers = new ArrayList<>(listDataHeader);
		private boolean failed;
		@Override
		protected Void doInBackground(Void... params) {
			try{
				ArrayList<MergeContactItem> list = new ArrayList<>();
				ContentResolver cr = getContentResolver();
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				if (listDataHeader != null && listDataHeader.size() > 0) {
					int count = 0;
					// headers shrinks as ticked groups are removed and count records the removals,
					// so position - count always points at the next unvisited group. Example: with
					// [A, B, C] and B ticked, position 1 reads B, removes it and sets count to 1.
					// The bound becomes 2 + 1 = 3, and position 2 reads index 1, which is now C.
					for (int position = 0; position < headers.size() + count; position++) {
						MergeContactItem mci = headers.get(position
								- count);
						if (mci.isChecked()) {
							
							MergeContactItem item = new MergeContactItem();
							item.setName(mci.getName());
							// Every member adds its numbers and emails to the single merged item,
							// and a delete of its raw contacts is queued but not yet applied.
							for(ContactItem cItem : listDataChild.get(mci)){
								String id = cItem.getId();
								ArrayList<Contact> numbers = ContactUtil.getAllContactNumbers(id, getApplicationContext());
								ArrayList<Contact> emails = ContactUtil.getAllEmails(id, getApplicationContext());
								for(int i=0;i<numbers.size();i++){
									item.addNumber(numbers.get(i));
								}
								
								for(int i=0;i<emails.size();i++){
									item.addEmails(emails.get(i));
								}
								
								// Selecting on CONTACT_ID deletes every raw contact aggregated
								// under that contact, not only one of them.
								ops.add(ContentProviderOperation
										.newDelete(ContactsContract.RawContacts.CONTENT_URI)
										.withSelection(
												ContactsContract.RawContacts.CONTACT_ID
														+ " = ?",
												new String[] { id })
										.build());
							}
							list.add(item);
							headers.remove(position - count);
							count++;
						}
					}
				}
				// The merged contacts are written before the originals are deleted. A failure here
				// ends the task before the delete batch, so the originals stay.
				ContactUtil.mergeContact(getApplicationContext(), list);
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
				ops.clear();
			}catch(Exception e){
				// Any exception, whether from reading, writing or deleting, only sets failed; the
				// result toast reports it and the lists keep all their groups.
				failed = true;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			try{
				Toast t = Toast.makeText(getApplicationContext(), failed ? R.string.merge_failed : R.string.merge_success,
						Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				// Closes the dialog opened in onPreExecute.
				pd.dismiss();
				// The merged groups leave the header list and the map keyed by them.
				if (!failed) {
					// headers now holds only the unticked groups, so retainAll keeps exactly
					// those; retainAll on keySet removes the matching map entries as well.
					listDataHeader.retainAll(headers);
					listDataChild.keySet().retainAll(headers);
				}
				listAdapter.notifyDataSetChanged();
				if(listDataHeader.size() == 0)
					txtNoEntry.setVisibility(View.VISIBLE);
				else
					txtNoEntry.setVisibility(View.GONE);
			}catch(Exception ex){
				System.out.print("########################");
			}
		}
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(MergeContacts.this);
			pd.setTitle(R.string.please_wait);
			pd.setMessage(getString(R.string.please_wait_contact_merge));
			// Not cancelable, so the user cannot dismiss it and act on the list while the merge
			// runs.
			pd.setCancelable(false);
			pd.show();
		};
		
	}

	@Override
	public int getLayout() {
		return R.layout.layout_merge_contacts;
	}

}
