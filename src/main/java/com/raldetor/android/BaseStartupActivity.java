package com.raldetor.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// This class handles the game startup process
// The startup process sets up the game's folder on external storage
// The UI is separated from the main startup process - so the main startup process is done
// in an asynchronous task thread, and a progress dialog can be displayed during this time
public class BaseStartupActivity extends Activity implements MyTaskCompleteCallback
{	
	// Asynchronous task and progress dialog used for critical startup processes
	private GameStartupTask m_gameStartupTask;
    /**
     * Nothing in this class creates this dialog, so it stays null unless a subclass assigns it.
     */
    protected ProgressDialog m_progressDialog;
    
    // Activity context
    public Context m_startupContext;
	
    // Connection type flags
	public boolean m_connectedWifi;
	public boolean m_connectedMobile;
    
	// Dialog index offset
	public int m_dialogIndexOffset;


	// Process callbacks
	public void onCompleteCallback(MyAsyncTask asyncTask, int reference)
	{
		// Only the startup reference closes this screen; any other value, including
		// FAILURE_CALLBACK, leaves the activity open.
		if (reference == MyTaskCompleteCallback.GAME_STARTUP_CALLBACK)
		{
			// RESULT_OK goes to whichever activity started this one for a result, and is set
			// before finish() so it is delivered.
			setResult(RESULT_OK);
			finish();
		}
	}

	// Constructor
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set layout
		setContentView(R.layout.loading_screen);
		

