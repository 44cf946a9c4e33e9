package com.rennenia.applib.activity;

/**
 * Implemented by a screen that plays background music in a loop while it has focus.
 */
public interface IBackgroundSoundActivity {

	/** The raw resource id of the music. */
	public int getBackgroundSoundID();

}
