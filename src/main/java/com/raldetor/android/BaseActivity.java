/*
 * Runs a full-screen activity that, on every start while uninitialized, launches a startup
 * activity for a result. Only after that result is RESULT_OK does it build the GL view, create the
 * sound, microphone, keyboard and security managers, and start the native engine. Pause and resume
 * are gated on m_initialized and m_paused, and forward to the GL view, the sound manager and
 * native code. The many static methods reach the live activity and managers through the shared
 * theGlobalManagers. Most of them need onActivityResult to have filled those fields first.
 */
package com.raldetor.android;

import static com.raldetor.android.BaseManager.theGlobalManagers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implementing the dialog listener lets showGenericDialog's buttons come back through
 * onDialogButtonEvent.
 */
public class BaseActivity extends FragmentActivity implements GenericDialogFragment.GenericDialogListener
{
	protected DSLibGLSurfaceView mGLView;
	protected ShakeEventListener mShakeListener = null;
	/**
	 * True after a successful startup result or after onRestart; it decides whether onStart
	 * relaunches the startup activity and whether pause and resume do any work.
	 */
	public boolean m_initialized;
	/**
	 * Set only by an onPause that ran while initialized, so onResume restores the GL view, audio
	 * and native side only after a matching pause.
	 */
	protected boolean m_paused;
	public static Boolean inBackground = true;
	
	// cached base directory locations
	private static String	ms_baseExtDir = "";
	/**
	 * An empty string means not yet computed; both base paths are filled on first request and then
	 * reused.
	 */
	private static String	ms_baseIntDir = "";
	
	/**
	 * Request code that onActivityResult matches to recognise the startup activity's answer.
	 */
	public static final int STARTUP_ACTIVITY_RESULT = 3333;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// initialize the global managers
		initializeGlobalManagers();
		
		// This must follow initializeGlobalManagers, which creates a fresh GlobalManagers;
		// assigning first would leave the reference on the discarded instance.
		theGlobalManagers.mainActivity = this;
		
		Log.d("BaseActivity", "onCreate");
		m_initialized = false;
		mGLView = null;
		mShakeListener = null;
		
		// Window features must be requested before any content view is set; the layout is only set
		// later, in onActivityResult.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
				