        // Nullify values
        m_gameStartupTask = null;
        m_progressDialog = null;
		// The startup context is this activity itself.
		m_startupContext = this;
		m_dialogIndexOffset = 0;
	}
    
    
    // OnStart
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
        // onStart runs every time the activity becomes visible again, so the task is started again
        // on each such return until finish() takes effect. Without read-write storage nothing is
        // started, and the screen stays because back is disabled.
        boolean externalStorageAvailable = checkExternalStorage();
        
        if (externalStorageAvailable)
        	beginGameStartupTask();     	
    }


    // On resume
    @Override
    protected void onResume()
    {
    	super.onResume();
    }

    
    // On pause
    @Override
    protected void onPause()
    {
    	super.onPause();
    }

    
    // On stop
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
	
    // On destroy
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();

        // Clean up dialog
        if (m_progressDialog != null)
        {
	    	// Dismissing here keeps the dialog window from outliving the activity.
	    	m_progressDialog.dismiss();
        	m_progressDialog = null;
        }
    }
    
    
    // On back pressed
    @Override
    public void onBackPressed()
    {
    	// Not calling super.onBackPressed() is what disables back; the default would finish the
    	// activity.
    	Log.d("BaseStartupActivity", "onBackPressed");
    	
    	// Back is disabled on this screen
    }
    

    // Checks if external storage is available for reading and writing
    private boolean checkExternalStorage()
    {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; read-only media fails because startup has to create folders.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media, which is not enough
        }
        else
        {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }

        return mExternalStorageAvailable;
    }
    
    
    // Create game directory on the external storage device
    protected void createExternalDir(String subDir)
    {
    	try
    	{
        	// Path is storage root + package name + subDir. For example, package com.example.game
        	// and subDir "sound" give <root>/com.example.game/sound.
        	String baseExternalPath = (Environment.getExternalStorageDirectory()).getAbsolutePath()
        							+ File.separatorChar + this.getPackageName();
        	
        	String targetExternalPath;        	
            targetExternalPath = baseExternalPath + File.separatorChar + subDir;	            
            
            File outDir = new File(targetExternalPath);
	        if (!outDir.exists())
	        {
	        	// Directory doesn't exist, so create it
	            Log.i("BaseStartupActivity", "Making Directory: " + targetExternalPath);
	            
	            // mkdir creates one level only, so the package folder made by doGameStartup must
	            // exist first.
	            outDir.mkdir();
	        }
    	}
        
        catch (Exception e)
        {
        	Log.e("BaseStartupActivity", e.getMessage());
        }
    }
    
    
    // Handles startup things that are necessary for the game to launch 
    // Sets up folders used by the game automatically
    protected void doGameStartup()
    {
    	// Creates only the package root folder that every other path here sits under.
    	try
    	{
        	String targetExternalPath;
            String baseExternalPath = (Environment.getExternalStorageDirectory()).getAbsolutePath()
            						+ File.separatorChar + this.getPackageName();

            // Folder to dump non-zipped data into
            targetExternalPath = baseExternalPath;            
            File outDir = new File(targetExternalPath);
            
	        if (!outDir.exists())
	        {
	        	// Folder doesn't exist, so create it
	            Log.i("doGameStartup", "Making Directory: " + targetExternalPath);
	            
	            outDir.mkdir();
	        }     
    	}
        
        catch (Exception e)
        {
        	Log.e("BaseStartupActivity", e.getMessage());
        }
    }
    
    
    /**
     * Recursive asset mirror: a path that lists no children is copied as a file, otherwise it
     * becomes a folder and each child is visited. An empty asset folder also lists nothing and
     * goes to copyFile, where open fails and is only logged.
     */
    protected void copyFileOrDir(String path)
    {
	    AssetManager assetManager = getAssets();
	    String assets[] = null;
	    try
	    {
	        assets = assetManager.list(path);
	        if (assets.length == 0)
	        {
	            Log.i("copyFileOrDir", "assets.length == 0, path: " + path);
	        	copyFile(path);
	        }
	        else
	        {
	            Log.i("copyFileOrDir", "assets.length != 0, path: " + path);
	        	String targetExternalPath;
	        	String baseExternalPath = Environment.getExternalStorageDirectory().getAbsolutePath()
	        							+ File.separatorChar + this.getPackageName();
	        	
	        	// For example, asset path "data/levels" maps to <root>/<package>/data/levels.
	        	targetExternalPath = baseExternalPath + File.separatorChar + path;
            
	            File outDir = new File(targetExternalPath);
		        if (!outDir.exists())
		        {
		        	// Directory doesn't exist, so create it
		            Log.i("copyFileOrDir", "Making Directory: " + targetExternalPath);
		            
		            // The folder is created before its children are copied, because copyFile
		            // writes into it.
		            outDir.mkdir();
		        }
	        	
	            for (String asset : assets)
	            {
		            Log.i("copyFileOrDir", "Copying asset: " + path + File.separatorChar + asset);
	                // Asset paths use '/', which is File.separatorChar on Android, so the joined
	                // path works both for the asset lookup and for the target file.
	                copyFileOrDir(path + File.separatorChar + asset);
	            }
	        }	        
	    }
	    catch (IOException ex)
	    {
	        Log.e("BaseStartupActivity", "I/O Exception", ex);
	    }
    }    
    

    /**
     * Copies one asset to the same relative path under the package folder, overwriting any
     * existing file there.
     */
    protected void copyFile(String filename)
    {

        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;
        
        String newFileName = "";
        
        try
        {
        	String theExternalPath = Environment.getExternalStorageDirectory().getAbsolutePath() 
									+ File.separatorChar + this.getPackageName();

        	newFileName = theExternalPath + File.separatorChar + filename;
                                     
        	Log.i("copyFile", "Copying file: " + filename + " to " + newFileName);            	
        	
            in = assetManager.open(filename);
            out = new FileOutputStream(newFileName);

            // Copies in 16384-byte chunks; only `read` bytes of each chunk are written because the
            // last read is usually short.
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
              out.write(buffer, 0, read);
            }
            
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;

        }
        
	    catch (Exception e)
	    {
	        Log.e("BaseStartupActivity", e.getMessage());
	    }
        finally
        {
            // Streams left open by a failed copy are closed here
            try
            {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    
    // Dialog creation
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Returning null means no dialog is built for any id.
    	return null;
    }
    

    // Start the main game startup async task
    private void beginGameStartupTask()
    {
		// execute() runs doInBackground on a worker thread and onPostExecute back on the UI
		// thread.
		m_gameStartupTask = (GameStartupTask) new GameStartupTask(this, MyTaskCompleteCallback.GAME_STARTUP_CALLBACK).execute();
    }
    

	// This Async Task runs the game startup work off the UI thread
    private class GameStartupTask extends MyAsyncTask
    {
		// Constructor
        public GameStartupTask(MyTaskCompleteCallback completionCallback,
				int taskReference) 
        {
			super(completionCallback, taskReference);
		}
        

        // Called on progress update
    	@Override
    	public void onProgressUpdate(ProgressMessage... progress)
    	{
    		// Progress messages are dropped while no dialog exists; only the first message of each
    		// batch is shown.
    		if (m_progressDialog != null)
    			m_progressDialog.setMessage(progress[0].theMessage);
    	}
    	
    	
    	@Override
        protected Boolean doInBackground(String... params) 
        {
    		try
    		{
    			// doGameStartup catches its own exceptions and this method always returns true, so
    			// onPostExecute always takes the success branch.
    			doGameStartup();
    		}
    		
    		catch (Exception ex)
    		{	
    			// Do nothing
    		}
            
    		Log.d("CopyFilesTask", "Finished copying");

            return true;
        }

    	
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
            	Log.d("GameStartupTask", "onPostExecute succeed");
                // This runs on the UI thread, so the callback may call finish() directly.
                completionCallback.onCompleteCallback(this, taskReference);
            }
            
            else
            {
            	Log.d("GameStartupTask", "onPostExecute failure");
                completionCallback.onCompleteCallback(this, MyTaskCompleteCallback.FAILURE_CALLBACK);
            }
             

        }
    }
}
