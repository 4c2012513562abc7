package com.raldetor.android;

// Interface which handles the callback from an asynchronous task
public interface MyTaskCompleteCallback
{
    /**
     * reference is the task's taskReference, or FAILURE_CALLBACK when the task reports failure.
     */
    public void onCompleteCallback(MyAsyncTask source, int reference);	
    

    // These define the action that should be taken by the interface
    public static final int DOWNLOAD_CALLBACK = 1;
    public static final int UNZIP_CALLBACK = 2;
    public static final int FAILURE_CALLBACK = 3;
    public static final int GAME_STARTUP_CALLBACK = 4;
}
