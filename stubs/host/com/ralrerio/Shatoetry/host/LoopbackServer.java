// Base of the loopback stand-ins for the game's outside services: a JDK HTTP server on 127.0.0.1,
// at a free port, that computes each answer from the request.
package com.ralrerio.Shatoetry.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class LoopbackServer implements HttpHandler
{
	private final HttpServer mServer;

	protected LoopbackServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	// Base address, ending with '/'
	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] body = exchange.getRequestBody().readAllBytes();
		try
		{
			answer(exchange, body);
		}
		catch (Exception e)
		{
			// Any exception from answer comes back as a 500 whose body is the exception's text,
			// not the error format of the service a subclass imitates.
			respond(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	protected abstract void answer(HttpExchange exchange, byte[] body) throws Exception;

	// Decodes a query string or a form body
	protected static Map<String, String> params(String encoded)
	{
		Map<String, String> result = new HashMap<>();
		if (encoded != null && !encoded.isEmpty())
		{
			for (String pair : encoded.split("&"))
			{
				int equals = pair.indexOf('=');
				result.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	protected static void respond(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	protected static void respond(HttpExchange exchange, int status, String body) throws IOException
	{
		respond(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}
}
