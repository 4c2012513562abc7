// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves: register
// answers a registration id made from this app's package and the sender ids, without a server.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging
{
	private final Context mContext;

	private GoogleCloudMessaging(Context context)
	{
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	// Blocking, like the real call: not for the UI thread
	public String register(String... senderIds) throws IOException
	{
		// Returns at once; the real call can throw SERVICE_NOT_AVAILABLE when it cannot reach the
		// server.
		if (senderIds.length == 0)
		{
			throw new IOException("MISSING_SENDER");
		}
		return "gcm:" + mContext.getPackageName() + ":" + String.join(",", senderIds);
	}
}
