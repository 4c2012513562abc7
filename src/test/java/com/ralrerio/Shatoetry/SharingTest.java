/*
 * Drives the sharing calls that ShatoetryActivity exposes as statics: the YouTube submission form
 * and upload, email attachments, posting a link to the feed, and opening a URL. Each test launches
 * the game through Host and makes a static call. It then takes the activity-for-result the game
 * started and hands a result back with receiveResult, as Android would. Finally it checks the
 * engine log or what the local server recorded. The upload and feed servers are reached through
 * system properties set before launch.
 */
package com.ralrerio.Shatoetry;

import static com.ralrerio.Shatoetry.host.Host.engineLog;
import static com.ralrerio.Shatoetry.host.Host.idle;
import static com.ralrerio.Shatoetry.host.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.ralrerio.Shatoetry.host.Host;
import com.ralrerio.Shatoetry.host.ShatoetryTestRunner;
import com.ralrerio.Shatoetry.host.SocialFeedServer;
import com.ralrerio.Shatoetry.host.VideoUploadServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

@RunWith(ShatoetryTestRunner.class)
public class SharingTest
{
	/**
	 * The test stores the account's token under exactly this scope. AccountManager keys tokens by
	 * account and scope, so a request for any other scope would not find it.
	 */
	private static final String UPLOAD_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube.upload";

	// Fills in and sends the submission form; the game gets its result back
	private static YoutubeSubmissionActivity submit(ShatoetryActivity main, String filePath, boolean share)
	{
		// The call is static and acts on the running activity. The form is then built from the
		// very intent the game sent, so the file path and other extras reach it unchanged.
		ShatoetryActivity.startYoutubeSubmission(filePath);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ShatoetryActivity.YOUTUBE_SUBMISSION_RESULT, request.requestCode);
		YoutubeSubmissionActivity form = Robolectric.buildActivity(YoutubeSubmissionActivity.class, request.intent).setup().get();
		((EditText) form.findViewById(R.id.youtubeTitle)).setText("My poem");
		((EditText) form.findViewById(R.id.youtubeDesc)).setText("Words on the moon");
		((EditText) form.findViewById(R.id.youtubeTags)).setText("love, moon");
		// One click turns private on, as the VIDEO_PRIVATE_EXTRA and privacyStatus checks in the
		// upload test show.
		form.findViewById(R.id.youtubePrivate).performClick();
		// The form must finish itself. Its result code and intent go back under the original
		// request, and that return is what moves the game on: to the account chooser on share, to
		// onSharingCanceled on cancel.
		form.findViewById(share ? R.id.shareButton : R.id.cancelButton).performClick();
		assertTrue(form.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		return form;
	}

