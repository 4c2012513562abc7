package com.raldetor.android;

// Object which can send status messages from the async tasks to the UI thread
public class ProgressMessage
{
    /**
     * Text shown in the progress dialog by onProgressUpdate.
     */
    final String theMessage;

    // Constructor
    ProgressMessage(String progress)
    {
    	theMessage = progress; 
    }	
}
