package com.melrarel.contactbackup.utils;

/**
 * Receives the start, progress and end of a backup or restore task.
 */
public interface ProgressListner {
	void onPreExecute();

	/**
	 * @param path    the file the task wrote or read
	 * @param message the text to show the user
	 */
	void onPostExecute(String path, String message);

	/**
	 * @param status total, done and percent, in that order
	 */
	void onProgressUpdate(Integer... status);
}
