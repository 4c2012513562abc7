/*
 * Exercises the user photo and media calls. A photo can be picked from the media store or taken
 * with the camera, and is scaled to the size the engine asked for. It is shown behind the game,
 * its pixels are passed to the engine, and its alpha can be changed or the image deleted. Video
 * and ringtone creation on worker threads and copying sounds to the card are covered too. Photos
 * are real PNG files written with ImageIO, so the decoding path reads actual images.
 */
package com.ralrerio.Shatoetry;

import static com.ralrerio.Shatoetry.host.Host.engineLog;
import static com.ralrerio.Shatoetry.host.Host.idle;
import static com.ralrerio.Shatoetry.host.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.raldetor.android.JavaSound;
import com.ralrerio.Shatoetry.host.Host;
import com.ralrerio.Shatoetry.host.ShatoetryTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

@RunWith(ShatoetryTestRunner.class)
public class UserImageTest
{
	private static File writePhoto(File file, int width, int height) throws Exception
	{
		// The parent is created because neither DCIM nor the pending camera path is made by anyone
		// else in these tests.
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void pickedImageIsProcessedShownAndHandedToTheEngine() throws Exception
	{
		ShatoetryActivity main = Host.launch();
		File photo = writePhoto(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.png"), 60, 30);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		// The row's DATA column holds the file path. The Uri it returns is what the picker hands
		// back to the game.
		Uri picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		// The photo is 60 by 30 and the requested size is 20 by 40, yet the shown bitmap must be
		// exactly 20 by 40.
		ShatoetryActivity.useExistingPhoto(20, 40);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		assertEquals(1, ShatoetryActivity.doesProcessedUserImageExist());
		ImageView background = (ImageView) main.findViewById(R.id.userImageView);
		assertEquals(View.VISIBLE, background.getVisibility());
		Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
		assertEquals(20, shown.getWidth());
		assertEquals(40, shown.getHeight());
		assertTrue(engineLog().contains("setNormalBGVisible(0)"));
		ShatoetryActivity.getUserImagePixels();
		// 20 by 40 gives the 800 pixels the engine must receive.
		assertTrue(engineLog().toString().contains("handleSelectedImageBufferInt(800 pixels"));
		ShatoetryActivity.setUserImageAlpha(0.5f);
		idle();
		// 0.5 times 255 is 127.5. The expected 127 shows the fraction is dropped, not rounded.
		assertEquals(127, background.getImageAlpha());

		ShatoetryActivity.deleteUserImage();
		idle();
		// After deletion nothing is left: no processed image, the view gone and its drawable
		// cleared.
		assertEquals(0, ShatoetryActivity.doesProcessedUserImageExist());
		assertEquals(View.GONE, background.getVisibility());
		assertNull(background.getDrawable());
	}

	@Test
	public void canceledPickShowsTheNormalBackground() throws Exception
	{
		ShatoetryActivity main = Host.launch();

		ShatoetryActivity.useExistingPhoto(20, 40);
		// A canceled pick comes back with no intent. The engine is told to show the normal
		// background, and no image is kept.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		assertTrue(engineLog().contains("setNormalBGVisible(1)"));
		assertEquals(0, ShatoetryActivity.doesProcessedUserImageExist());
	}

	@Test
	public void imageFromAProviderWithNoRowsIsDropped() throws Exception
	{
		ShatoetryActivity main = Host.launch();
		Uri picked = Uri.parse("content://com.example.gallery/images/7");
		// A one-slot array lets the anonymous cursor record that it was closed.
		boolean[] closed = { false };
		// A cursor with no rows and no columns means the picked Uri resolves to nothing. The game
		// must still close the cursor and must not finish the activity.
		shadowOf(main.getContentResolver()).setCursor(picked, new BaseCursor()
		{
			@Override
			public boolean moveToFirst() { return false; }
			@Override
			public int getColumnIndex(String columnName) { return -1; }
			@Override
			public void close() { closed[0] = true; }
		});

		ShatoetryActivity.useExistingPhoto(20, 40);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));

		assertTrue(closed[0]);
		assertFalse(main.isFinishing());
	}

	@Test
	public void newPhotoIsProcessedFromTheCameraFileAndThePendingPathCleared() throws Exception
	{
		ShatoetryActivity main = Host.launch();

		ShatoetryActivity.takeNewPhoto(30, 30);
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// No camera runs, so the test writes the photo itself at the pending path before returning
		// RESULT_OK.
		assertTrue(capture.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
		writePhoto(new File(UserImageManager.getPendingUserPhotoPath()), 90, 40);
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);

		assertEquals(1, ShatoetryActivity.doesProcessedUserImageExist());
		// After processing, the pending path is cleared and a media scan broadcast is the first
		// broadcast sent.
		assertNull(UserImageManager.getPendingUserPhotoPath());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(main).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void videoIsMadeOffTheUiThreadAndTheEngineHearsWhenItEnds() throws Exception
	{
		Host.launch();

		ShatoetryActivity.StartCreatingVideo();
		// Checking straight after the call shows the engine has not yet heard, so the video is
		// made off the calling thread.
		assertFalse(engineLog().toString().contains("onVideoCreated"));
		waitFor(() -> engineLog().toString().contains("onVideoCreated"));

		// createVideo must reach the log before onVideoCreated(false).
		assertTrue(engineLog().indexOf("createVideo()") < engineLog().indexOf("onVideoCreated(false)"));
		ShatoetryActivity.StartCreatingRingtone();
		waitFor(() -> engineLog().contains("onRingtoneCreated(false)"));
		assertTrue(engineLog().contains("createRingtone()"));
	}

	@Test
	public void soundsGoToAndFromTheCardAndARingtoneBecomesTheDefault() throws Exception
	{
		ShatoetryActivity main = Host.launch();
		Files.write(new File(main.getFilesDir(), "shatism.mp3").toPath(), "sound".getBytes());
		// The sound dir is joined to the name with no separator added, so it must end in one.
		File onCard = new File(JavaSound.getExternalSoundDir() + "shatism.mp3");

		ShatoetryActivity.CopySoundToCard("shatism.mp3");
		assertEquals("sound", new String(Files.readAllBytes(onCard.toPath())));
		ShatoetryActivity.RemoveSoundFromCard("shatism.mp3");
		assertFalse(onCard.exists());

		ShatoetryActivity.initVideoManager();
		// The helper receives the files dir and a folder named after the package on external
		// storage.
		assertTrue(engineLog().contains("initVideoManagerHelper(" + main.getFilesDir() + ", "
				+ Environment.getExternalStorageDirectory() + "/com.ralrerio.Shatoetry)"));
		ShatoetryActivity.registerAndUseRingtone(onCard.getPath());
		// The ringtone call must add a media row for the card file flagged as a ringtone and make
		// it the default. Reading the default back checks both parts.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
		Cursor row = main.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE }, null, null, null);
		row.moveToFirst();
		assertEquals(onCard.getPath(), row.getString(0));
		assertEquals("true", row.getString(1));
	}
}
