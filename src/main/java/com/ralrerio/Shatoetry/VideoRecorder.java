/*
 * Starts native video and ringtone encoding on an AsyncTask and reports the result back to native
 * code on the UI thread. It also copies recorded sounds to the external sound folder and removes
 * them from it.
 */
package com.ralrerio.Shatoetry;

import android.os.AsyncTask;

import com.raldetor.android.BaseActivity;
import com.raldetor.android.BaseManager;
import com.raldetor.android.JavaSound;

import java.io.File;

/**
 * Runs the native side's video and ringtone encoding off the UI thread, and moves recorded sounds
 * between the app's files and the external sound folder.
 */
public class VideoRecorder
{
	public void createVideoAsync()
	{
		// Each call makes a new task, because an AsyncTask can only be executed once.
		new CreateTask(false).execute();
	}

	public void createRingtoneAsync()
	{
		new CreateTask(true).execute();
	}

	public void copySoundToCard(String filename)
	{
		// The internal path is joined with a separator, but filename is appended to
		// getExternalSoundDir() as it is, with no separator added.
		BaseActivity.copyFileHelper(BaseActivity.getBaseInternalDir() + File.separatorChar + filename, JavaSound.getExternalSoundDir() + filename);
	}

	public void removeSoundFromCard(String filename)
	{
		BaseManager.theGlobalManagers.mainActivity.removeFileFromCard(JavaSound.getExternalSoundDir() + filename);
	}

	// Encodes on a worker thread, then tells the native side on the UI thread whether it worked
	private static class CreateTask extends AsyncTask<Void, Void, Boolean>
	{
		private final boolean mRingtone;

		CreateTask(boolean ringtone)
		{
			mRingtone = ringtone;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// This runs on the worker thread, so the native encoding blocks this thread and not
			// the UI.
			return mRingtone ? createRingtone() : createVideo();
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// onPostExecute runs on the UI thread. success comes from a native boolean, so it is
			// never null when unboxed.
			if (mRingtone)
				onRingtoneCreated(success);
			else
				onVideoCreated(success);
		}
	}

	private static native boolean createVideo();
	private static native boolean createRingtone();
	private static native void onVideoCreated(boolean success);
	private static native void onRingtoneCreated(boolean success);
}