	@Test
	public void sharedVideoIsUploadedWithItsDetailsAfterAccountAndAccessThenTheEngineHears() throws Exception
	{
		// The server starts before launch so the property is in place when the game runs.
		VideoUploadServer videos = new VideoUploadServer();
		System.setProperty("shatoetry.youtube.url", videos.url());
		ShatoetryActivity main = Host.launch();
		File video = new File(main.getFilesDir(), "Shatoetry.mp4");
		// The bytes include a zero, 0xff, CRLF and dashes, which text decoding or line handling
		// could change. The byte-for-byte comparison against the upload shows the video went as
		// raw bytes.
		Files.write(video.toPath(), new byte[] { 0, 1, 2, (byte) 0xff, '\r', '\n', '-', '-' });
		AccountManager accounts = AccountManager.get(main);
		Account account = new Account("poet@example.com", "com.google");
		// One Google account with its authenticator, so the chooser has an account to return.
		shadowOf(accounts).addAccount(account);
		shadowOf(accounts).addAuthenticator("com.google");

		YoutubeSubmissionActivity form = submit(main, video.getPath(), true);
		Intent result = shadowOf(form).getResultIntent();
		assertEquals(video.getPath(), result.getStringExtra(YoutubeSubmissionActivity.FILE_PATH_EXTRA));
		assertTrue(result.getBooleanExtra(YoutubeSubmissionActivity.VIDEO_PRIVATE_EXTRA, false));

		// The order is fixed: the account chooser first, then the access request under
		// SIGN_IN_RESULT. Nothing is uploaded until access has been granted.
		ShadowActivity.IntentForResult chooseAccount = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(YoutubeManager.ACCOUNT_SELECT_RESULT, chooseAccount.requestCode);
		shadowOf(main).receiveResult(chooseAccount.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
		idle();
		ShadowActivity.IntentForResult grantAccess = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(YoutubeManager.SIGN_IN_RESULT, grantAccess.requestCode);
		assertTrue(videos.uploads.isEmpty());
		// The token goes in before RESULT_OK returns, so the game's next token request for the
		// upload scope succeeds.
		accounts.setAuthToken(account, UPLOAD_SCOPE, "upload-token");
		shadowOf(main).receiveResult(grantAccess.intent, Activity.RESULT_OK, null);
		// The upload finishes off the UI thread. waitFor keeps idling, up to 500 rounds, until the
		// engine hears of it.
		waitFor(() -> engineLog().contains("onSharingComplete(" + video.getPath() + ")"));

		VideoUploadServer.Upload upload = videos.uploads.get(0);
		assertArrayEquals(Files.readAllBytes(video.toPath()), upload.video);
		assertTrue(upload.details, upload.details.contains("\"title\":\"My poem\""));
		assertTrue(upload.details, upload.details.contains("\"description\":\"Words on the moon\""));
		// The tags typed as "love, moon" must arrive split at the comma, trimmed, as a JSON array
		// of two strings.
		assertTrue(upload.details, upload.details.contains("\"tags\":[\"love\",\"moon\"]"));
		assertTrue(upload.details, upload.details.contains("\"privacyStatus\":\"private\""));
		videos.stop();
	}

	@Test
	public void canceledSubmissionTellsTheEngineAndUploadsNothing() throws Exception
	{
		ShatoetryActivity main = Host.launch();

		// The path need not exist, because a canceled form never reads it.
		submit(main, "/sdcard/Shatoetry.mp4", false);

		assertTrue(engineLog().contains("onSharingCanceled()"));
		// After cancel, no further activity is started, so no account is asked for.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void emailAttachesTheVideoThroughTheProviderAndOtherFilesAsFiles() throws Exception
	{
		ShatoetryActivity main = Host.launch();
		Files.write(new File(main.getFilesDir(), "Shatoetry.mp4").toPath(), "moving poem".getBytes());

		// A bare file name means a file in the app's files dir and is offered through the content
		// provider under EMAIL_VIDEO_ACTIVITY_RESULT. An absolute path is attached as a plain file
		// Uri.
		ShatoetryActivity.SendFileViaEmail("Shatoetry.mp4", "My poem", "<b>Look</b>");
		ShadowActivity.IntentForResult video = shadowOf(main).getNextStartedActivityForResult();
		ShatoetryActivity.SendFileViaEmail("/sdcard/poem.m4a", "My poem", "Listen");
		ShadowActivity.IntentForResult sound = shadowOf(main).getNextStartedActivityForResult();

		assertEquals(ShatoetryActivity.EMAIL_VIDEO_ACTIVITY_RESULT, video.requestCode);
		Uri videoUri = video.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The authority is the package name followed by prov, and the path is just the file name.
		assertEquals("content://com.ralrerio.Shatoetryprov/Shatoetry.mp4", videoUri.toString());
		assertEquals("moving poem", new String(main.getContentResolver().openInputStream(videoUri).readAllBytes()));
		assertEquals(Uri.fromFile(new File("/sdcard/poem.m4a")), sound.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		// Opening the provider Uri for writing must throw FileNotFoundException. If it opens, the
		// AssertionError fails the test.
		try
		{
			main.getContentResolver().openOutputStream(videoUri);
			throw new AssertionError("the provider is read-only");
		}
		catch (FileNotFoundException expected)
		{
		}
	}

	@Test
	public void postedLinkReachesTheFeedAfterSignIn() throws Exception
	{
		SocialFeedServer feed = new SocialFeedServer();
		System.setProperty("shatoetry.feed.url", feed.url());
		ShatoetryActivity main = Host.launch();

		ShatoetryActivity.PostURLToFacebook("https://shatoetry.example/poem/7", "My new poem");
		ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FacebookFragment.SIGN_IN_ACTION, signIn.intent.getAction());
		assertTrue(feed.posts.isEmpty());
		shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra(FacebookFragment.ACCESS_TOKEN_EXTRA, feed.signIn("poet")));
		waitFor(() -> !feed.posts.isEmpty());

		assertEquals(List.of("poet: https://shatoetry.example/poem/7 | My new poem"), feed.posts);
		feed.stop();
	}

	@Test
	public void openedUrlReturnsToTheEngine() throws Exception
	{
		ShatoetryActivity main = Host.launch();

		// openURL returns 1 once the view intent has started. The engine hears
		// handleURLIntentComplete only when a result comes back, even a canceled one.
		assertEquals(1, ShatoetryActivity.openURL("https://shatoetry.example/help"));
		ShadowActivity.IntentForResult view = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
		assertEquals("https://shatoetry.example/help", view.intent.getDataString());
		assertFalse(engineLog().contains("handleURLIntentComplete()"));
		shadowOf(main).receiveResult(view.intent, Activity.RESULT_CANCELED, null);

		assertTrue(engineLog().contains("handleURLIntentComplete()"));
	}
}
