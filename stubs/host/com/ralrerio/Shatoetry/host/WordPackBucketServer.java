// Stand-in for the S3 bucket of word packs: a path-style GET of /<bucket>/<name> answers the file of
// that name in its folder, with its MD5 as the ETag, or S3's NoSuchKey error.
package com.ralrerio.Shatoetry.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class WordPackBucketServer extends LoopbackServer
{
	private final File mFolder;

	public WordPackBucketServer(File folder) throws IOException
	{
		mFolder = folder;
	}

	@Override
	protected void answer(HttpExchange exchange, byte[] body) throws Exception
	{
		String[] path = exchange.getRequestURI().getPath().split("/");
		// The bucket part of the path is ignored, so any bucket name reaches the same folder; S3
		// answers NoSuchBucket for an unknown bucket.
		File file = new File(mFolder, path[path.length - 1]);
		if (!exchange.getRequestMethod().equals("GET") || path.length != 3 || !file.isFile())
		{
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			respond(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
			return;
		}
		byte[] contents = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(contents)) + "\"");
		respond(exchange, 200, contents);
	}
}
