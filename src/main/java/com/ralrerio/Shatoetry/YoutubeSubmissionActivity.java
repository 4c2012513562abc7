/*
 * Shows a form for a video's title, description, tags and a private toggle, for a file whose path
 * comes in the launching intent's FilePath extra. Share returns RESULT_OK with the path and form
 * values under the public extra keys. Cancel notifies native code and returns RESULT_CANCELED. The
 * progress view is hidden when the form is created.
 */
package com.ralrerio.Shatoetry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.ToggleButton;

public class YoutubeSubmissionActivity extends Activity
{
	/**
	 * Replaced in onCreate by the intent extra, which is null if the caller did not supply one.
	 */
	private String mFilePath = "";
	private Button mBackButton = null;
	private Button mShareButton = null;
	private EditText mVideoTitleEdit = null;
	private EditText mVideoDescEdit = null;
	private EditText mVideoTagsEdit = null;
	private ToggleButton mPrivateButton = null;
	private ScrollView mProgressView = null;
	
	private static final String TAG = "YoutubeSubmissionActivity";
	/**
	 * Key names shared with the caller, which reads the result intent with them.
	 */
	public static final String FILE_PATH_EXTRA = "FilePath";
	public static final String VIDEO_TITLE_EXTRA = "VideoTitle";
	public static final String VIDEO_DESC_EXTRA = "VideoDesc";
	public static final String VIDEO_TAGS_EXTRA = "VideoTags";
	public static final String VIDEO_PRIVATE_EXTRA = "VideoPrivate";
	
	/***********************************************
	 * Base functions
	 ***********************************************/
	public YoutubeSubmissionActivity()
	{
	}
	
	public void onCancel()
	{
		Log.d(TAG, "On Cancel");
		// Native code is told of the cancel before the result is set and the activity finishes.
		onSharingCanceled();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onShare()
	{
		Log.d(TAG, "On Share");
		
		/********************************************
	     * Get the video details from the form
	     ********************************************/
		String videoTitle = mVideoTitleEdit.getText().toString();
		String videoDesc = mVideoDescEdit.getText().toString();
		String videoTags = mVideoTagsEdit.getText().toString();
		boolean videoPrivate = mPrivateButton.isChecked();
		Log.d(TAG, "Video title: " + videoTitle);
		Log.d(TAG, "Video desc: " + videoDesc);
		Log.d(TAG, "Video tags: " + videoTags);
		Log.d(TAG, "Video private: " + videoPrivate);
		
		Intent myIntent = new Intent();
        // The incoming path is echoed back unchanged so the caller knows which file the details
        // belong to.
        myIntent.putExtra(FILE_PATH_EXTRA, mFilePath);
        myIntent.putExtra(VIDEO_TITLE_EXTRA, videoTitle);
        myIntent.putExtra(VIDEO_DESC_EXTRA, videoDesc);
        myIntent.putExtra(VIDEO_TAGS_EXTRA, videoTags);
        myIntent.putExtra(VIDEO_PRIVATE_EXTRA, videoPrivate);
        setResult(RESULT_OK, myIntent);
        finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtubesubmission);
        
        mBackButton = (Button) findViewById(R.id.cancelButton);
		// Clicks can only arrive after onCreate returns, by which time the form fields below are
		// assigned.
		mBackButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onCancel();
				}
	    	}
		);
		
		mShareButton = (Button) findViewById(R.id.shareButton);
		mShareButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onShare();
				}
	    	}
		);
		
		mFilePath = getIntent().getStringExtra(FILE_PATH_EXTRA);
		Log.d(TAG, "onCreate, file path: " + mFilePath);
		
    	mVideoTitleEdit = (EditText) findViewById(R.id.youtubeTitle);
    	mVideoDescEdit = (EditText) findViewById(R.id.youtubeDesc);
    	mVideoTagsEdit = (EditText) findViewById(R.id.youtubeTags);
    	mPrivateButton = (ToggleButton) findViewById(R.id.youtubePrivate);
    	
    	mProgressView = (ScrollView) findViewById(R.id.youtubeProgressView);
    	// Nothing in this class makes the progress view visible again.
    	mProgressView.setVisibility(View.GONE);
    }

	/***********************************************
	 * Native functions
	 ***********************************************/
	public static native void onSharingComplete(String filePath);
	public static native void onSharingCanceled();
}
