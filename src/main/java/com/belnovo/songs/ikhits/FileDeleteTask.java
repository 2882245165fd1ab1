package com.belnovo.songs.ikhits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells its callback on the main
 * thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onDeleted(boolean succeeded);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	//--------------------------------------------------------------------------------

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	//--------------------------------------------------------------------------------

	@Override
	protected void onPostExecute(Boolean succeeded) {
		if(callback != null) {
			callback.onDeleted(succeeded);
		}
	}

}
