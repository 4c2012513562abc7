package com.raldetor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog that can be used for any simple dialogue that just displays info and has up to two buttons
 * Button callbacks are handled the same, but will return different number values
 *
 */
public class GenericDialogFragment extends DialogFragment
{
	// Invalid button ID
	public static final int INVALID_BUTTON_ID = -1;
	
	// The callback interface for returning dialog feedback to the original activity
    public interface GenericDialogListener
    {
        /**
         * buttonID is the ID given to setButton1Data or setButton2Data, not the DialogInterface
         * button constant.
         */
        public void onDialogButtonEvent(DialogFragment dialog, int buttonID);
    }
    
    // Strings to be displayed in the dialog
    String mTitle;
    String mMessage;

    // Button data
    int mPositiveButtonID;
    /**
     * A button whose ID is INVALID_BUTTON_ID is left off the dialog.
     */
    int mNegativeButtonID;
    String mPositiveButtonText;
    String mNegativeButtonText;

    // Use this instance of the interface to deliver action events
    GenericDialogListener mListener;
    
    // Default constructor
    public GenericDialogFragment()
    {
    	// By default both texts are empty and both buttons are off, so an unconfigured dialog
    	// shows no buttons.
    	mTitle = "";
    	mMessage = "";
    	mPositiveButtonID = INVALID_BUTTON_ID;
    	mNegativeButtonID = INVALID_BUTTON_ID;
    	mPositiveButtonText = "";
    	mNegativeButtonText = "";
    }
    
    // Setters for dialog string data
    public void setTitle(String newTitle)
    {
    	mTitle = newTitle;
    }
    
    public void setMessage(String newMessage)
    {
    	mMessage = newMessage;
    }
    
    /**
     * Button 1 is the positive button.
     */
    public void setButton1Data(int newID, String newText)
    {
    	mPositiveButtonID = newID;
    	mPositiveButtonText = newText;
    }
    
    /**
     * Button 2 is the negative button.
     */
    public void setButton2Data(int newID, String newText)
    {
    	mNegativeButtonID = newID;
    	mNegativeButtonText = newText;
    }
    
    // Onattach
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        try
        {
            // The host activity must implement GenericDialogListener; otherwise attaching fails
            // with a ClassCastException naming the activity.
            mListener = (GenericDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement GenericDialogListener");
        }
    }
    
    // Create dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A fragment recreated by the system gets its texts and buttons back from its saved state.
        if (savedInstanceState != null)
        {
        	mTitle = savedInstanceState.getString("title");
        	mMessage = savedInstanceState.getString("message");
        	mPositiveButtonID = savedInstanceState.getInt("positiveButtonID");
        	mNegativeButtonID = savedInstanceState.getInt("negativeButtonID");
        	mPositiveButtonText = savedInstanceState.getString("positiveButtonText");
        	mNegativeButtonText = savedInstanceState.getString("negativeButtonText");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        
        if (mPositiveButtonID != GenericDialogFragment.INVALID_BUTTON_ID)
        {
        	builder.setPositiveButton(mPositiveButtonText, new DialogInterface.OnClickListener()
        	{
        		// mListener is read at click time, so it refers to the activity attached at that
        		// moment.
        		public void onClick(DialogInterface dialog, int id)
        		{
        			// Send the positive button event back to the host activity
        			mListener.onDialogButtonEvent(GenericDialogFragment.this, 
        										  mPositiveButtonID);
        		}
        	});
        }

        if (mNegativeButtonID != GenericDialogFragment.INVALID_BUTTON_ID)
        {
        	builder.setNegativeButton(mNegativeButtonText, new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int id)
        		{
        			// Send the negative button event back to the host activity
        			mListener.onDialogButtonEvent(GenericDialogFragment.this,
        										  mNegativeButtonID);
        		}
        	});        	
        }
        
        // Create the AlertDialog and return it
        return builder.create();
    }
    
    // Save state
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("title", mTitle);
        outState.putString("message", mMessage);
        outState.putInt("positiveButtonID", mPositiveButtonID);
        outState.putInt("negativeButtonID", mNegativeButtonID);
        outState.putString("positiveButtonText", mPositiveButtonText);
        outState.putString("negativeButtonText", mNegativeButtonText);
    }
}
