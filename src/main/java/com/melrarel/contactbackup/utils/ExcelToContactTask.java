package com.melrarel.contactbackup.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.velvara.zenveto.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Reads an .xls backup as ZenveToTask writes it back into the address book: from row 3 on, column
 * 0 is the name, columns 1 to 7 phone numbers whose type is the column, and columns 8 to 11 emails
 * whose type is the column less 7. Each row becomes a new contact.
 */
public class ExcelToContactTask extends AsyncTask<String, Integer, String> {
	private final Context context;
	private final ProgressListner listner;

	public ExcelToContactTask(Context context, ProgressListner listner) {
		this.context = context;
		this.listner = listner;
	}

	@Override
	protected void onPreExecute() {
		listner.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		String path = params[0];
		try {
			Workbook workbook = Workbook.getWorkbook(new File(path));
			Sheet sheet = workbook.getSheet(0);
			int total = Math.max(0, sheet.getRows() - 3);
			for (int row = 3; row < sheet.getRows(); row++) {
				Hashtable<String, ArrayList<Contact>> detail = new Hashtable<>();
				detail.put(ContactUtil.NAME, readCells(sheet, row, 0, 0, 0));
				detail.put(ContactUtil.NUMBER, readCells(sheet, row, 1, 7, 0));
				detail.put(ContactUtil.EMAIL, readCells(sheet, row, 8, 11, 7));
				ContactUtil.insertContact(context, detail);
				int done = row - 2;
				publishProgress(total, done, done * 100 / total);
			}
			workbook.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * The non-empty cells of the row from column first to last, each typed by its column less
	 * typeOffset.
	 */
	private ArrayList<Contact> readCells(Sheet sheet, int row, int first, int last, int typeOffset) {
		ArrayList<Contact> values = new ArrayList<>();
		for (int column = first; column <= last && column < sheet.getColumns(); column++) {
			String content = sheet.getCell(column, row).getContents();
			if (content != null && content.trim().length() > 0)
				values.add(new Contact(content.trim(), column - typeOffset));
		}
		return values;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		listner.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String path) {
		listner.onPostExecute(path, context.getString(R.string.restore_success));
	}
}
