/*
 * Robolectric tests that launch the game through Host and check what reaches native code, using
 * the entries in engineLog(). They cover start-up, touch, keys and pause, shaking, sound, the
 * microphone, the keyboard, dialogs, files, platform calls, and the renderer's frame capture.
 * Shadow media players, sensors, dialogs and toasts are inspected alongside that log.
 */
package com.raldetor.android;

import static com.ralrerio.Shatoetry.host.Host.engineLog;
import static com.ralrerio.Shatoetry.host.Host.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.ralrerio.Shatoetry.ShatoetryActivity;
import com.ralrerio.Shatoetry.host.Host;
import com.ralrerio.Shatoetry.host.ShatoetryTestRunner;
import com.ralrerio.Shatoetry.host.StandInBillingService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(ShatoetryTestRunner.class)
public class EngineGlueTest
{
	/**
	 * JUnit creates a new test instance for each test, so each test starts with an empty list.
	 */
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

	@Before
	public void keepThePlayers()
	{
		// Records the shadow of every MediaPlayer created, so a test can find the one that loaded
		// a given file.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
	}

	private static String packageDir()
	{
		// The same folder is expected as the first NitroInit argument and as the target of the
		// card copies.
		return Environment.getExternalStorageDirectory() + "/com.ralrerio.Shatoetry/";
	}

	@Test
	public void startRunsStartupThenTheEngineOnTheMainScreen() throws Exception
	{
		ShatoetryActivity main = Host.launch();

		assertTrue(engineLog().containsAll(Arrays.asList(
				"NitroInit(" + packageDir() + ", com/ralrerio/Shatoetry/ShatoetryActivity)", "NitroMain()")));
		assertTrue(main.findViewById(R.id.GLSurfaceView1) instanceof DSLibGLSurfaceView);
		assertTrue(new File(packageDir() + "sound/m4a").isDirectory());
		for (String data : new String[] { "fs.arc", "common.arc", "game.rdt" })
			assertTrue(data, new File(packageDir() + data).isFile());
		assertNotNull(BaseManager.theGlobalManagers.keyboardManager);
		assertNotNull(BaseManager.theGlobalManagers.securityManager);
	}

	@Test
	public void startupScreenStaysWithoutMountedStorage() throws Exception
	{
		// With these launch arguments, the startup screen is expected to stay, ignore back, and
		// never let NitroMain run.
		ShatoetryActivity main = Host.launch(new StandInBillingService(), false);

		assertFalse(Host.startup.isFinishing());
		Host.startup.onBackPressed();
		assertFalse(Host.startup.isFinishing());
		assertFalse(engineLog().toString().contains("NitroMain"));

		// Should the startup screen end without success, the game closes
		Host.startup.finish();
		Host.controller.restart();
		shadowOf(main).receiveResult(Host.startup.getIntent(), Activity.RESULT_CANCELED, null);
		Host.controller.resume();
		assertTrue(main.isFinishing());
		Host.controller.pause().stop().destroy();
	}

