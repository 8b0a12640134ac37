package com.melrarel.contactbackup.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FileInputStream;

/**
 * Uploads one file into a Dropbox folder under its own name, replacing a file of that name. The
 * context is not needed by the upload itself.
 */
public class UploadFile extends AsyncTask<Void, Long, Boolean> {
	private final DropboxAPI<AndroidAuthSession> mApi;
	private final String path;
	private final File file;

	public UploadFile(Context context, DropboxAPI<AndroidAuthSession> api, String dropboxPath, File file) {
		this.mApi = api;
		this.path = dropboxPath.endsWith("/") ? dropboxPath : dropboxPath + "/";
		this.file = file;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			mApi.putFileOverwrite(path + file.getName(), fis, file.length(), null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}
	}
}
