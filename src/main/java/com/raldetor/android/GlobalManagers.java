package com.raldetor.android;

import android.content.Context;

// This class doesn't really have any functionality
// It just contains references to other global managers to make them easily accessible in the java code
// The static theGlobalManagers class defined in BaseManager gives access to this class
// NOTE: If you add anymore managers to this class, you can add it to the resetManager() function below
public class GlobalManagers extends BaseManager
{
	public JavaSound javaSound = null;
	public KeyboardManager keyboardManager = null;
	public MicrophoneManager microphoneManager = null;
	public SecurityManager securityManager = null;
	
	public Context context = null;
	public BaseActivity mainActivity = null;
	
	/**
	 * Only javaSound is reset, and it must be assigned before this call or a NullPointerException
	 * follows.
	 */
	@Override
	public void resetManager()
	{
		// Sound manager
		javaSound.resetManager();
	}
}
