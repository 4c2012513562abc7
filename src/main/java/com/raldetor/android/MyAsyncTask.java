package com.raldetor.android;

import android.os.AsyncTask;

// Abstract asynchronous class that contains a callback interface for returning a value upon completion of the task
public abstract class MyAsyncTask extends AsyncTask<String, ProgressMessage, Boolean> 
{
	/**
	 * Callback and reference are fixed at construction and passed back when the task completes.
	 */
	protected final MyTaskCompleteCallback completionCallback;

	protected final int taskReference;
	
	
    // Constructor
    public MyAsyncTask(MyTaskCompleteCallback cb, int ref)
    {
    	completionCallback = cb;
    	taskReference = ref;
    }
}
