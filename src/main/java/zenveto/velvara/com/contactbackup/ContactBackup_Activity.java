package zenveto.velvara.com.contactbackup;

import android.os.Bundle;
import android.view.View;

import com.melrarel.contactbackup.utils.ContactToVcfTask;
import com.melrarel.contactbackup.utils.ZenveToTask;
import com.velvara.zenveto.R;

/**
 * Backs every contact up to an Excel or a vCard file, after the storage permission, with the
 * progress dialog of the backup list screen.
 */
public class ContactBackup_Activity extends ViewBackup_Activity {
	private static final int BACKUP_EXCEL = 2;
	private static final int BACKUP_VCF = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.backup);
		aq.id(R.id.btnBackupExcel).clicked(this, "backupExcelClicked");
		aq.id(R.id.btnBackupVcf).clicked(this, "backupVcfClicked");
	}

	public void backupExcelClicked(View v) {
		allowPermission(BACKUP_EXCEL);
	}

	public void backupVcfClicked(View v) {
		allowPermission(BACKUP_VCF);
	}

	/**
	 * This screen has no backup list, so only the backups are run.
	 */
	@Override
	protected void onGranted(int type) {
		if (type == BACKUP_EXCEL) {
			new ZenveToTask(this).execute();
		} else if (type == BACKUP_VCF) {
			new ContactToVcfTask(this).execute();
		}
	}

	@Override
	public int getLayout() {
		return R.layout.layout_contact_backup;
	}
}
