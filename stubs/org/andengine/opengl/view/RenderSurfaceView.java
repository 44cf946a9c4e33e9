/*
 * Stand-in for AndEngine's RenderSurfaceView: a plain View (no GL surface) that can come from a
 * layout. setRenderer keeps the engine and the listener. Once attached to a window it tells the
 * listener the surface was created, and its size whenever that is known; touches on it go to the
 * engine.
 */
package org.andengine.opengl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.opengl.util.GLState;

public class RenderSurfaceView extends View {

	private final GLState mGLState = new GLState();
	private Engine mEngine;
	private IRendererListener mRendererListener;

	public RenderSurfaceView(Context pContext) {
		super(pContext);
	}

	public RenderSurfaceView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public void setRenderer(Engine pEngine, IRendererListener pRendererListener) {
		mEngine = pEngine;
		mRendererListener = pRendererListener;
	}

	public Engine getEngine() {
		return mEngine;
	}

	public IRendererListener getRendererListener() {
		return mRendererListener;
	}

	/**
	 * Does nothing here; the real view's onResume and onPause resume and pause its GL render
	 * thread.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mRendererListener != null) {
			mRendererListener.onSurfaceCreated(mGLState);
			if (getWidth() > 0 && getHeight() > 0) {
				mRendererListener.onSurfaceChanged(mGLState, getWidth(), getHeight());
			}
		}
	}

	@Override
	protected void onSizeChanged(int pWidth, int pHeight, int pOldWidth, int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
		if (mRendererListener != null && isAttachedToWindow()) {
			mRendererListener.onSurfaceChanged(mGLState, pWidth, pHeight);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		if (mEngine == null) {
			return super.onTouchEvent(pEvent);
		}
		mEngine.onTouch(this, pEvent);
		return true;
	}
}