		// A restart returns from a stop, not a fresh launch, so the flag is raised to keep onStart
		// from launching the startup activity again.
		m_initialized = true;
		Log.d("BaseActivity", "onRestart");
	}
	
	public static String getBaseExternalDir()
	{
		// Reads theGlobalManagers.context, which this class assigns in onActivityResult. For
		// example, the first call yields "<external root>/<package name>" with no trailing
		// separator, and later calls return that cached string unchanged.
		if (ms_baseExtDir.length() == 0)
		{
			ms_baseExtDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + theGlobalManagers.context.getPackageName();
		}
		return ms_baseExtDir;
	}
	
	public static String getBaseInternalDir()
	{
		if (ms_baseIntDir.length() == 0)
		{
			ms_baseIntDir = theGlobalManagers.context.getFilesDir().toString();
		}
		return ms_baseIntDir;
	}
	
	protected String getGameActivityName()
	{
		// Slash-separated class name handed to NitroInit; it is protected, so a subclass can
		// supply its own, as it can with getStartupClassType and initializeGlobalManagers.
		return "com/raldetor/android/BaseActivity";
	}
	
	protected Class<?> getStartupClassType()
	{
		return BaseStartupActivity.class;
	}
	
	protected void initializeGlobalManagers()
	{
		// Replaces any earlier instance, so managers held from a previous activity instance are
		// dropped on each onCreate.
		theGlobalManagers = new GlobalManagers();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d("BaseActivity", "onStart");
		
		// After a failed startup, onActivityResult calls finish, so this relaunch happens only on
		// starts before a success.
		if (!m_initialized)
		{
			Intent intent = new Intent(this, getStartupClassType());
			startActivityForResult(intent, STARTUP_ACTIVITY_RESULT);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("BaseActivity", "onPause");
		
		if (m_initialized)
		{
			// mGLView is non-null only once onActivityResult has run, which the m_initialized
			// check guarantees here.
			mGLView.onPause();
			m_paused = true;
			
			theGlobalManagers.javaSound.resetManager();
			nativePause();
		}
		
		// Shake handling is independent of m_initialized and runs whenever a listener is present;
		// onCreate resets it to null.
		if (mShakeListener != null)
		{
			mShakeListener.handlePause();
		}
	}
	
	@Override
	protected void onStop()
	{
		Log.d("BaseActivity", "onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("BaseActivity", "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("BaseActivity", "onResume");
		
		// The first onResume after startup skips this block, because onActivityResult leaves
		// m_paused false.
		if (m_initialized && m_paused)
		{
			mGLView.onResume();
			
			try
			{
				theGlobalManagers.javaSound.restoreAudio();
			}
			catch (Exception e)
			{
				// A checked failure while restoring audio is rethrown unchecked, so resume does
				// not continue with sound in an unknown state.
				throw new RuntimeException(e);
			}
			nativeResume();
			m_paused = false;
		}
		
		if (mShakeListener != null)
		{
			mShakeListener.handleResume();
		}
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e)
	{
		boolean handled;
		// Only the menu key is consumed and sent to native code; every other key gets the default
		// handling.
		switch(keycode)
		{
			case KeyEvent.KEYCODE_MENU:
				handleMenuButton();
				handled = true;
				break;
				
			default:
				handled = super.onKeyDown(keycode, e);
				break;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed()
	{
		Log.d("BaseActivity", "onBackPressed");
		// super is not called, so back does not finish the activity by default; native code
		// decides what happens.
		handleBackButton();
	}
	
	@Override
	public boolean onSearchRequested()
	{
		Log.d("BaseActivity", "onSearchRequested");
		handleSearchButton();
		// Returning true marks the search request as handled.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == STARTUP_ACTIVITY_RESULT)
		{
			if (resultCode == RESULT_OK)
			{
				m_initialized = true;
				m_paused = false;
		        
		        // initialize the GL surface view
		        setContentView(R.layout.main);
		        // The GL view comes from the main layout just set; later captureScreenshot and
		        // pause and resume depend on it.
		        mGLView = (DSLibGLSurfaceView) findViewById(R.id.GLSurfaceView1);
		        
		        // set up javaSound
		        theGlobalManagers.context = this;
		    	// The context was assigned just before this, ahead of the sound manager and of
		    	// static helpers that read theGlobalManagers.context.
		    	theGlobalManagers.javaSound = new JavaSound();
		    	theGlobalManagers.javaSound.CreateAudioResources();
		    	try
		    	{
					theGlobalManagers.javaSound.InitStreams();
				}
		    	catch (Exception e)
		    	{
					// A stream setup failure aborts startup by rethrowing unchecked.
					throw new RuntimeException(e);
				}
		    	
		    	theGlobalManagers.microphoneManager = new MicrophoneManager();
		    	        
		        // Unlike getBaseExternalDir, this path ends with a separator, as in "<external
		        // root>/<package name>/".
		        String basepath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + getPackageName() + File.separatorChar;
		        // NitroInit must precede NitroMain, and the keyboard and security managers are
		        // only created after NitroMain returns.
		        NitroInit(basepath, getGameActivityName());
		        NitroMain();
		        
		        theGlobalManagers.keyboardManager = new KeyboardManager();
		        theGlobalManagers.securityManager = new SecurityManager();
		        
		        Log.d("BaseActivity", "returned from startup and initialized");
			}
			else
			{
				Log.d("BaseActivity", "Startup failed");
				// Without a successful startup the host closes too, uninitialized even if onRestart
				// ran first.
				m_initialized = false;
				finish();
			}
		}
    }
	
	@Override
	public void onDialogButtonEvent(DialogFragment dialog, int buttonID)
	{
		// Button IDs are those given to showGenericDialog and go straight to native code.
		handleDialogButton(buttonID);
	}
	
	public void captureScreenshot(int captureWidth, int captureHeight)
	{
		// Requires a completed startup, since mGLView is null until onActivityResult succeeds.
		mGLView.getRenderer().captureNextFrame(captureWidth, captureHeight);
	}
	
	public void removeFileFromCard(String filePath)
	{
		try
        {
            // remove the file from the external storage
            File testFile = new File(filePath);
            // A missing file is only logged and does not count as an error.
            if (!testFile.exists())
            {
                Log.i("BaseActivity-removeFile", "Skipping removal of File: " + filePath);
            }
            else
            {
                // A failed delete returns false rather than throwing, so it is logged at info
                // level.
                boolean deleted = testFile.delete();
                if (deleted)
                    Log.i("BaseActivity-removeFile", "Deleted file: " + filePath);
                else
                    Log.i("BaseActivity-removeFile", "Unable to delete file: " + filePath);
            }
        }
        catch(Exception e)
        {
            // Catastrophe. Bail.
            Log.e("BaseActivity-removeFile", e.getMessage());
        }
	}
	
	public void addFileToGallery(String filePath)
	{
		Log.d("BaseActivity", "addFileToGallery: " + filePath);
		
		// Tell the gallery that we have a new image
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File filePtr = new File(filePath);
		Uri contentUri = Uri.fromFile(filePtr);
		mediaScanIntent.setData(contentUri);
		// The scan broadcast asks the media scanner to index the file so the gallery can list it.
		this.sendBroadcast(mediaScanIntent);
	}
	
	public static void showGenericDialog(String title, String message, int button1ID, String button1Text, int button2ID, String button2Text)
	{
		GenericDialogFragment dialog = new GenericDialogFragment();
		// Not cancelable, so the user must press a button, and the choice reaches
		// handleDialogButton through onDialogButtonEvent.
		dialog.setCancelable(false);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton1Data(button1ID, button1Text);
		dialog.setButton2Data(button2ID, button2Text);
		// Shown through mainActivity's fragment manager, so mainActivity must already be set by
		// onCreate.
		dialog.show(theGlobalManagers.mainActivity.getSupportFragmentManager(), "GenericDialogFragment");
	}
	
	/*************************************************************
	 * 
	 * STATIC FUNCTIONS
	 *
	 *************************************************************/
	public static void captureNextFrame(int captureWidth, int captureHeight)
	{
		theGlobalManagers.mainActivity.captureScreenshot(captureWidth, captureHeight);
	}
	
	public static void copyFile(String srcFilePath, String dstFilePath)
	{
		try
		{
			copyFileHelper(srcFilePath, dstFilePath);
		}
		catch(Exception e)
		{
			// Catastrophe. Bail.
			Log.e("BaseActivity", e.getMessage());
			return;
		}
	}
	
	public static void copyFileToCard(String filename)
	{
		try
		{
			// Get internal & external paths to src/dst
			String filesDir = theGlobalManagers.context.getFilesDir().getAbsolutePath();
			// For example, filename "save.dat" copies "<files dir>/save.dat" to "<external
			// root>/<package name>/save.dat".
			String srcFileName = filesDir + File.separatorChar + filename;
			String dstFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar
					+ theGlobalManagers.mainActivity.getPackageName() + File.separatorChar + filename;
			
			copyFileHelper(srcFileName, dstFileName);
		}
		catch(Exception e)
		{
			// Catastrophe. Bail.
			Log.e("BaseActivity", e.getMessage());
		}
	}
	
	public static void copyFileHelper(String srcPath, String dstPath)
	{
		Log.i("copyFileHelper", "Copying file: " + srcPath + " to " + dstPath);
		// try-with-resources closes both streams even when opening the output or a read fails.
		try (InputStream inStream = new FileInputStream(srcPath);
	        OutputStream outStream = new FileOutputStream(dstPath))
		{
	 
	        // A 16384-byte buffer; a 40000-byte file copies in three reads of 16384, 16384 and
	        // 7232 bytes.
	        byte[] buffer = new byte[1024*16];
	        int length;
	
	        //copy the file content in bytes
	        while ((length = inStream.read(buffer)) != -1)
	        {
	        	// Only the bytes actually read are written, so a short final chunk is not padded.
	        	outStream.write(buffer, 0, length);
	        }
	 
	        outStream.flush();
		}
		catch(Exception e)
		{
			// Catastrophe. Bail.
			Log.e("BaseActivity", e.getMessage());
		}
	}

	public static void RemoveFileFromCard(String filePath)
	{
		// The capitalised static wrappers delegate to instance methods on the current main
		// activity.
		theGlobalManagers.mainActivity.removeFileFromCard(filePath);
	}
	
	public static void AddFileToGallery(String filePath)
	{
		theGlobalManagers.mainActivity.addFileToGallery(filePath);
	}

	public static void AddSoundEntries(ArrayList<String> fileList, ArrayList<Integer> soundIDList)
	{
		theGlobalManagers.javaSound.AddSoundEntries(fileList, soundIDList);
	}
	
	public static void AddExternalSoundEntries(ArrayList<String> fileList, ArrayList<Integer> soundIDList)
	{
		theGlobalManagers.javaSound.AddExternalSoundEntries(fileList, soundIDList);
	}
	
	public static void ShowToast(final String toastText)
	{
		// Toasts must be shown on the UI thread, so the work is posted there and this returns
		// before the toast appears.
		theGlobalManagers.mainActivity.runOnUiThread(new Runnable()
		{
	         public void run()
	         {
	        	Toast toast = Toast.makeText(theGlobalManagers.context, toastText, Toast.LENGTH_LONG);
				toast.show();
	         } 
		});
	}
	
	public static int HasInternetConnection()
	{
        ConnectivityManager connMgr = (ConnectivityManager) theGlobalManagers.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // There is no active network when this is null. The answer is returned as 1 or 0 rather
        // than a boolean.
        if (networkInfo != null && networkInfo.isConnected())
        {
        	return 1;
        }
        return 0;
    }
	
	public static void PlayMusic(int sfxID, float volume, boolean loop)
		throws Exception
	{
		theGlobalManagers.javaSound.PlayMusic(sfxID, volume, loop);
	}
	
	public static int PlayAPKMusic(String soundFilename, float volume, boolean loop)
		throws Exception
	{
		return theGlobalManagers.javaSound.PlayAPKMusic(soundFilename, volume, loop);
	}
	
	public static void StopMusic()
	{
		theGlobalManagers.javaSound.StopMusic();
	}
	
	public static void PauseMusic()
	{
		theGlobalManagers.javaSound.PauseMusic();
	}
	
	public static void ResumeMusic()
	{
		theGlobalManagers.javaSound.ResumeMusic();
	}
	
	public static void SetVolumeMusic(float fSetVol)
	{
		theGlobalManagers.javaSound.SetVolumeMusic(fSetVol);
	}
	
	public static float GetVolume()
	{
		return theGlobalManagers.javaSound.GetVolume();
	}
	
	public static int IsAnySoundPlaying()
	{
		return theGlobalManagers.javaSound.IsAnySoundPlaying();
	}
	
	public static int IsSoundPlaying(int channelID)
	{
		return theGlobalManagers.javaSound.IsSoundPlaying(channelID);
	}
	
	public static int IsSoundLooping(int channelID)
	{
		return theGlobalManagers.javaSound.IsSoundLooping(channelID);
	}
	
	public static int PlayAPKSound(String soundFilename, float volume, boolean loop)
		throws Exception
	{
		return theGlobalManagers.javaSound.PlayAPKSound(soundFilename, volume, loop);
	}
	
	public static int PlaySound(int sfxID, float volume, int priority, boolean loop)
		throws Exception
	{
		// The final argument is fixed to JavaSound.INVALID_SOUNDCHANNEL, so callers of this
		// wrapper cannot pass a channel.
		return theGlobalManagers.javaSound.PlaySound(sfxID, volume, priority, loop, JavaSound.INVALID_SOUNDCHANNEL);
	}
	
	public static void StopSound(int channelID)
	{
		theGlobalManagers.javaSound.StopSound(channelID);
	}
	
	public static void PauseSound(int channelID)
	{
		theGlobalManagers.javaSound.PauseSound(channelID);
	}
	
	public static void ResumeSound(int channelID)
	{
		theGlobalManagers.javaSound.ResumeSound(channelID);
	}
	
	public static float GetSoundVolume(int channelID)
	{
		return theGlobalManagers.javaSound.GetSoundVolume(channelID);
	}
	
	public static void SetSoundVolume(int channelID, float fSetVol)
	{
		theGlobalManagers.javaSound.SetSoundVolume(channelID, fSetVol);
	}
	
	public static void StopAllSounds()
	{
		theGlobalManagers.javaSound.StopAllSounds();
	}
	
	public static void PauseAllSounds()
	{
		theGlobalManagers.javaSound.PauseAllSounds();
	}
	
	public static void ResumeAllSounds()
	{
		theGlobalManagers.javaSound.ResumeAllSounds();
	}
	
	public static void setResumedSFX(int channelID, int sfxID)
	{
		// Forwards to the native setResumeSFX; the music variant below does the same with
		// setResumeMusic.
		setResumeSFX(channelID, sfxID);
	}
	
	public static void setResumedMusic(int musicID)
	{
		setResumeMusic(musicID);
	}
	
	public static int GetVersionCode()
	{
		Context ctx = theGlobalManagers.context;
		// Stays 0 if the package lookup fails.
		int version = 0;
		try
		{
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("BaseActivity", e.getMessage());
		}
		return version;
	}

	public static void moveToBack()
	{
		// true lets the whole task move back even when this activity is not its root.
		theGlobalManagers.mainActivity.moveTaskToBack(true);
	}
	
	public static void showKeyboard()
	{
		// The keyboard manager exists only after a successful startup.
		theGlobalManagers.keyboardManager.showKeyboard(KeyboardManager.InputStyle.TEXT_INPUT_NORMAL);
	}
	
	public static void showKeyboardForName()
	{
		theGlobalManagers.keyboardManager.showKeyboard(KeyboardManager.InputStyle.TEXT_INPUT_NAME);
	}
	
	public static void showKeyboardForNameWithText(String existingText)
	{
		theGlobalManagers.keyboardManager.showKeyboardWithText(KeyboardManager.InputStyle.TEXT_INPUT_NAME, existingText);
	}
	
	public static void hideKeyboard()
	{
		theGlobalManagers.keyboardManager.hideKeyboard();
	}
	
	public static void startRecording(String targetFile)
	{
		theGlobalManagers.microphoneManager.startRecording(targetFile);
	}
	
	public static void stopRecording()
	{
		theGlobalManagers.microphoneManager.stopRecording();
	}
	
	public static int isRecording()
	{
		boolean isRec = theGlobalManagers.microphoneManager.isRecording();
		// Reported as 1 or 0 like HasInternetConnection.
		return isRec ? 1 : 0;
	}
	
	public static void disableScreenDimming()
	{
		Log.i("BaseActivity", "disabling screen dimming");
        theGlobalManagers.mainActivity.runOnUiThread(new Runnable()
            {
			    public void run()
			    {
			    	// Window flags are changed on the UI thread; this method returns before that
			    	// happens.
			    	theGlobalManagers.mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			    }
            }
			);
	}
	
	public static void enableScreenDimming()
	{
		Log.i("BaseActivity", "enabling screen dimming");
        theGlobalManagers.mainActivity.runOnUiThread(new Runnable()
            {
			    public void run()
			    {
			    	theGlobalManagers.mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			    }
            }
			);
	}
	
	/*************************************************************
	 * 
	 * NATIVE FUNCTIONS
	 *
	 *************************************************************/
	private static native void NitroInit(String basePath, String gameActivityName);
	/**
	 * Implemented in native code; NitroInit and NitroMain are called once per successful startup,
	 * in that order.
	 */
	private static native void NitroMain();
	private static native void setResumeSFX(int channelID, int sfxID);
	private static native void setResumeMusic(int musicID);
	private static native void nativePause();
	private static native void nativeResume();
	private static native void handleMenuButton();
	private static native void handleBackButton();
	private static native void handleSearchButton();
	private static native void handleDialogButton(int buttonID);
}
