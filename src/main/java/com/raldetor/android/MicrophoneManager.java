package com.raldetor.android;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

// Class used to record audio from the microphone
public class MicrophoneManager extends BaseManager
{
	// Media recorder
	private MediaRecorder mRecorder;
	
	// Current file name
	private String mFileName;
	
	// Constructor
	public MicrophoneManager()
	{
		mRecorder = null;
		mFileName = "";
	}

	
	// Start recording
	public void startRecording(String targetFileName)
	{
		// Record into the external sound directory
		mFileName = JavaSound.getExternalSoundDir() + targetFileName;
		
		// A new recorder is built per call. MediaRecorder requires source, then format, then
		// output file and encoder, then prepare, then start.
		mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // Call prepare
        try
        {
            // A failed prepare releases the recorder, and nothing is recorded.
            mRecorder.prepare();
        }
        catch (IOException e)
        {
            Log.e("MicrophoneManager", "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            return;
        }
        
        // Start recording
        mRecorder.start();
	}
	
	
	// Stop recording
	public void stopRecording()
	{
		// Stop recording if we're recording
		if (mRecorder != null)
		{
			// Attempt to try to stop here
			try
			{
				mRecorder.stop();
			}
			catch (Exception ex)
			{
				Log.e("MicrophoneManager", "stopRecording() failed:" + ex.getMessage());
				ex.printStackTrace();
			}
			finally
			{
				// stop throws when nothing was recorded; the recorder is freed all the same
				mRecorder.reset();   // You can reuse the object by going back to setAudioSource() step
		        mRecorder.release(); // Now the object cannot be reused
		        mRecorder = null;
			}
		}
	}
	
	
	// Is recording?
	public boolean isRecording()
	{
		// Recording state is simply whether a recorder object exists.
		return mRecorder != null;
	}


	// Reset all data by stopping any recording
	@Override
	public void resetManager()
	{
		stopRecording();
	}
}