	// fingers on the screen, 10 apart; the action's pointer index is shifted in as Android does
	private static MotionEvent fingers(int action, int index, int count)
	{
		// Builds an event with count pointers whose ids are 0 to count - 1, at x = 10 * id and y =
		// 0.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = 10 * i;
		}
		// For example, ACTION_POINTER_DOWN with index 1 becomes 5 | (1 << 8) = 0x105.
		return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngine() throws Exception
	{
		ShatoetryActivity main = Host.launch();
		DSLibGLSurfaceView view = (DSLibGLSurfaceView) main.findViewById(R.id.GLSurfaceView1);
		int before = engineLog().size();

		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 12, 22, 0));

		// One down and one up each give exactly one begin, data and end triple, in this order.
		assertEquals(Arrays.asList("nativeBeginTouchEvent()", "nativeAddTouchData(10, 20, 0, 0)", "nativeEndTouchEvent()",
				"nativeBeginTouchEvent()", "nativeAddTouchData(12, 22, 3, 1)", "nativeEndTouchEvent()"),
				engineLog().subList(before, before + 6));

		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 0, 1));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, 1, 2));
		view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 0, 2));
		// A move with two fingers down sends one data entry per finger, at x 0 and 10, then an
		// end.
		assertEquals(Arrays.asList("nativeAddTouchData(0, 0, 1, 0)", "nativeAddTouchData(10, 0, 1, 0)", "nativeEndTouchEvent()"),
				engineLog().subList(engineLog().size() - 3, engineLog().size()));
		for (int count = 3; count <= 10; count++)
			view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, count - 1, count));
		// With ten fingers down, the last data entry before the end is expected at x 70, which is
		// the finger with index 7.
		assertEquals("nativeAddTouchData(70, 0, 0, 0)", engineLog().get(engineLog().size() - 2));
	}

	@Test
	public void keysAndPauseResumeReachTheEngineAndRestoreTheSound() throws Exception
	{
		ShatoetryActivity main = Host.launch();
		BaseActivity.AddExternalSoundEntries(new ArrayList<>(List.of("beep.m4a")), new ArrayList<>(List.of(42)));
		int stopped = BaseActivity.PlaySound(42, 1f, 1, false);
		int channel = BaseActivity.PlaySound(42, 1f, 1, true);
		int named = BaseActivity.PlayAPKSound("beep.m4a", 1f, true);
		idle();
		BaseActivity.StopSound(stopped);
		// channel must still be playing after the other channel, stopped, was stopped.
		assertEquals(1, BaseActivity.IsSoundPlaying(channel));

		main.onBackPressed();
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		main.onSearchRequested();
		Host.controller.pause();
		// Pausing the activity silences the channel; after resume, both it and named are expected
		// to play again.
		assertEquals(0, BaseActivity.IsSoundPlaying(channel));
		Host.controller.resume();
		idle();

		assertTrue(engineLog().containsAll(Arrays.asList("handleBackButton()", "handleMenuButton()", "handleSearchButton()",
				"nativePause()", "nativeResume()", "setResumeSFX(" + channel + ", 42)")));
		assertFalse(main.isFinishing());
		assertEquals(1, BaseActivity.IsSoundPlaying(channel));
		assertEquals(1, BaseActivity.IsSoundPlaying(named));
	}

	@Test
	public void shakeReachesTheEngineOnlyWhileResumed() throws Exception
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		Host.launch();

		// (0, 0, 9.8) is about 1 g, below 2.5. (30, 0, 9.8) is about 3.22 g, so exactly one shake
		// is logged.
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		assertFalse(engineLog().contains("handleShake()"));
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 0, 9.8f }).build());
		assertEquals(1, engineLog().stream().filter("handleShake()"::equals).count());

		Host.controller.pause();
		// After pause, no sensor listener may remain registered.
		assertTrue(shadowSensors.getListeners().isEmpty());
	}

	@Test
	public void soundsPlayFromTheApkElseFromTheExternalSoundDir() throws Exception
	{
		Host.launch();
		BaseActivity.AddSoundEntries(new ArrayList<>(List.of("ui_clearwords.wav", "word_pause_1.m4a")), new ArrayList<>(List.of(3, 4)));

		int apkChannel = BaseActivity.PlaySound(3, 0.5f, 1, false);
		// Sound id 4's file is not played from the APK, so PlaySound returns -1.
		assertEquals(-1, BaseActivity.PlaySound(4, 0.5f, 1, false));
		int externalChannel = BaseActivity.PlayAPKSound("beep.m4a", 0.5f, false);
		idle();

		assertEquals(1, BaseActivity.IsSoundPlaying(apkChannel));
		assertEquals(0.5f, BaseActivity.GetSoundVolume(apkChannel), 0f);
		assertTrue(apkChannel != externalChannel);
		// beep.m4a is expected to load from the external sound folder.
		assertTrue(mPlayers.stream().anyMatch(player ->
				DataSource.toDataSource(JavaSound.getExternalSoundDir() + "beep.m4a").equals(player.getDataSource())));
		BaseActivity.PauseAllSounds();
		assertEquals(0, BaseActivity.IsAnySoundPlaying());
		BaseActivity.ResumeAllSounds();
		assertEquals(1, BaseActivity.IsSoundPlaying(externalChannel));
		assertEquals(7, BaseActivity.PlayAPKMusic("ui_clearwords.wav", 1f, true));
	}

	@Test
	public void microphoneRecordsUntilStopped() throws Exception
	{
		Host.launch();

		BaseActivity.startRecording("voice.3gp");
		assertEquals(1, BaseActivity.isRecording());
		BaseActivity.stopRecording();
		assertEquals(0, BaseActivity.isRecording());
	}

	@Test
	public void keyboardTextAndDoneReachTheEngine() throws Exception
	{
		Host.launch();
		KeyboardEditText edit = BaseManager.theGlobalManagers.keyboardManager.mTextEdit;

		BaseActivity.showKeyboardForNameWithText("Ann");
		idle();
		// The preset text and the person-name input type show before any typing.
		assertEquals("Ann", edit.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, edit.getInputType());
		edit.append("e");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		// Typing reports both the old and the new text. Setting the preset text alone is not
		// reported as a change from empty.
		assertTrue(engineLog().contains("updateCurrentTextEntry(Ann, Anne)"));
		assertFalse(engineLog().contains("updateCurrentTextEntry(, Ann)"));
		// Done and the back key each report one completion, giving two in total.
		assertEquals(2, engineLog().stream().filter("handleTextEntryComplete()"::equals).count());
	}

	@Test
	public void dialogButtonReachesTheEngine() throws Exception
	{
		Host.launch();

		BaseActivity.showGenericDialog("Title", "Message", 11, "Yes", 12, "No");
		idle();
		// Turning the device makes the dialog again
		Host.controller.recreate();
		idle();
		// The latest dialog is the one made after recreate, so its negative button must still send
		// 12.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		assertTrue(engineLog().contains("handleDialogButton(12)"));
		assertFalse(engineLog().contains("handleDialogButton(11)"));
	}

	@Test
	public void filesAndPlatformCalls() throws Exception
	{
		ShatoetryActivity main = Host.launch();
		File internal = new File(main.getFilesDir(), "poem.txt");
		Files.write(internal.toPath(), "roses".getBytes());
		File onCard = new File(packageDir() + "poem.txt");

		BaseActivity.copyFileToCard("poem.txt");
		assertArrayEquals("roses".getBytes(), Files.readAllBytes(onCard.toPath()));
		// The target folders do not exist yet; the test only requires that this call does not
		// throw.
		BaseActivity.copyFile(internal.getPath(), packageDir() + "missing/dir/poem.txt");
		BaseActivity.AddFileToGallery(onCard.getPath());
		// The newest broadcast must be the media scan request for the card file.
		Intent scan = shadowOf(main).getBroadcastIntents().get(shadowOf(main).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(onCard), scan.getData());
		BaseActivity.RemoveFileFromCard(onCard.getPath());
		assertFalse(onCard.exists());

		BaseActivity.ShowToast("Saved");
		BaseActivity.disableScreenDimming();
		idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		BaseActivity.enableScreenDimming();
		idle();
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		assertEquals(1, BaseActivity.GetVersionCode());
		assertEquals(1, BaseActivity.HasInternetConnection());
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the result drops from 1 to 0.
		assertEquals(0, BaseActivity.HasInternetConnection());
	}

	@Test
	public void rendererReachesTheEngineAndCapturesTheNextFrame() throws Exception
	{
		ShatoetryActivity main = Host.launch();
		DSLibRenderer renderer = ((DSLibGLSurfaceView) main.findViewById(R.id.GLSurfaceView1)).getRenderer();
		// glReadPixels writes 0x11223344 into the first int of its buffer, which is its seventh
		// argument. Every other GL call does nothing.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels"))
				((IntBuffer) args[6]).put(0, 0x11223344);
			return null;
		});

		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 320, 480);
		BaseActivity.captureNextFrame(4, 2);
		renderer.onDrawFrame(gl);
		// The second draw must not capture, because a request is used by one frame only.
		renderer.onDrawFrame(gl);

		int start = engineLog().indexOf("nativeSurfaceCreated(true)");
		// A 4 x 2 request yields 8 pixels, and the surface was created with OpenGL 2.x on.
		assertEquals(Arrays.asList("nativeSurfaceCreated(true)", "nativeSurfaceChanged(320, 480)", "nativeDrawFrame()",
				"nativeFrameCaptured(8 pixels, first 11223344, 4, 2)", "nativeDrawFrame()"), engineLog().subList(start, start + 5));
	}
}
