// Stand-in for the social network's sign-in and feed: signIn(user) issues the access token that the
// sign-in screen hands back to the game; POST /me/feed with a known access_token keeps the link and
// message and answers the post's id, and refuses any other token.
package com.ralrerio.Shatoetry.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocialFeedServer extends LoopbackServer
{
	private final Map<String, String> mUsersByToken = new ConcurrentHashMap<>();

	// "user: link | message" of each post
	public final List<String> posts = new CopyOnWriteArrayList<>();

	public SocialFeedServer() throws IOException
	{
	}

	public String signIn(String user)
	{
		String token = UUID.randomUUID().toString();
		mUsersByToken.put(token, user);
		return token;
	}

	@Override
	protected void answer(HttpExchange exchange, byte[] body) throws Exception
	{
		Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
		String user = mUsersByToken.get(String.valueOf(form.get("access_token")));
		if (!exchange.getRequestURI().getPath().equals("/me/feed") || user == null)
		{
			respond(exchange, 401, "{\"error\":\"invalid access token\"}");
			return;
		}
		posts.add(user + ": " + form.get("link") + " | " + form.get("message"));
		respond(exchange, 200, "{\"id\":\"" + user + "_" + posts.size() + "\"}");
	}
}
