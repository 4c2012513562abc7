/*
 * Posts a link and a message to the player's feed over HTTPS. publishURLToFeed stores the post,
 * then either starts the sign-in screen or posts at once. When sign-in succeeds, onActivityResult
 * keeps the returned token and sends the stored post. publishPending builds a form-encoded body
 * and posts it on an AsyncTask.
 */
package com.ralrerio.Shatoetry;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts links to the player's social feed, signing the player in first when needed. The sign-in
 * screen's result comes back through ShatoetryActivity.onActivityResult, which forwards it here.
 */
public class FacebookFragment extends Fragment
{
	/**
	 * Request code for the sign-in screen; onActivityResult ignores any other code.
	 */
	public static final int SIGN_IN_RESULT = 6767;
	public static final String SIGN_IN_ACTION = "com.ralrerio.Shatoetry.action.SOCIAL_SIGN_IN";
	public static final String ACCESS_TOKEN_EXTRA = "access_token";

	// Setting shatoetry.feed.url points the feed elsewhere
	private static final String FEED_URL = "https://graph.facebook.com/";

	/**
	 * Kept for the fragment's lifetime, so later posts skip sign-in.
	 */
	private String mAccessToken = null;

	// The post waiting for sign-in
	private String mPendingUrl = null;
	private String mPendingMessage = null;

	/**
	 * Only one post can wait: a second call before sign-in returns replaces the first.
	 */
	public void publishURLToFeed(String url, String message)
	{
		mPendingUrl = url;
		mPendingMessage = message;

		if (mAccessToken == null)
		{
			getActivity().startActivityForResult(new Intent(SIGN_IN_ACTION), SIGN_IN_RESULT);
		}
		else
		{
			publishPending();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SIGN_IN_RESULT)
		{
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				// This is null if the result has no such extra.
				mAccessToken = data.getStringExtra(ACCESS_TOKEN_EXTRA);
				publishPending();
			}
			else
			{
				Log.d("FacebookFragment", "Sign in canceled, post dropped");
			}
		}
	}

	private void publishPending()
	{
		try
		{
			// A null token, link or message makes encode throw. The outer catch logs it, and the
			// pending fields are left as they were.
			final String body = "access_token=" + URLEncoder.encode(mAccessToken, "UTF-8")
					+ "&link=" + URLEncoder.encode(mPendingUrl, "UTF-8")
					+ "&message=" + URLEncoder.encode(mPendingMessage, "UTF-8");
			// The pending fields are cleared before the network work starts, so a later sign-in
			// result cannot send this post again.
			mPendingUrl = null;
			mPendingMessage = null;

			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					try
					{
						// The base address is read at each post and "me/feed" is appended
						// directly, so an override needs a trailing slash.
						HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("shatoetry.feed.url", FEED_URL) + "me/feed").openConnection();
						conn.setDoOutput(true);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
						// The response code is only logged; the caller never learns the result.
						Log.d("FacebookFragment", "Feed post answered " + conn.getResponseCode());
						conn.disconnect();
					}
					catch (Exception e)
					{
						Log.e("FacebookFragment", "Feed post failed: " + e.getMessage());
					}
					return null;
				}
			}.execute();
		}
		catch (Exception e)
		{
			Log.e("FacebookFragment", "Feed post failed: " + e.getMessage());
		}
	}
}
