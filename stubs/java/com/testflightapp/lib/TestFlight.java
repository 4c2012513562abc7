// Stand-in for the TestFlight SDK, which no registry serves: the two calls the game makes, each
// logged under the tag "TestFlight" instead of being sent to the TestFlight service.
package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

public class TestFlight
{
	public static void takeOff(Application application, String appToken)
	{
		Log.d("TestFlight", "takeOff " + application.getPackageName() + " " + appToken);
	}

	public static void passCheckpoint(String checkpointName)
	{
		Log.d("TestFlight", "passCheckpoint " + checkpointName);
	}
}
