/*
 * Base for managers that must implement resetManager; also holds the shared theGlobalManagers
 * registry.
 */
package com.raldetor.android;

public abstract class BaseManager
{
	public BaseManager()
	{
	}
	
	abstract public void resetManager();
	public void updateManager()
	{
		
	}
	
	public static GlobalManagers theGlobalManagers = null;
	
}
