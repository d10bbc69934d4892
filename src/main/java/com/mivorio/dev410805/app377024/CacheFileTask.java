package com.mivorio.dev410805.app377024;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file away from the main thread, then runs its completion on the main thread.
 */
final class CacheFileTask extends AsyncTask<String, Void, Boolean> {

	final Runnable completion;

	CacheFileTask(Runnable completion) {
		this.completion = completion;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		completion.run();
	}
}
