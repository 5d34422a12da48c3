/*
 * Runs File.delete on an AsyncTask worker thread and passes the boolean result to the callback on
 * the main thread.
 */
package com.mivorio.dev889531.app1024753;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at params[0] in the background and reports the result on the main thread
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onDeleted(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback cb)
	{
		callback = cb;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		// Only params[0] is used; a missing file or a failed delete yields false.
		return new File(params[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onDeleted(result);
	}
}
