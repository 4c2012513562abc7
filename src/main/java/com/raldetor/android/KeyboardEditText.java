package com.raldetor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

// This class is used to link to a invisible text edit ui
// This can be used to interface with the android soft keyboard, to get text input from the user
// It's hidden because the keyboard is handled, and all UI elements related to text entry are done in
// OpenGL, this just provides a text buffer and gets the text for use by the OpenGL UI
public class KeyboardEditText extends EditText
{
	// Manager pointer
	protected KeyboardManager mManager;
	
	// This is the last known string in the text box
	private String mLastKnownString;
	
	// Enables or disables sending update messages for when the IME changes the text buffer
	// This is needed because when setting text manually, messages should be ignored
	private boolean mEnableChangedMsg;
	
	// Constructor
	public KeyboardEditText(Context context)
	{
		super(context);
		
		mManager = null;
		mEnableChangedMsg = true;
		mLastKnownString = "";
	}
	
	// More EditText related constructors
	public KeyboardEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mManager = null;
		mEnableChangedMsg = true;
		mLastKnownString = "";
	}
	
	public KeyboardEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		mManager = null;
		mEnableChangedMsg = true;
		mLastKnownString = "";
	}
	
	// Set manager pointer
	public void setManager(KeyboardManager newManager)
	{
		mManager = newManager;
	}
	
	// Set string
	public void setString(final String newString)
	{
		// setString may be called off the UI thread, so the change is posted; mainActivity must
		// already be set.
		BaseManager.theGlobalManagers.mainActivity.runOnUiThread(new Runnable()
		{
			@Override
		    public void run()
		    {
				// Set text
				mEnableChangedMsg = false;	// We don't want to receive text changed updates here
				// setText fires onTextChanged synchronously, so the flag is off around it to keep
				// set text from being reported to the manager.
				setText(newString, TextView.BufferType.EDITABLE);
				// Puts the caret at the end; "abc" gives position 3.
				setSelection(newString.length());
				mEnableChangedMsg = true;
				
				// Remember what we set
				mLastKnownString = newString;
		    }
		});
	}
	
	// Clear string
	public void clearString()
	{
		setString("");
	}
	
	// On pre-IME key event
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		Log.i("KeyboardManager", "EditText - onKeyPreIme - " + keyCode);
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// Only key-up completes entry, so one back press reports completion once rather than
			// twice.
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
    			// On a back press, we should finish the text entry
    			if (mManager != null)
    		    	mManager.onTextEntryComplete();
			}
		}
		
		// Passing on super's result lets the back key still reach the IME and close it.
		return super.onKeyPreIme(keyCode, event);
	}

	// On text changed
	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		Log.i("KeyboardManager", "EditText - onTextChanged - " + text);
		
		// Get string
		String newString = text.toString();
		
		// Send update message, unless updates are disabled
		if (mManager != null)
		{
			if (mEnableChangedMsg)
			{
				// The manager gets the whole previous string and the whole new one, not the edited
				// range.
				mManager.onTextEntryChanged(mLastKnownString, newString);
			}
		}		
		
		// Remember what we know about the current string
		mLastKnownString = newString;
		
		// Do normal on text changed processing
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
}
