/*
 * Manages the player's background picture. createNewUserPicture gives the camera a file and
 * remembers its path until it is cleared. handleUserImageSelection scales and crops any chosen
 * image to the target size and saves it as a PNG. The remaining methods read that PNG back to show
 * it, fade it, delete it, or pass its pixels to native code.
 */
package com.ralrerio.Shatoetry;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.raldetor.android.BaseActivity;
import com.raldetor.android.BaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The player's own background picture: a photo taken or picked is scaled and cropped to the
 * engine's target size, kept in the app's files and shown behind the GL view.
 */
public class UserImageManager
{
	private static final String PROCESSED_IMAGE_FILENAME = "userImage.png";

	/**
	 * Both sizes are 0 until setTargetImageDimensions runs. They must be positive before
	 * handleUserImageSelection, because Bitmap.createBitmap rejects a zero size.
	 */
	private static int sTargetWidth = 0;
	private static int sTargetHeight = 0;
	private static String sPendingUserPhotoPath = null;

	public static void setTargetImageDimensions(int width, int height)
	{
		sTargetWidth = width;
		sTargetHeight = height;
	}

	// Makes the file the camera writes the new photo to, and remembers it until the photo is handled
	public static File createNewUserPicture() throws IOException
	{
		File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		picturesDir.mkdirs();
		// createTempFile inserts a random part between the prefix and the suffix, so each photo
		// gets a new file.
		File photo = File.createTempFile("Shatoetry_", ".jpg", picturesDir);
		sPendingUserPhotoPath = photo.getAbsolutePath();
		return photo;
	}

	public static String getPendingUserPhotoPath()
	{
		return sPendingUserPhotoPath;
	}

	public static void clearPendingUserPhotoPath()
	{
		sPendingUserPhotoPath = null;
	}

	private static File getProcessedImageFile()
	{
		return new File(BaseActivity.getBaseInternalDir(), PROCESSED_IMAGE_FILENAME);
	}

	// Scales the image until it covers the target size, crops the middle and saves it
	public static void handleUserImageSelection(String imagePath)
	{
		// decodeFile returns null for a missing or unreadable file. In that case nothing is
		// written and any earlier processed image stays.
		Bitmap source = BitmapFactory.decodeFile(imagePath);
		if (source == null)
		{
			Log.e("UserImageManager", "Unable to read image: " + imagePath);
			return;
		}

		// Taking the larger ratio makes the image cover the target. For a 480 x 800 target and a
		// 1000 x 1000 source, scale = max(0.48, 0.8) = 0.8, which gives 800 x 800.
		float scale = Math.max((float) sTargetWidth / source.getWidth(), (float) sTargetHeight / source.getHeight());
		Bitmap processed = Bitmap.createBitmap(sTargetWidth, sTargetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(processed);
		// This centers the scaled image. In the example above it shifts by ((480 - 800) / 2, 0) =
		// (-160, 0), which trims 160 pixels from each side.
		canvas.translate((sTargetWidth - source.getWidth() * scale) / 2, (sTargetHeight - source.getHeight() * scale) / 2);
		canvas.scale(scale, scale);
		canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		try
		{
			FileOutputStream out = new FileOutputStream(getProcessedImageFile());
			// PNG is lossless, so the quality value is ignored. The earlier file is overwritten.
			processed.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (IOException e)
		{
			Log.e("UserImageManager", "Unable to save the processed image: " + e.getMessage());
		}
	}

	public static boolean doesProcessedUserImageExist()
	{
		return getProcessedImageFile().exists();
	}

	// The view behind the GL view, which is drawn on top with alpha
	private static ImageView getBackgroundView()
	{
		return (ImageView) BaseManager.theGlobalManagers.mainActivity.findViewById(R.id.userImageView);
	}

	public static void displayUserImageAsBG()
	{
		// If the file is missing or unreadable, the view is left unchanged.
		Bitmap image = BitmapFactory.decodeFile(getProcessedImageFile().getAbsolutePath());
		if (image != null)
		{
			ImageView view = getBackgroundView();
			view.setImageBitmap(image);
			view.setVisibility(View.VISIBLE);
		}
	}

	// newAlpha goes from 0 (transparent) to 1 (opaque)
	public static void setUserImageAlpha(float newAlpha)
	{
		// ImageView.setAlpha(int) takes 0 to 255, and the cast truncates; for example, 0.5 becomes
		// 127.
		getBackgroundView().setAlpha((int) (newAlpha * 255));
	}

	public static void deleteUserImage()
	{
		getProcessedImageFile().delete();
		ImageView view = getBackgroundView();
		view.setImageDrawable(null);
		view.setVisibility(View.GONE);
	}

	// Hands the processed image's ARGB pixels, row by row, to the native side
	public static void getUserImagePixels()
	{
		Bitmap image = BitmapFactory.decodeFile(getProcessedImageFile().getAbsolutePath());
		if (image != null)
		{
			// Pixels are stored row by row with a stride of one width, so pixel (x, y) is at y *
			// width + x. Only the array is passed on, not its size.
			int[] pixels = new int[image.getWidth() * image.getHeight()];
			image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			ShatoetryActivity.handleSelectedImageBufferInt(pixels);
		}
	}
}
