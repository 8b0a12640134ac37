/*
 * Plain mutable holder with no checks: every field starts null or 0 until its setter runs, and
 * each getter returns exactly what was last set.
 */
package com.melrarel.contactbackup.utils;

/**
 * One backup file of the output folder, as the backup list shows it.
 */
public class BackupFile {
	private String fileName;
	private String filePath;
	/**
	 * Size and date are kept as ready-made text, so nothing here formats, parses or compares them.
	 */
	private String size;
	private String date;
	private int image;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getImage() {
		return image;
	}

	public void setImage(int image) {
		this.image = image;
	}
}
