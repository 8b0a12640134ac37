/*
 * Exports every device contact into an Excel workbook named contact_<date>.xls in the configured
 * output folder, one row per contact from row 3 down. Column 0 holds the display name, columns 1
 * to 7 the phone numbers by type and columns 8 to 11 the email addresses by type, under header
 * rows 0 to 2. The export runs in doInBackground, reports each contact's progress to the owning
 * activity on its UI thread, and hands the activity the file path, or null with a failure message.
 */
package com.melrarel.contactbackup.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.velvara.zenveto.R;

import zenveto.velvara.com.contactbackup.ContactBackup_Activity;

import java.io.File;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ZenveToTask extends AsyncTask<String, Integer, String> {

	private final ContactBackup_Activity context;
	/**
	 * Reset at the start of each export; each progress callback gets its value when it is posted.
	 */
	int curruntCount = 0;
	/**
	 * These flags keep the phone and email type headings in row 2 from being written more than
	 * once; the phone headings appear only once some contact has a phone number.
	 */
	private boolean is_first_time = true;
	private boolean is_email = true;
	public ZenveToTask( ContactBackup_Activity context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(String... strings) {
		// The output folder already ends in '/', so the file name is joined straight on.
		String FILE = AppSettings.getOutputFolder(context)+"contact_"+ Util.getTodayDate()+".xls";
		// null tells onPostExecute that the export failed.
		return allMobileContact(FILE) ? FILE : null;
	}

	@Override
	protected void onPreExecute() {
		context.onPreExecute();
	}

	@Override
	protected void onPostExecute(String file) {
		context.onPostExecute(file, context.getString(file != null ? R.string.succussfully : R.string.backup_failed));
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		context.onProgressUpdate(progress);
	}

	private boolean allMobileContact(String FILE) {

		curruntCount = 0;
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				null, null, null, null);
		try {
			
			final File f = new File(FILE);
			f.createNewFile();
			final WritableWorkbook workbook = Workbook.createWorkbook(
					f);
			WritableSheet sheet1 = workbook.createSheet("Contacts", 0);
			// jxl merges by column and row: the name header spans column 0 over rows 0 to 2, the
			// phone header columns 1 to 7 and the email header columns 8 to 10, each over rows 0
			// and 1, leaving row 2 for the type headings.
			sheet1.mergeCells(0, 0, 0, 2);
			sheet1.mergeCells(1, 0, 7, 1);
			sheet1.mergeCells(8, 0, 10, 1);
			sheet1.getSettings().setDefaultColumnWidth(28);
			sheet1.getSettings().setDefaultRowHeight(560);
			
			// A null cursor makes this throw, which is caught below and reported as a failed
			// export; with zero contacts a sheet without rows is still written and counted as
			// success.
			final int totalCount = cur.getCount();

			if (totalCount > 0) {

				WritableFont bold = new WritableFont( WritableFont.ARIAL, 10, WritableFont.BOLD);
				WritableCellFormat Headerformat = new WritableCellFormat(bold); 
				Headerformat.setAlignment(Alignment.CENTRE);
				Label FullName = new Label(0, 0, "Full Name",Headerformat);
				Label mobileNo = new Label(1, 0, "Phone Number",Headerformat);
				Label email = new Label(8, 0, "Email",Headerformat);
				sheet1.addCell(FullName);
				sheet1.addCell(mobileNo);
				sheet1.addCell(email);
				
				int count = 3;
				while (cur.moveToNext()) {
					curruntCount++;
					// Integer percent of contacts done: the 7th of 30 gives 700/30 = 23.
					final int percent = curruntCount*100/totalCount;
					// The count is copied because the field keeps changing before the posted
					// runnable runs; progress goes straight to the activity's three-value callback
					// rather than through publishProgress.
					final int done = curruntCount;
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							context.onProgressUpdate(totalCount, done, percent);
						}
					});
					String contactId = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts._ID));
					// All three writers get the same row index, so a contact's name, phones and
					// emails land on one row.
					getDisplayName(cur, contactId, sheet1, count);
					queryAllPhoneNumbersForContact(cr, contactId, sheet1, count);
					queryAllEmailAddressesForContact(cr, contactId, sheet1, count);
					count++;
				}
			}
			// The workbook is written only after every row is added; any exception before this
			// returns false and the path becomes null.
			workbook.write();
			workbook.close();
			return true;

		} catch (Exception e) {
			System.out.println("MainActivity.allMobileContact()");
			return false;
		} finally {
			try {
				// Closing sits in finally so the contacts cursor is released on success and on
				// failure alike.
				cur.close();
			} catch (Exception e) {
				System.out.println("MainActivity.allMobileContact()");
			}
		}
	}

	private void getDisplayName(Cursor cur, String id, WritableSheet sheet1, int count) {
		try{
		String name = cur
				.getString(cur
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		Label DisplayName = new Label(0, count, name);
		sheet1.addCell(DisplayName);
		}catch(Exception e){}
	}

	public void queryAllPhoneNumbersForContact(ContentResolver cr, String id, WritableSheet sheet1, int count) {
		Cursor cursorPhone = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id },
				null);

		int Column_number = cursorPhone
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		try {
			// Each phone row adds one cell for its type; a type that does not parse throws to the
			// catch below, which stops the remaining numbers of this contact.
			while (cursorPhone.moveToNext()) {
				String content = cursorPhone.getString(Column_number);
				String type = cursorPhone
						.getString(cursorPhone
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				// The phone type value selects the column; custom (0) and types above 7 go to "Other".
				int column = Integer.parseInt(type);
				Label mobile = new Label(column >= 1 && column <= 7 ? column : 7, count, content);
				sheet1.addCell(mobile);
				if(is_first_time ) {
					is_first_time = false;
					Label home = new Label(1, 2, "Home");
					Label mobile_l = new Label(2, 2, "Mobile");
					Label work = new Label(3, 2, "Work");
					Label fax_work = new Label(4, 2, "Fax Work");
					Label fax_home = new Label(5, 2, "Fax Home");
					Label Pager = new Label(6, 2, "Pager");
					Label other = new Label(7, 2, "Other");
					sheet1.addCell(home);
					sheet1.addCell(mobile_l);
					sheet1.addCell(work);
					sheet1.addCell(fax_work);
					sheet1.addCell(fax_home);
					sheet1.addCell(Pager);
					sheet1.addCell(other);
				}
			}
			cursorPhone.close();
		} catch (Exception e) {
			System.out.println("MainActivity.queryAllPhoneNumbersForContact()");
		}
		try {
			// Closing again outside the first try still releases the cursor when the loop threw.
			cursorPhone.close();
		} catch (Exception e) {
			System.out.println("MainActivity.queryAllPhoneNumbersForContact()");
		}
	}

	public void queryAllEmailAddressesForContact(ContentResolver cr,
			String id, WritableSheet sheet1, int count) {
		Cursor cursorEmail = cr.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID
						+ " = ?", new String[] { id }, null);
		
		
		int Column_email = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
		// The email type headings are written on the first contact, whether or not it has any
		// email.
		if(is_email) {
			is_email = false;
			try{
				// Email columns start after the phone columns, at type + 7
				Label home_l = new Label(8, 2, "Home");
				Label work_l = new Label(9, 2, "Work");
				Label other_l = new Label(10, 2, "Other");
				Label mobile_l = new Label(11, 2, "Mobile");
				sheet1.addCell(home_l);
				sheet1.addCell(work_l);
				sheet1.addCell(other_l);
				sheet1.addCell(mobile_l);
			}catch(Exception e){}
		}
		
		while (cursorEmail.moveToNext()) {
			String email = cursorEmail.getString(Column_email);
			String emailType = cursorEmail
					.getString(cursorEmail
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			int type = Integer.parseInt(emailType);
			// Type 1 goes to column 8 "Home", 2 to 9 "Work", 3 to 10 "Other" and 4 to 11 "Mobile";
			// custom (0) goes to "Other" too.
			Label email_lb = new Label((type >= 1 && type <= 4 ? type : 3)+7, count, email);
			try {
				sheet1.addCell(email_lb);
			} catch (Exception e) {
			}
		}
		
		cursorEmail.close();
		try {
			cursorEmail.close();
		} catch (Exception e) {
		}

	}
}
