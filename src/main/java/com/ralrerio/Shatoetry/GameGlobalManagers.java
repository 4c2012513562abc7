/*
 * Adds a Facebook fragment slot, null by default, to shared managers.
 */
package com.ralrerio.Shatoetry;

import com.raldetor.android.GlobalManagers;

public class GameGlobalManagers extends GlobalManagers
{
	public FacebookFragment facebookFragment = null;
}
