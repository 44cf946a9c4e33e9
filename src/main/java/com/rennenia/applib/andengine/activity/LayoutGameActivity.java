/*
 * Lets a subclass supply a layout resource and the id of a RenderSurfaceView inside it; after
 * inflating, that view gets the engine as its renderer.
 */
package com.rennenia.applib.andengine.activity;

import org.andengine.opengl.view.RenderSurfaceView;

public abstract class LayoutGameActivity extends BaseGameActivity {

	@Override
	protected void onSetContentView() {
		setContentView(getLayoutID());
		mRenderSurfaceView = (RenderSurfaceView) findViewById(getRenderSurfaceViewID());
		mRenderSurfaceView.setRenderer(mEngine, this);
	}

	protected abstract int getLayoutID();

	protected abstract int getRenderSurfaceViewID();

}
