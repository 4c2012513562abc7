/*
 * Stores a message in a private file and later checks that it is still there.
 * createEncryptedFileWithMsg writes a random IV followed by the AES ciphertext.
 * doesEncryptedFileWithMsgExist splits the file at that point, decrypts the rest and compares the
 * text. Both methods rebuild the key with getDeviceKey, so a check only passes on the device and
 * package that wrote the file.
 */
package com.raldetor.android;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Keeps small messages in the app's private files, encrypted with a key bound to this device and
// this app, so that a file copied from another device or written by hand does not count
public class SecurityManager extends BaseManager
{
	/**
	 * CBC needs a fresh IV for each write. The IV is stored unencrypted at the start of the file,
	 * because decryption needs it.
	 */
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	
	// Write msg, encrypted, to the private file fileName
	public void createEncryptedFileWithMsg(String fileName, String msg)
	{
		try
		{
			// Because the IV is new for each call, writing the same message twice gives different
			// file bytes.
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, getDeviceKey(), new IvParameterSpec(iv));
			// PKCS5 padding rounds up to whole 16-byte blocks. For example, "hi" becomes 16 bytes
			// of ciphertext, so the file is 16 + 16 = 32 bytes.
			byte[] encrypted = cipher.doFinal(msg.getBytes("UTF-8"));
			
			// MODE_PRIVATE replaces any existing file with the same name.
			FileOutputStream out = theGlobalManagers.context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(iv);
			out.write(encrypted);
			out.close();
		}
		catch (Exception e)
		{
			// The caller gets no signal that the write failed; the failure only appears in the
			// log.
			Log.e("SecurityManager", "createEncryptedFileWithMsg failed: " + e.getMessage());
		}
	}
	
	// True only when the private file fileName exists and holds msg encrypted with this device's key
	public boolean doesEncryptedFileWithMsgExist(String fileName, String msg)
	{
		File file = new File(theGlobalManagers.context.getFilesDir(), fileName);
		if (!file.exists())
		{
			return false;
		}
		
		try
		{
			ByteArrayOutputStream contents = new ByteArrayOutputStream();
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1)
			{
				contents.write(buffer, 0, length);
			}
			in.close();
			
			byte[] data = contents.toByteArray();
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The first 16 bytes are the IV. A file shorter than that makes IvParameterSpec throw.
			// With a different key the padding check usually throws; if it passes by chance, the
			// comparison below still fails.
			cipher.init(Cipher.DECRYPT_MODE, getDeviceKey(), new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return msg.equals(new String(decrypted, "UTF-8"));
		}
		catch (Exception e)
		{
			// Too short, or not encrypted with this key
			Log.e("SecurityManager", "doesEncryptedFileWithMsgExist: " + fileName + " does not hold the message");
			return false;
		}
	}
	
	// AES key made from this device's id and this app's package name
	private SecretKeySpec getDeviceKey() throws Exception
	{
		Context context = theGlobalManagers.context;
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// The digest input is the device id, a colon, and the package name.
		byte[] hash = digest.digest((deviceId + ":" + context.getPackageName()).getBytes("UTF-8"));
		// Only the first 16 of the 32 SHA-256 bytes are used, which gives an AES-128 key.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
	
	@Override
	public void resetManager()
	{
		// Nothing to reset
	}
}
