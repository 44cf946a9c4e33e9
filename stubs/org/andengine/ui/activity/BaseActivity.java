/*
 * Stand-in for AndEngine's BaseActivity: the plain Activity that applib's AndEngine BaseActivity
 * extends. Nothing here is final, so every lifecycle method can be overridden.
 */
package org.andengine.ui.activity;

import android.app.Activity;

/**
 * Empty, unlike AndEngine's BaseActivity, which adds helper methods of its own.
 */
public abstract class BaseActivity extends Activity {
}
