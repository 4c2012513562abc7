/*
 * Registers the device for push messages through a token service and Amazon SNS.
 * registerDeviceWithToken sends this instance's random uid and key to the service and then
 * requests a token signed with an HMAC of the current timestamp. It decrypts the AES reply with
 * that same key and pulls temporary credentials out of it. Those credentials drive an SNS client
 * that creates a platform endpoint for the device token and subscribes it to the topic. Signer
 * supplies the timestamp signature.
 */
package com.ralrerio.Shatoetry;

import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AbstractAWSSigner;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.util.DateUtils;
import com.amazonaws.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AlgorithmParameters;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AWSInterface
{
	/**
	 * Base address of the token service, which a system property can replace; paths are appended
	 * straight after it, so a replacement must end in a slash.
	 */
	private final String TVM_URL = System.getProperty("shatoetry.tvm.url", "https://tokenvendor.example/");
	private static final String TOPIC_ARN = "arn:aws:sns:us-east-1:AWS_ACCOUNT_ID:Shatoetry";
	private static final String PLATFORM_APPLICATION_ARN =
			"arn:aws:sns:us-east-1:AWS_ACCOUNT_ID:app/GCM/Shatoetry";
	/**
	 * Random bytes per identifier; 16 bytes also matches a 128-bit AES key once the hex key is
	 * decoded.
	 */
	private static final int UID_LEN = 16;

	private String m_AccessKey;
	private String m_SecretKey;
	private String m_SecurityToken;
	/**
	 * Both are fixed in the constructor, so the registration and token requests in one call share
	 * them; the key serves as the HMAC secret and, once decoded, as the AES key.
	 */
	private String m_EncodedUid;
	private String m_EncodedKey;

	public AWSInterface()
	{
		SecureRandom rand = new SecureRandom();

		// Signum 1 reads the bytes as unsigned and %032x pads with leading zeros, so the text is
		// always 32 hex characters; e.g. a value of 0x0a prints as 31 zeros followed by 'a'.
		m_EncodedUid = String.format("%032x", new BigInteger(1, rand.generateSeed(UID_LEN)));
		m_EncodedKey = String.format("%032x", new BigInteger(1, rand.generateSeed(UID_LEN)));
	}


	/**
	 * Returns true only when every step succeeds through to a non-empty subscription ARN; each
	 * failing step is logged and leaves false, with no retry.
	 */
	public boolean registerDeviceWithToken(String deviceToken)
	{
		boolean returnValue = false;
		Log.d("AWSInterface", "AWSInterface starting");
		StringBuilder strBuilder = new StringBuilder(TVM_URL);
		strBuilder.append("registerdevice");

		strBuilder.append("?uid=" + HttpUtils.urlEncode(m_EncodedUid, false));
		strBuilder.append("&key=" + HttpUtils.urlEncode(m_EncodedKey, false));

		Log.d("AWSInterface", "Connecting to URL: " + TVM_URL + "registerdevice");

		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(strBuilder.toString()).openConnection();

			// Send a GET HTTP registration request to the TVM
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				conn.disconnect();
				Log.d("AWSInterface", "Successfully registered with TVM");

				// Create the timestamp
				DateUtils dateUtils = new DateUtils();
				String timestamp = dateUtils.formatIso8601Date(new Date());
				Signer signer = new Signer();
				// The HMAC key is the hex text as passed, not the 16 bytes decoded later for AES;
				// getSignature returns null if signing throws.
				String signature = signer.getSignature(timestamp, m_EncodedKey);

				// Append query parameters to URL
				strBuilder = new StringBuilder(TVM_URL);
				strBuilder.append("gettoken");

				// Sends the same uid that was just registered, so the token request follows a
				// successful registration made by this instance.
				strBuilder.append("?uid=" + HttpUtils.urlEncode(m_EncodedUid, false));
				strBuilder.append("&timestamp=" + HttpUtils.urlEncode(timestamp, false));
				strBuilder.append("&signature=" + HttpUtils.urlEncode(signature, false));

				// Send GET HTTP request to TVM
				conn = (HttpURLConnection) new URL(strBuilder.toString()).openConnection();

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					Log.d("AWSInterface", "Successfully got token from TVM");

					// Read the response
					ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
					InputStream inStream = conn.getInputStream();
					byte[] buffer = new byte[1024];
					String bodyString;
					int len;

					try
					{
						// Copies the body in 1 KB chunks until end of stream; the output stream
						// grows as needed.
						while ((len = inStream.read(buffer)) != -1)
						{
							outStream.write(buffer, 0, len);
						}

						// Converts with the platform default charset; the body is expected to be
						// Base64 text.
						bodyString = outStream.toString();
						Log.d("AWSInterface", "Body is: \n" + bodyString);
					} catch (Exception e)
					{
						Log.d("AWSInterface", "Failed to read token from response");
						return false;
					} finally
					{
						try
						{
							outStream.close();
						} catch (Exception e)
						{
							Log.d("AWSInterface", "Failed to close output stream");
						}
					}

					// Disconnect from URL
					conn.disconnect();

					Log.d("AWSInterface", "Decrypting token from TVM");

					// The first 16 bytes of the decoded body are the IV, the rest is the ciphertext
					byte[] rawDataBytes = Base64.decode(bodyString, Base64.DEFAULT);
					byte[] iv = new byte[16];
					// A decoded body under 16 bytes makes this size negative and throws, which the
					// generic catch turns into false; e.g. 48 bytes gives a 16-byte IV and 32
					// bytes of ciphertext.
					byte[] data = new byte[rawDataBytes.length - 16];

					System.arraycopy(rawDataBytes, 0, iv, 0, 16);
					System.arraycopy(rawDataBytes, 16, data, 0, rawDataBytes.length - 16);

					Log.d("AWSInterface", "Getting Cipher instance");
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
					params.init(new IvParameterSpec(iv));

					Log.d("AWSInterface", "m_EncodedKey length is: " + m_EncodedKey.length());

					byte[] initKey = new byte[UID_LEN];
					int byteIndex = 0;
					// Convert our hex string to a byte array
					for (int i = 0; i < m_EncodedKey.length(); i += 2)
					{
						// Each pair of hex digits becomes one byte: parseShort accepts values up
						// to 255 and the cast keeps the low 8 bits, e.g. "ff" gives 255 and then
						// -1, so 32 characters fill all 16 slots.
						initKey[byteIndex++] = (byte)Short.parseShort(m_EncodedKey.substring(i, i+2), 16);
					}

					SecretKeySpec key = new SecretKeySpec(initKey, "AES");

					Log.d("AWSInterface", "Cipher configured, Initializing");

					// Any exception from init or doFinal, including padding errors, reaches the
					// generic catch and the method returns false.
					cipher.init(Cipher.DECRYPT_MODE, key, params);
					String result;

					Log.d("AWSInterface", "Getting decryption result");

					result = new String(cipher.doFinal(data));
					int quoteIndex;
					// This code gets all of the token info from the JSON structure
					quoteIndex = result.indexOf("\"", result.indexOf("accessKey")) + 1;
					m_AccessKey = result.substring(quoteIndex, result.indexOf("\"", quoteIndex));
					quoteIndex = result.indexOf("\"", result.indexOf("secretKey")) + 1;
					m_SecretKey = result.substring(quoteIndex, result.indexOf("\"", quoteIndex));
					quoteIndex = result.indexOf("\"", result.indexOf("securityToken")) + 1;
					m_SecurityToken = result.substring(quoteIndex, result.indexOf("\"", quoteIndex));

					// Now that we have our credentials, we can try to register with SNS -- but first, we must put the token in the registration request
					Log.d("AWSInterface", "Finished extracting token info, registering device with SNS");

					// The security token must accompany the access and secret keys, because the
					// credentials are temporary session credentials.
					BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(m_AccessKey, m_SecretKey,
							m_SecurityToken);

					Log.d("AWSInterface", "Created AWS credentials");

					AmazonSNSClient snsClient = new AmazonSNSClient(sessionCredentials);
					snsClient.setRegion(Region.getRegion(Regions.US_EAST_1));
					// Set after the region, so a configured endpoint replaces the regional
					// default.
					if (System.getProperty("shatoetry.sns.endpoint") != null)
						snsClient.setEndpoint(System.getProperty("shatoetry.sns.endpoint"));

					Log.d("AWSInterface", "SNS Client initialized");

					Log.d("AWSInterface", "deviceToken is: " + deviceToken);

					CreatePlatformEndpointRequest endPointRequest = new CreatePlatformEndpointRequest();
					endPointRequest.setPlatformApplicationArn(PLATFORM_APPLICATION_ARN);
					endPointRequest.setToken(deviceToken);
					try
					{
						CreatePlatformEndpointResult endPointResult = snsClient.createPlatformEndpoint(endPointRequest);
						Log.d("AWSInterface", endPointResult.toString());

						SubscribeRequest sRequest = new SubscribeRequest();
						sRequest.setTopicArn(TOPIC_ARN);
						// The application protocol sends topic messages to the platform endpoint
						// created just above.
						sRequest.setProtocol("application");
						sRequest.setEndpoint(endPointResult.getEndpointArn());
						SubscribeResult sResult = snsClient.subscribe(sRequest);
						// An empty subscription ARN counts as failure and leaves the result false.
						if (sResult.getSubscriptionArn().length() == 0)
						{
							Log.d("AWSInterface", "Subscription Failed!");
						}
						else
						{
							Log.d("AWSInterface", "Subscription succeeded!");
							Log.d("AWSInterface", sResult.getSubscriptionArn());

							returnValue = true;
						}
					} catch (Exception e)
					{
						Log.d("AWSInterface", "SNS Endpoint creation failed " + e.toString());
					}
				} else
				{
					Log.d("AWSInterface", "Failed to get token from TVM");
				}
			} else
			{
				Log.d("AWSInterface", "Failed to register with TVM");
			}
		} catch (MalformedURLException e)
		{
			Log.d("AWSInterface", "Malformed URL\n " + e.toString());
		} catch (IOException e)
		{
			Log.d("AWSInterface", "IO Exception: \n " + e.toString());
		} catch (Exception e)
		{
			Log.d("AWSInterface", "Exception connecting to TVM\n " + e.toString());
		}

		return returnValue;
	}

	/**
	 * This subclass of AbstractAWSSigner is needed to call the signAndBase64Encode, and other
	 * protected methods of the parent class
	 */
	static class Signer extends AbstractAWSSigner
	{
		/**
		 * Left empty, so signing an SDK Request through this class does nothing; only getSignature
		 * does work.
		 */
		@Override
		public void sign(Request<?> request, AWSCredentials credentials) throws AmazonClientException
		{
		}

		@Override
		protected void addSessionCredentials(Request<?> request, AWSSessionCredentials credentials)
		{
		}

		/**
		 * Computes HMAC-SHA256 over the timestamp's UTF-8 bytes, keyed by seed, and Base64-encodes
		 * it; any exception is swallowed and null is returned.
		 */
		public String getSignature(String timestamp, String seed)
		{
			String signature = null;

			try
			{
				signature = signAndBase64Encode(timestamp.getBytes("UTF-8"), seed, SigningAlgorithm.HmacSHA256);
			} catch (Exception e)
			{
			}

			return signature;
		}
	}
}
