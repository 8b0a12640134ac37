/*
 * Lists the .xls and .vcf backup files in the configured output folder and lets the user restore
 * or delete them. Storage permission is requested through Dexter first. Once it is granted,
 * LoadListTask reads the folder off the UI thread and fillList binds the result, where a tap asks
 * to restore a file and a long press asks to delete it. A .vcf restore hands the file to a vCard
 * viewer. Other files go to ExcelToContactTask, which reports back through this activity's
 * ProgressListner callbacks to open, update and close a progress dialog.
 */
package zenveto.velvara.com.contactbackup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.melrarel.contactbackup.utils.AdActivity;
import com.melrarel.contactbackup.utils.AppSettings;
import com.melrarel.contactbackup.utils.BackupFile;
import com.melrarel.contactbackup.utils.CircularProgressBar;
import com.melrarel.contactbackup.utils.ExcelToContactTask;
import com.melrarel.contactbackup.utils.ProgressListner;
import com.melrarel.contactbackup.utils.Util;
import com.velvara.zenveto.R;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ViewBackup_Activity extends AdActivity implements ProgressListner {
	private ArrayAdapter<BackupFile> adapter;
	private ListView lst;
	/**
	 * Set once a rationale has been shown, which keeps the settings dialog from also appearing on
	 * a later permanent denial.
	 */
	private boolean isRationaleShow;
	private TextView txtNoBackup;
	/**
	 * Progress widget inside the current progress dialog; it stays null until the first
	 * onPreExecute callback.
	 */
	public CircularProgressBar progres;
	/**
	 * Opened by onPreExecute and dismissed by onPostExecute.
	 */
	private Dialog progressDialogPopup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq = new AQuery(this);
		lst = findViewById(R.id.listViewBackup);
		txtNoBackup = findViewById(R.id.txtNoBackup);
		getSupportActionBar().setTitle(R.string.view_backup);
		// Type 1 means the backup list is loaded as soon as storage permission is granted.
		allowPermission(1);
	}
	
	/**
	 * Requests storage write permission and routes Dexter's outcome. A grant runs onGranted(type),
	 * and a rationale request shows a dialog that continues or cancels the request. A permanent
	 * denial opens the settings prompt only if no rationale was shown.
	 */
	protected void allowPermission(final int type) {
		Dexter.withActivity(this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
			@Override
			public void onPermissionGranted(PermissionGrantedResponse response) {
				onGranted(type);
			}
			@Override
			public void onPermissionDenied(PermissionDeniedResponse response) {
              if(response.isPermanentlyDenied() && !isRationaleShow) {
            	  showPermissionSettingDialog();
               }
			}
			@Override
			public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
				isRationaleShow = true;
				showPermissionRationale(token);
			}
		}).check();    
	}
	/**
	 * Runs the job that asked for the permission: type 1 loads the backup list.
	 */
	protected void onGranted(int type) {
		if (type == 1) {
		new LoadListTask().execute();
		} 
	}
	private void showPermissionRationale(final PermissionToken token) {
		new AlertDialog.Builder(this).setTitle(R.string.permission_issue)
		.setMessage(getString(R.string.label_permission_issue))
		.setPositiveButton(R.string.Ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				token.continuePermissionRequest();
			}
		}).setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				token.cancelPermissionRequest();
			}
		}).create().show();
	}
	/**
	 * Offers to open the app's settings page after a permanent denial; choosing no just closes the
	 * dialog.
	 */
	private void showPermissionSettingDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.permission_reuired)
		.setMessage(getString(R.string.label_setting_msg))
		.setPositiveButton(R.string.Ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Util.openAppSettings(ViewBackup_Activity.this, 200);
			}
		}).setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).create().show();
	}
	/**
	 * ProgressListner callback that opens a non-cancelable dialog holding the circular progress
	 * bar before a restore runs.
	 */
	@Override
	public void onPreExecute() {
		progressDialogPopup = new Dialog(this);
		progressDialogPopup.setTitle(R.string.backup_in_progress);
		View v = getLayoutInflater().inflate(R.layout.bakup_progress_dialog, null);
		progres = v.findViewById(R.id.circularprogressbar2);
		progressDialogPopup.setContentView(v);
		progressDialogPopup.setCancelable(false);
		progressDialogPopup.show();
	}
	@Override
	public void onPostExecute(String path,String msg) {
		if (progressDialogPopup != null) {
			progressDialogPopup.dismiss();
		}
		Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	@Override
	public void onProgressUpdate(Integer... status) {
		if (progres != null) {
			progres.setSubTitle(status[1] + "/" + status[0]);
			progres.setTitle(status[2] + "%");
			progres.setProgress(status[2]);
		}
	}
	/**
	 * Binds the files to the list, with a tap leading to restore and a long press to delete; each
	 * row is inflated afresh without reusing convertView.
	 */
	private void fillList(final ArrayList<BackupFile> list) {
	adapter = new ArrayAdapter<BackupFile>(getApplicationContext(),R.layout.list_row, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = ViewBackup_Activity.this.getLayoutInflater().inflate(R.layout.list_row, null);
				TextView txtName = view.findViewById(R.id.txtName);
				TextView txtSize = view.findViewById(R.id.txtSize);
				TextView txtDate = view.findViewById(R.id.txtDate);
				ImageView imgIcon = view.findViewById(R.id.imgIcon);
				BackupFile item = getItem(position);
				txtName.setText(item.getFileName());
				txtSize.setText(item.getSize());
				txtDate.setText(item.getDate());
				imgIcon.setImageResource(item.getImage());
				return view;
			}
		};
		lst.setAdapter(adapter);
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				final BackupFile file = adapter.getItem(position);
				askForeRestore(file);
			}
		});
		lst.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				final BackupFile file = adapter.getItem(position);
				deletePopup(file);
				// Returning true consumes the long press, so the tap listener does not also fire.
				return true;
			}
		});
	}
	/**
	 * The row leaves the list only when the file existed and File.delete reported success;
	 * otherwise the list stays as it is and any exception is ignored.
	 */
	private void deletePopup(final BackupFile file) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.delete_file1).setMessage(getString(R.string.delete_file2)).setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					File backupfile = new File(file.getFilePath());
					if (backupfile.exists()) {
						if (backupfile.delete()) {
							adapter.remove(file);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {}
			}
		}).setNegativeButton(R.string.no, null).create();
		dialog.show();
	}
	private void askForeRestore(final BackupFile backupFile) {
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.retore_contact).setMessage(getString(R.string.retore_contact1)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The extension is taken from the last dot, so "a.b.vcf" yields ".vcf"; every
				// listed name ends in .xls or .vcf, so a dot is present.
				String ext = backupFile.getFileName().substring(backupFile.getFileName().lastIndexOf("."));
				if (ext.equalsIgnoreCase(".vcf")) {
					Intent vcfIntent = new Intent(Intent.ACTION_VIEW);
					vcfIntent.setDataAndType(Uri.fromFile(new File(backupFile.getFilePath())), "text/x-vcard");
					// The intent is pinned to com.android.contacts. When no activity in that
					// package handles it, any app that opens vCards is asked instead.
					vcfIntent.setPackage("com.android.contacts");
					try {
						startActivity(vcfIntent);
					} catch (ActivityNotFoundException e) {
						startActivity(vcfIntent.setPackage(null));
					}
				
				} else {
					// Any file that is not .vcf is imported by ExcelToContactTask, which receives
					// this activity twice along with the file path.
					new ExcelToContactTask(ViewBackup_Activity.this, ViewBackup_Activity.this).execute(backupFile.getFilePath());
				}
			}
		}).setNegativeButton(R.string.no, null).create();
		dlg.show();
	}
	/**
	 * Builds one BackupFile per matching file, holding its name, path, yyyy-MM-dd modification
	 * date, formatted size and an icon chosen by extension. A missing folder gives an empty list.
	 */
	private ArrayList<BackupFile> getFileList() {
		String filePath = AppSettings.getOutputFolder(getApplicationContext());
		ArrayList<BackupFile> list = new ArrayList<>();
		File xlfolder = new File(filePath);
		if (xlfolder.exists()) {
			File[] files = xlfolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// The suffix match is case-sensitive, so names ending in .VCF or .XLS are not
					// listed.
					if (pathname.getName().endsWith(".xls")
							|| pathname.getName().endsWith(".vcf")) {
						return true;
					}
					return false;
				}
			});
			for (int i = 0; i < files.length; i++) {
				File xfile = files[i];
				BackupFile file = new BackupFile();
				file.setFileName(xfile.getName());
				file.setFilePath(xfile.getPath());
				try {
					Date obj = new Date(xfile.lastModified());
					// The date is formatted as year-month-day in the device's default time zone;
					// if formatting throws, the date stays unset.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					file.setDate(sdf.format(obj));
				} catch (Exception e) {}
				// formatFileSize turns the byte length into a short locale-aware string such as a
				// kB or MB figure.
				String size = Formatter.formatFileSize(getApplicationContext(),xfile.length());
				file.setSize(size);
				String ext = xfile.getName().substring(xfile.getName().lastIndexOf("."));
				if (ext.equalsIgnoreCase(".vcf")) {
					file.setImage(R.drawable.icon_vcf);
				} else {
					file.setImage(R.drawable.icon_xl);
				}
				list.add(file);
			}
		}
		return list;
	}
	@Override
	public int getLayout() {
		return R.layout.layout_view_backup;
	}
	/**
	 * Reads the folder off the UI thread; an empty result shows the no-backup text and no adapter
	 * is set.
	 */
	private class LoadListTask extends AsyncTask<Void, Void, ArrayList<BackupFile>> {
		@Override
		protected ArrayList<BackupFile> doInBackground(Void... params) {
			return getFileList();
		}
		@Override
		protected void onPreExecute() {	
		}
		@Override
		protected void onPostExecute(ArrayList<BackupFile> list) {
			if(list != null && list.size() >0) {
				fillList(list);
			} else {
				txtNoBackup.setVisibility(View.VISIBLE);
			}
		}
	}
}
