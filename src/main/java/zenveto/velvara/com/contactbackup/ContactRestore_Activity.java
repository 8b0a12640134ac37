package zenveto.velvara.com.contactbackup;

import android.os.Bundle;

import com.velvara.zenveto.R;

/**
 * The backup list under the restore title: tapping a backup restores it.
 */
public class ContactRestore_Activity extends ViewBackup_Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.retore_contact);
	}
}
