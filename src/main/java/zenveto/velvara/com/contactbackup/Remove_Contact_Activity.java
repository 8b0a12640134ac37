/*
 * Shows a menu of contact clean-up tools, one row per entry of a string array, and opens the
 * matching screen when a row is tapped. All the openers share one click timestamp, so a second tap
 * on any row within one second is ignored.
 */
package zenveto.velvara.com.contactbackup;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrarel.contactbackup.utils.AdActivity;
import com.melrarel.contactbackup.utils.Constants;
import com.velvara.zenveto.R;

public class Remove_Contact_Activity extends AdActivity implements Constants{
	private ListView list;
	/**
	 * Time of the last accepted tap, taken from SystemClock.elapsedRealtime and shared by every
	 * row's opener; the start value of zero lets the first tap through.
	 */
	private long mLastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.contact_guru);
		list = findViewById(R.id.listDelete);
		fillList();
	}

	/**
	 * get list from resource and set in the list view
	 */
	private void fillList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.remove_contact_row,
				getResources().getStringArray(R.array.topHeading)) {
			// Each row is inflated fresh and filled from three parallel arrays indexed by
			// position, so the description array and the icon array need at least as many entries
			// as topHeading.
			public View getView(int position, View convertView, ViewGroup parent) {

				View v = getLayoutInflater().inflate(R.layout.remove_contact_row,
						null);
				ImageView img = v.findViewById(R.id.imgIcon);
				TextView txtName = v.findViewById(R.id.txtName);
				TextView txtDisc = v.findViewById(R.id.txtDisc);
				img.setImageResource(duplicatesArray[position]);
				txtName.setText(getResources().getStringArray(
						R.array.topHeading)[position]);
				txtDisc.setText(getResources().getStringArray(
						R.array.topHeadingDesc)[position]);
				
				return v;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Row positions map to screens in a fixed order, so reordering the topHeading
				// array changes which screen each row opens.
				switch (position) {
				case 0:
					removeDuplicateNamebase();
					break;
				case 1:
					removeDuplicateNumberbase();
					break;
				case 2:
					mergeContacts();
					break;
				case 3:
					removeUnusedEmails();
					break;
				case 4:
					removeDuplicateWithinContacts();
					break;
				case 5:
					removeContacts();
				default:
					break;
				}
			}
		});

	}
	
	private void mergeContacts() {
		// Debounce example: with the last accepted tap at 5000 ms, a tap at 5600 ms gives 600 <
		// 1000 and is dropped, while one at 6100 ms opens the screen and becomes the new mark.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)return;
		mLastClickTime = SystemClock.elapsedRealtime();
		startActivity(new Intent(getApplicationContext(),
				MergeContacts.class));
	}
	
	private void removeContacts(){
		// This is the same one-second guard as the other openers, checked against the shared
		// timestamp, so tapping two different rows in quick succession opens only the first.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)return;
		mLastClickTime = SystemClock.elapsedRealtime();
		startActivity(new Intent(getApplicationContext(),
				DeleteContactActivity.class));
	}

	private void removeDuplicateWithinContacts() {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)return;
		mLastClickTime = SystemClock.elapsedRealtime();
		startActivity(new Intent(getApplicationContext(),
				InternalDuplicate_Contact_Activity.class));
		
	}

	private void removeUnusedEmails() {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)return;
		mLastClickTime = SystemClock.elapsedRealtime();
		startActivity(new Intent(getApplicationContext(),
				UnusedEmail_Contact_Activity.class));
	}

	private void removeDuplicateNumberbase() {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)return;
		mLastClickTime = SystemClock.elapsedRealtime();
		startActivity(new Intent(getApplicationContext(),
				Duplicate_Numberbased_Activity.class));
		
	}

	private void removeDuplicateNamebase() {
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)return;
		mLastClickTime = SystemClock.elapsedRealtime();
		startActivity(new Intent(getApplicationContext(),
				Duplicate_Namebased_Activity.class));
	}

	@Override
	public int getLayout() {
		return R.layout.layout_remove_contacts;
	}

}
