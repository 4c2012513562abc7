// Stand-in for Amazon SNS's query API: CreatePlatformEndpoint answers an endpoint ARN for the
// application and token it was given, Subscribe a subscription ARN for the topic and endpoint, and
// keeps the subscription.
package com.ralrerio.Shatoetry.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnsServer extends LoopbackServer
{
	// "topic ARN <- endpoint ARN" of each subscription
	public final List<String> subscriptions = new CopyOnWriteArrayList<>();

	public SnsServer() throws IOException
	{
	}

	@Override
	protected void answer(HttpExchange exchange, byte[] body) throws Exception
	{
		// No request signature is checked here, while SNS rejects requests that lack a valid AWS
		// signature.
		Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
		String action = String.valueOf(form.get("Action"));
		String result;
		if (action.equals("CreatePlatformEndpoint") && form.containsKey("Token"))
		{
			String endpointArn = form.get("PlatformApplicationArn").replace(":app/", ":endpoint/") + "/"
					+ UUID.nameUUIDFromBytes(form.get("Token").getBytes(StandardCharsets.UTF_8));
			result = "<EndpointArn>" + endpointArn + "</EndpointArn>";
		}
		else if (action.equals("Subscribe") && form.containsKey("TopicArn") && form.containsKey("Endpoint"))
		{
			subscriptions.add(form.get("TopicArn") + " <- " + form.get("Endpoint"));
			result = "<SubscriptionArn>" + form.get("TopicArn") + ":"
					+ UUID.nameUUIDFromBytes(form.get("Endpoint").getBytes(StandardCharsets.UTF_8)) + "</SubscriptionArn>";
		}
		else
		{
			// Other actions, and these two without their parameters, all get InvalidParameter
			// here; SNS answers InvalidAction for an action it doesn't know.
			respond(exchange, 400, "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidParameter</Code><Message>"
					+ action + "</Message></Error></ErrorResponse>");
			return;
		}
		respond(exchange, 200, "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><" + action + "Result>"
				+ result + "</" + action + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID()
				+ "</RequestId></ResponseMetadata></" + action + "Response>");
	}
}
