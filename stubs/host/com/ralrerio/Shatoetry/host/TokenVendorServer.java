// Stand-in for the game's token vendor: registerdevice keeps the key a uid registers; gettoken
// checks the HMAC-SHA256 signature of the timestamp with that key and answers base64(IV + AES/CBC of
// the credentials JSON), encrypted with the key. The credentials are made from the uid.
package com.ralrerio.Shatoetry.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TokenVendorServer extends LoopbackServer
{
	private final Map<String, String> mKeys = new ConcurrentHashMap<>();

	public TokenVendorServer() throws IOException
	{
	}

	@Override
	protected void answer(HttpExchange exchange, byte[] body) throws Exception
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		String uid = query.get("uid");
		if (path.equals("/registerdevice") && uid != null && query.get("key") != null)
		{
			mKeys.put(uid, query.get("key"));
			respond(exchange, 200, "");
		}
		else if (path.equals("/gettoken") && uid != null && mKeys.containsKey(uid))
		{
			String key = mKeys.get(uid);
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(query.get("timestamp").getBytes(StandardCharsets.UTF_8)));
			if (!expected.equals(query.get("signature")))
			{
				respond(exchange, 403, "bad signature");
				return;
			}
			String credentials = "{\"accessKey\":\"ASIA" + uid.substring(0, 16).toUpperCase() + "\",\"secretKey\":\""
					+ new StringBuilder(uid).reverse() + "\",\"securityToken\":\"session-" + uid + "-" + query.get("timestamp")
					+ "\",\"expirationDate\":\"" + (System.currentTimeMillis() + 3600000) + "\"}";
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"), new IvParameterSpec(iv));
			ByteArrayOutputStream token = new ByteArrayOutputStream();
			token.write(iv);
			token.write(cipher.doFinal(credentials.getBytes(StandardCharsets.UTF_8)));
			respond(exchange, 200, Base64.getEncoder().encodeToString(token.toByteArray()));
		}
		else
		{
			respond(exchange, 404, "unknown device or call");
		}
	}
}
