// Stand-in for the Android host, on Robolectric. launch() starts the game as the launcher does:
// external storage mounted, the billing service bound, the media provider and player there,
// ShatoetryActivity created; when the game asks for StartupActivity it runs that screen, and hands
// its result back as Android would. Run alone (the README's start command) it also starts the
// outside services' stand-ins on loopback and the push service, and prints the engine stand-in's log.
package com.ralrerio.Shatoetry.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.raldetor.android.BaseActivity;
import com.ralrerio.Shatoetry.ShatoetryActivity;
import com.ralrerio.Shatoetry.ShatoetryNotificationService;
import com.ralrerio.Shatoetry.StartupActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(ShatoetryTestRunner.class)
public class Host
{
	public static final String ENGINE_TAG = "ShatoetryEngine";

	public static StandInBillingService billing;
	public static ActivityController<ShatoetryActivity> controller;
	public static StartupActivity startup;

	// Starts the game with storage mounted and runs it to its main screen
	public static ShatoetryActivity launch() throws Exception
	{
		return launch(new StandInBillingService(), true);
	}

	public static ShatoetryActivity launch(StandInBillingService billingService, boolean mountStorage) throws Exception
	{
		if (mountStorage)
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process: the base directories are computed again
		for (String name : new String[] { "ms_baseExtDir", "ms_baseIntDir" })
		{
			Field field = BaseActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, "");
		}
		Robolectric.buildContentProvider(HostMediaProvider.class).create("media");
		// The device's media player plays whatever it is given, for a minute
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		billing = billingService;
		billing.bindFor(RuntimeEnvironment.getApplication());

		controller = Robolectric.buildActivity(ShatoetryActivity.class).setup();
		ShatoetryActivity main = controller.get();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// The startup screen covers the game
		controller.pause().stop();
		startup = Robolectric.buildActivity(StartupActivity.class, request.intent).setup().get();
		// Unlike Android, which keeps the startup screen up until it finishes, this allows it at
		// most 100 idle rounds of about 20 ms each. If it has not finished by then, the game is
		// returned still paused and stopped and never gets its result.
		for (int i = 0; i < 100 && !startup.isFinishing(); i++)
			idle();
		if (startup.isFinishing())
		{
			controller.restart();
			shadowOf(main).receiveResult(request.intent, shadowOf(startup).getResultCode(), shadowOf(startup).getResultIntent());
			controller.resume();
			idle();
		}
		return main;
	}

	// Runs what the UI thread has queued, giving worker threads a moment
	public static void idle() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			idle();
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out; engine log: " + engineLog());
	}

	// What was logged under tag, oldest first
	public static List<String> log(String tag)
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	// What the engine stand-in was told, oldest first
	public static List<String> engineLog()
	{
		return log(ENGINE_TAG);
	}

	// Starts the push service, as Android does for the game, against the token vendor and SNS
	// stand-ins; answers SNS once the service says the device is subscribed
	public static SnsServer registerForPush() throws Exception
	{
		TokenVendorServer tokenVendor = new TokenVendorServer();
		SnsServer sns = new SnsServer();
		System.setProperty("shatoetry.tvm.url", tokenVendor.url());
		System.setProperty("shatoetry.sns.endpoint", sns.url());

		Robolectric.buildService(ShatoetryNotificationService.class).create();
		waitFor(() -> log("AWSInterface").contains("Subscription succeeded!"));
		tokenVendor.stop();
		return sns;
	}

	@Test
	public void start() throws Exception
	{
		Activity main = launch();
		SnsServer sns = registerForPush();

		System.out.println("Main screen: " + main.findViewById(com.raldetor.android.R.id.GLSurfaceView1));
		System.out.println("Push subscription: " + sns.subscriptions);
		System.out.println("Engine stand-in log:");
		for (String call : engineLog())
			System.out.println("  " + call);
		sns.stop();
	}
}
