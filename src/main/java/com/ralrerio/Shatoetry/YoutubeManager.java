/*
 * Uploads a video with its title, description, tags and privacy setting. uploadFile stores these,
 * then either asks the player to pick an account or goes straight to signIn. signIn asks
 * AccountManager for an upload token; if the player must approve access first, it launches that
 * screen instead. With a token, UploadTask sends a multipart POST and reports only a success.
 */
package com.ralrerio.Shatoetry;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads a video to the player's video channel: the player picks a Google account (result 8810),
 * grants upload access when asked (result 8889), then the file goes up with its details and the
 * native side hears of it through YoutubeSubmissionActivity.onSharingComplete.
 */
public class YoutubeManager
{
	/**
	 * Request codes for the account chooser and for the access screen, which arrive as 8810 and
	 * 8889.
	 */
	public static final int ACCOUNT_SELECT_RESULT = 8810;
	public static final int SIGN_IN_RESULT = 8889;

	private static final String ACCOUNT_TYPE = "com.google";
	private static final String UPLOAD_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube.upload";
	// Setting shatoetry.youtube.url points the upload elsewhere
	private static final String UPLOAD_URL = "https://www.googleapis.com/upload/youtube/v3/videos";

	private final Activity mActivity;
	/**
	 * Kept after the first choice, so later uploads skip the chooser.
	 */
	private String mAccountName = null;

	// The upload waiting for an account or access
	private String mFilePath;
	private String mTitle;
	private String mDescription;
	private String mTags;
	private boolean mPrivate;

	public YoutubeManager(Activity activity)
	{
		mActivity = activity;
	}

	public void uploadFile(String filePath, String title, String description, String tags, boolean isPrivate)
	{
		mFilePath = filePath;
		mTitle = title;
		mDescription = description;
		mTags = tags;
		mPrivate = isPrivate;

		if (mAccountName == null)
		{
			// The chooser lists only accounts of ACCOUNT_TYPE, and with false it is not forced to
			// appear.
			Intent chooseAccount = AccountManager.newChooseAccountIntent(null, null, new String[] { ACCOUNT_TYPE }, false, null, null, null, null);
			mActivity.startActivityForResult(chooseAccount, ACCOUNT_SELECT_RESULT);
		}
		else
		{
			signIn();
		}
	}

	public void accountSelectResult(int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			signIn();
		}
		else
		{
			Log.d("YoutubeManager", "No account chosen, upload dropped");
		}
	}

	// Gets an upload token for the chosen account; when the player must grant access first, that
	// screen comes back as result 8889 and this runs again
	public void signIn()
	{
		// Requires mAccountName to be set by a previous account choice.
		Account account = new Account(mAccountName, ACCOUNT_TYPE);
		// With notifyAuthFailure false, an account that still needs approval returns KEY_INTENT
		// instead of a token. A null handler makes the callback run on the main thread.
		AccountManager.get(mActivity).getAuthToken(account, UPLOAD_SCOPE, null, false, new AccountManagerCallback<Bundle>()
		{
			@Override
			public void run(AccountManagerFuture<Bundle> future)
			{
				try
				{
					// getResult throws if the request is canceled or fails. The catch logs this
					// and the upload is dropped.
					Bundle result = future.getResult();
					Intent grantAccess = result.getParcelable(AccountManager.KEY_INTENT);
					if (grantAccess != null)
					{
						mActivity.startActivityForResult(grantAccess, SIGN_IN_RESULT);
					}
					else
					{
						// The task copies the stored fields at this moment, so a later uploadFile
						// call does not change an upload already running.
						new UploadTask(mFilePath, mTitle, mDescription, mTags, mPrivate).execute(result.getString(AccountManager.KEY_AUTHTOKEN));
					}
				}
				catch (Exception e)
				{
					Log.e("YoutubeManager", "Sign in failed: " + e.getMessage());
				}
			}
		}, null);
	}

	// Multipart upload: the video's details as JSON, then the file
	private static class UploadTask extends AsyncTask<String, Void, Boolean>
	{
		private final String mFilePath;
		private final JSONObject mMetadata = new JSONObject();

		UploadTask(String filePath, String title, String description, String tags, boolean isPrivate)
		{
			mFilePath = filePath;
			try
			{
				JSONArray tagList = new JSONArray();
				// Tags are split on commas, trimmed, and empty ones dropped; for example, "rose, ,
				// poem" gives ["rose", "poem"].
				for (String tag : tags.split(","))
				{
					if (tag.trim().length() > 0)
						tagList.put(tag.trim());
				}
				mMetadata.put("snippet", new JSONObject().put("title", title).put("description", description).put("tags", tagList));
				// Any value other than true sends "public".
				mMetadata.put("status", new JSONObject().put("privacyStatus", isPrivate ? "private" : "public"));
			}
			catch (Exception e)
			{
				// If building the details fails, for example with null tags, the metadata stays
				// empty or partial and the upload is still sent.
				Log.e("YoutubeManager", "Bad video details: " + e.getMessage());
			}
		}

		@Override
		protected Boolean doInBackground(String... token)
		{
			try
			{
				// The boundary includes the current time so it is very unlikely to appear in the
				// body.
				String boundary = "ShatoetryUpload" + System.currentTimeMillis();
				HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("shatoetry.youtube.url", UPLOAD_URL)
						+ "?uploadType=multipart&part=snippet,status").openConnection();
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Authorization", "Bearer " + token[0]);
				conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);

				OutputStream out = conn.getOutputStream();
				// Body layout: the opening boundary, the JSON part, the next boundary, the video
				// part header, then the raw file bytes below, and finally the closing boundary
				// with trailing dashes.
				out.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + mMetadata
						+ "\r\n--" + boundary + "\r\nContent-Type: video/mp4\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(mFilePath);
				byte[] buffer = new byte[16384];
				int length;
				while ((length = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, length);
				}
				in.close();
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
				out.close();

				int response = conn.getResponseCode();
				Log.d("YoutubeManager", "Upload of " + mFilePath + " answered " + response);
				conn.disconnect();
				// Only a 200 response counts as success.
				return response == HttpURLConnection.HTTP_OK;
			}
			catch (Exception e)
			{
				Log.e("YoutubeManager", "Upload failed: " + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean uploaded)
		{
			// A failed upload is only logged; native code hears nothing.
			if (uploaded)
			{
				YoutubeSubmissionActivity.onSharingComplete(mFilePath);
			}
		}
	}
}
