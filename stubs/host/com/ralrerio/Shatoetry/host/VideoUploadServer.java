// Stand-in for the video service's multipart upload: it wants a bearer token, splits the
// multipart/related body into the JSON details and the video bytes, keeps both and answers the new
// video's id.
package com.ralrerio.Shatoetry.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoUploadServer extends LoopbackServer
{
	public static class Upload
	{
		public String details;
		public byte[] video;
	}

	public final List<Upload> uploads = new CopyOnWriteArrayList<>();

	public VideoUploadServer() throws IOException
	{
	}

	@Override
	protected void answer(HttpExchange exchange, byte[] body) throws Exception
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		// Any text after "Bearer " passes, whereas YouTube checks the OAuth token itself.
		if (authorization == null || !authorization.startsWith("Bearer ") || !contentType.startsWith("multipart/related; boundary="))
		{
			respond(exchange, 401, "{\"error\":\"unauthorized or not multipart\"}");
			return;
		}
		// ISO-8859-1 keeps one char per byte, so the video part comes back whole
		String boundary = "--" + contentType.substring(contentType.indexOf('=') + 1);
		String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(boundary);
		Upload upload = new Upload();
		upload.details = new String(partBody(parts[1]).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		upload.video = partBody(parts[2]).getBytes(StandardCharsets.ISO_8859_1);
		uploads.add(upload);
		// The answer holds only kind and id; YouTube answers with the whole video resource,
		// including its snippet and status.
		respond(exchange, 200, "{\"kind\":\"youtube#video\",\"id\":\"video" + uploads.size() + "\"}");
	}

	// What lies between the part's headers and its closing line break
	private static String partBody(String part)
	{
		return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
	}
}
