package com.raldetor.android;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

// This class contains all the functionality needed to interface with the android on screen keyboard
// The game can display the keyboard and get the text entry
// this class handles creating an invisible text edit ui control to link with the ime
public class KeyboardManager extends BaseManager
{
	/**
	 * The style only changes the input type flags set in showKeyboard.
	 */
	enum InputStyle
	{
		TEXT_INPUT_NORMAL,
		TEXT_INPUT_NAME
	};
	
	KeyboardEditText mTextEdit;
	
	// Constructor
	public KeyboardManager()
	{
		// Create text edit control
		// Needs theGlobalManagers.context and mainActivity set, and MainLayout in the current
		// content view. It must run on the UI thread because it creates and adds a view.
		mTextEdit = new KeyboardEditText(BaseManager.theGlobalManagers.context);
		mTextEdit.setManager(this);		
		mTextEdit.setFocusable(true);
		mTextEdit.setFocusableInTouchMode(true);	// If the user touches, make focusable (why this isn't built in I don't know...)
		// Zero size keeps the field out of sight while it can still take focus and link to the
		// IME.
		mTextEdit.setWidth(0);
		mTextEdit.setHeight(0);
		
		// Set position of the text edit, to the right of the GL surface view
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
		// Zero-size layout placed to the right of the GL view.
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.GLSurfaceView1);
		
		// Add text edit to the main UI layout
		RelativeLayout relLay = (RelativeLayout) BaseManager.theGlobalManagers.mainActivity.findViewById(R.id.MainLayout);
		relLay.addView(mTextEdit, lp);
		
		// Plain text input
		mTextEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		
		// Set callback listener
		mTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				Log.i("KeyboardManager", "onEditorAction");
				
				boolean handled = false;
				// Only IME_ACTION_DONE is consumed; every other action returns false and falls
				// back to default handling.
				switch(actionId)
				{
					case EditorInfo.IME_ACTION_NONE:
						Log.i("KeyboardManager", "actionId: " + actionId);
						break;

					case EditorInfo.IME_ACTION_GO:
						Log.i("KeyboardManager", "actionId: " + actionId);
						break;
						
					case EditorInfo.IME_ACTION_SEARCH:
						Log.i("KeyboardManager", "actionId: " + actionId);
						break;
						
					case EditorInfo.IME_ACTION_SEND:
						Log.i("KeyboardManager", "actionId: " + actionId);
						break;
						
					case EditorInfo.IME_ACTION_NEXT:
						Log.i("KeyboardManager", "actionId: " + actionId);
						break;
						
					case EditorInfo.IME_ACTION_DONE:
						handled = true;
						// Indicate we should parse new text
						String enteredText = mTextEdit.getText().toString();
						Log.i("KeyboardManager", "Entered text: " + enteredText);
						onTextEntryComplete();
						break;
						
					default:
						Log.i("KeyboardManager", "actionId: " + actionId);
						break;
				}

				return handled;
			}
		});
	}


	// Show the keyboard function
	public void showKeyboard(InputStyle inStyle)
	{
		Log.i("KeyboardManager", "Showing keyboard");
		
		// Clear the current string
		mTextEdit.clearString();
		
		// Set the input style
		switch (inStyle)
		{			
			case TEXT_INPUT_NAME:
			    mTextEdit.setInputType(InputType.TYPE_CLASS_TEXT | 
			    					   InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
				break;
			
			default:
			    mTextEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
		}
		
		// Request focus, this should bring up the keyboard
		if (mTextEdit.requestFocus())
		{
			// Show the soft keyboard
			InputMethodManager imm = (InputMethodManager) BaseManager.theGlobalManagers.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
			imm.showSoftInput(mTextEdit, InputMethodManager.SHOW_FORCED);
		}		
		else
		{
			Log.i("KeyboardManager", "Request focus failed");
		}	
	}
	
	
	// Show keyboard with text
	public void showKeyboardWithText(InputStyle inStyle, String text)
	{
		showKeyboard(inStyle);
		// Both calls go through runOnUiThread in the same order, so the clear is applied before
		// this text.
		mTextEdit.setString(text);
	}
		
	
	// Hide keyboard
	public void hideKeyboard()
	{
		Log.i("KeyboardManager", "Hiding keyboard");
		
		// Clear the current string
		mTextEdit.clearString();
		
		// Request focus
		if (mTextEdit.requestFocus())
		{
			// The window token comes from the focused text field; this code only hides when focus
			// is obtained.
			InputMethodManager imm = (InputMethodManager) BaseManager.theGlobalManagers.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
		}
		else
		{
			Log.i("KeyboardManager", "Request focus failed");
		}
	}
	
	
	// Called when text entry is complete
	public void onTextEntryComplete()
	{
		// Native method; the library must be loaded before text entry can finish.
		handleTextEntryComplete();
	}


	// Called when text entry changes
	public void onTextEntryChanged(String oldString, String newText)
	{
		updateCurrentTextEntry(oldString, newText);
	}
	
	
	// JNI callback for text entry complete
	static private native void handleTextEntryComplete();
	
	// JNI callback for text entry changed
	static private native void updateCurrentTextEntry(String oldString, String newString);


	// Reset manager
	@Override
	public void resetManager()
	{
		// The keyboard manager doesn't really get reset
		// but this must be defined since it's an abstract function from the base class
	}
}
