/*
 * Opens a share chooser from the main activity to send either a file from a path or a fixed video
 * from a content provider, with a subject and an HTML body. Both methods build the same
 * ACTION_SEND intent and start it under the email-video request code. Failures are only logged.
 */
package com.ralrerio.Shatoetry;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.raldetor.android.BaseManager;

import java.io.File;

public class EmailManager
{
	public void sendFile(String filepath, String subject, String body)
	{
		Log.i("EmailManager", "Sending file: " + filepath + " with subject: \"" + subject + "\" and body: \"" + body + "\"");
		Intent emailIntent;
		try
		{
			File file = new File(filepath);
			Uri uri = Uri.fromFile(file);

			emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			// A single empty address, so no recipient is filled in for the user.
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			// The body is parsed as HTML, so markup becomes styled text and any literal '<' must
			// be escaped.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.setType("text/html");

			// The result comes back to the main activity under EMAIL_VIDEO_ACTIVITY_RESULT, the
			// same code sendVideo uses, so the two sends can't be told apart there.
			BaseManager.theGlobalManagers.mainActivity.startActivityForResult(emailIntent, ShatoetryActivity.EMAIL_VIDEO_ACTIVITY_RESULT);
		} catch (Exception e)
		{
			Log.d("EmailManager", "sendFile failed to start share intent!");
		}
	}

	public void sendVideo(String subject, String body)
	{
		Log.i("EmailManager", "Sending video from data dir with subject: \"" + subject + "\" and body: \"" + body + "\"");
		Intent emailIntent;
		try
		{
			// Fixed Uri; the provider registered for this authority must serve the video file.
			Uri uri = Uri.parse("content://com.ralrerio.Shatoetryprov/Shatoetry.mp4");

			emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			BaseManager.theGlobalManagers.mainActivity.startActivityForResult(emailIntent, ShatoetryActivity.EMAIL_VIDEO_ACTIVITY_RESULT);
		} catch (Exception e)
		{
			Log.d("EmailManager", "sendVideo failed to start share intent!");
		}
	}
}
