/*
 * Checks the push path under Robolectric. The notification service gets credentials from the token
 * vendor and subscribes this device's endpoint on SNS, and AWSInterface reports failure when the
 * vendor cannot be reached. Push broadcasts must become notifications, and TestFlight must log at
 * launch. Each server runs locally and is reached through a system property set before the code
 * under test runs.
 */
package com.ralrerio.Shatoetry;

import static com.ralrerio.Shatoetry.host.Host.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralrerio.Shatoetry.host.Host;
import com.ralrerio.Shatoetry.host.ShatoetryTestRunner;
import com.ralrerio.Shatoetry.host.SnsServer;
import com.ralrerio.Shatoetry.host.TokenVendorServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ShatoetryTestRunner.class)
public class PushTest
{
	@Test
	public void serviceRegistersTheDeviceThroughTheTokenVendorAndSubscribesIt() throws Exception
	{
		SnsServer sns = Host.registerForPush();

		// The expected endpoint ends in UUID.nameUUIDFromBytes of this token, a name-based UUID,
		// so one token always gives the same endpoint. The list must hold exactly this one
		// topic-to-endpoint entry.
		String token = "gcm:com.ralrerio.Shatoetry:YOUR_GCM_PROJECT_NUMBER";
		assertEquals(List.of("arn:aws:sns:us-east-1:AWS_ACCOUNT_ID:Shatoetry <- arn:aws:sns:us-east-1:AWS_ACCOUNT_ID:endpoint/GCM/Shatoetry/"
				+ UUID.nameUUIDFromBytes(token.getBytes())), sns.subscriptions);
		sns.stop();
	}

	@Test
	public void registrationFailsWhenTheTokenVendorIsUnreachable() throws Exception
	{
		TokenVendorServer tokenVendor = new TokenVendorServer();
		// Stopping the vendor right after starting it leaves a URL that nothing answers on.
		// Registration must then return false; an exception would fail the test.
		tokenVendor.stop();
		System.setProperty("shatoetry.tvm.url", tokenVendor.url());

		assertFalse(new AWSInterface().registerDeviceWithToken("device-token"));
	}

	@Test
	public void pushMessagesBecomeNotificationsButRegistrationDoesNot() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// A registration broadcast carries only the new id. idle runs the receiver's queued work,
		// and no notification may come of it.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.ralrerio.Shatoetry")
				.putExtra("registration_id", "abc"));
		Host.idle();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// The first message has both extras and must show its message text, not the default. The
		// second has only the default, which is then used. A total of exactly two means the
		// ignored default made no notification of its own.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ralrerio.Shatoetry")
				.putExtra("message", "A new word pack is out").putExtra("default", "ignored"));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ralrerio.Shatoetry")
				.putExtra("default", "Come back and write"));
		Host.idle();

		List<String> texts = new ArrayList<>();
		for (Notification notification : shadowOf(notifications).getAllNotifications())
			texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(texts.toString(), texts.containsAll(List.of("A new word pack is out", "Come back and write")));
		assertEquals(2, texts.size());
	}

	@Test
	public void testFlightTakesOffAtStartAndGetsCheckpoints() throws Exception
	{
		Host.launch();

		// Host.launch logs takeOff and this static call logs the checkpoint, both under the
		// TestFlight tag.
		ShatoetryActivity.testflightCheckpoint("first poem");

		assertTrue(log("TestFlight").contains("takeOff com.ralrerio.Shatoetry YOUR_TESTFLIGHT_APP_TOKEN"));
		assertTrue(log("TestFlight").contains("passCheckpoint first poem"));
	}
}
