package com.raldetor.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * GL surface drawn above the window that forwards every touch event to native code.
 */
public class DSLibGLSurfaceView extends GLSurfaceView 
{
	private static final int TOUCHES_MAX = 8;

	// member variables
	
	// touch variables
	private int m_touchTypes[] = new int[TOUCHES_MAX];
	private int m_touchX[] = new int[TOUCHES_MAX];
	private int m_touchY[] = new int[TOUCHES_MAX];
	
	private DSLibRenderer mRenderer;
	
    public DSLibGLSurfaceView(Context context, boolean bOpenGL2x)
    {
        super(context);
        // On top of the window with an 8-bit alpha channel, so transparent pixels show what lies
        // behind the surface.
        setZOrderOnTop(true);
        // 8 bits each for RGBA, 16-bit depth, no stencil; the holder format below must match this
        // config.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        
        mRenderer = new DSLibRenderer(bOpenGL2x);
        setRenderer(mRenderer);
    }
    

    public DSLibGLSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setZOrderOnTop(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        
        // Views inflated from XML always use the renderer created with true.
        mRenderer = new DSLibRenderer(true);
        setRenderer(mRenderer);
    }
    
    
    // Get the renderer
    public DSLibRenderer getRenderer()
    {
    	return mRenderer;
    }
    
    // On pause
    @Override
	public void onPause()
    {
    	super.onPause();
    }

    
    // On resume
    @Override
	public void onResume()
    {
    	super.onResume();
    }

    
    // On touch event
    @Override 
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Let native code know we are beginning a touch event
    	nativeBeginTouchEvent();

    	int action_id = event.getAction();
    	// The pointer index is only set for POINTER_DOWN and POINTER_UP; other actions give 0. A
    	// pointer past the first TOUCHES_MAX (8) has no slot, so its down or up is not recorded.
    	int index_id = (((action_id) & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
    	// Only the first TOUCHES_MAX pointers are kept and sent
    	int pointer_count = Math.min(event.getPointerCount(), TOUCHES_MAX);
        
    	if (index_id < TOUCHES_MAX)
    	switch (action_id & MotionEvent.ACTION_MASK)
    	{
	        case MotionEvent.ACTION_DOWN:
		    	// Type codes sent to native: 0 down, 1 move, 3 up, 4 cancel.
		    	m_touchTypes[index_id] = 0x00;
	        	break;
	        	
	        case MotionEvent.ACTION_MOVE:
		    	// A move carries index 0 but may move every pointer, so each slot becomes a move.
		    	for (int i = 0; i < pointer_count; i++)
		    		m_touchTypes[i] = 0x01;
	            break;
	            
	        case MotionEvent.ACTION_UP:
		    	m_touchTypes[index_id] = 0x03;
	            break;
	            
	        case MotionEvent.ACTION_CANCEL:
	        	m_touchTypes[index_id] = 0x04;
	            break;
	            
	        case MotionEvent.ACTION_OUTSIDE:
	        	break;
	        	
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	m_touchTypes[index_id] = 0x00;
	            break;
	            
	        case MotionEvent.ACTION_POINTER_UP:
	        	m_touchTypes[index_id] = 0x03;
	            break;
	            
	        default:
	        	break;
        }			        
        
        // Add this touch to the native side
        for (int i = 0; i < pointer_count; i++)
        {
        	// Get the touch data
        	m_touchX[i] = (int)event.getX(i);
        	// Coordinates are truncated to int. Slot i is reused for pointer index i, and an entry
        	// whose type is 3 or 4 is sent with ignore set to 1.
        	m_touchY[i] = (int)event.getY(i);
        	
        	// Flag release and cancel touches
        	boolean bIgnore = (m_touchTypes[i] == 0x03) || (m_touchTypes[i] == 0x04);
        	
        	// Pass the touch data to the native side
        	nativeAddTouchData(m_touchX[i], m_touchY[i], m_touchTypes[i], bIgnore ? 1 : 0);
        }
        
    	// Let native code know we are ending a touch event
		nativeEndTouchEvent();
		
		// Return OK
    	return true;
    }
    

    // Native touch functions that are called directly from the UI thread
    static private native void nativeBeginTouchEvent();
    /**
     * Begin and end bracket each event; every add call for that event falls between them.
     */
    static private native void nativeEndTouchEvent();
    static private native void nativeAddTouchData(int x, int y, int type, int ignore);
}
