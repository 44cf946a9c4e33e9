/*
 * Stand-in for AndEngine's Engine, with no GL. It keeps the scene, camera, options and the
 * texture, font and vertex-buffer managers. While started it updates the scene every 1/60 s on the
 * main thread (a Handler on the main looper), passing the seconds that really went by. A
 * MotionEvent from the render view becomes a TouchEvent in camera units (view pixels scaled to the
 * camera's size) and goes to the scene.
 */
package org.andengine.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Engine {

	private static final int FRAMES_PER_SECOND = 60;

	private final EngineOptions mEngineOptions;
	private final Camera mCamera;
	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Scene mScene;
	private boolean mRunning;
	private long mStartTime;
	private long mFrames;
	private long mLastTick;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			float seconds = (now - mLastTick) / 1000f;
			mLastTick = now;
			if (mScene != null) {
				// Runs on the main thread; AndEngine updates the scene on its own update thread.
				mScene.onUpdate(seconds);
			}
			if (mRunning) {
				postNextFrame();
			}
		}
	};

	public Engine(EngineOptions pEngineOptions) {
		mEngineOptions = pEngineOptions;
		mCamera = pEngineOptions.getCamera();
	}

	public synchronized void start() {
		if (!mRunning) {
			mRunning = true;
			mStartTime = SystemClock.uptimeMillis();
			mFrames = 0;
			mLastTick = mStartTime;
			postNextFrame();
		}
	}

	public synchronized void stop() {
		if (mRunning) {
			mRunning = false;
			mHandler.removeCallbacks(mFrame);
		}
	}

	/**
	 * Frame n runs n/60 s after the start, so the rate stays 60 per second with whole milliseconds.
	 */
	private void postNextFrame() {
		mFrames++;
		mHandler.postAtTime(mFrame, mStartTime + mFrames * 1000 / FRAMES_PER_SECOND);
	}

	public boolean isRunning() {
		return mRunning;
	}

	public Scene getScene() {
		return mScene;
	}

	public void setScene(Scene pScene) {
		mScene = pScene;
	}

	public EngineOptions getEngineOptions() {
		return mEngineOptions;
	}

	public Camera getCamera() {
		return mCamera;
	}

	public TextureManager getTextureManager() {
		return mTextureManager;
	}

	public FontManager getFontManager() {
		return mFontManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return mVertexBufferObjectManager;
	}

	/**
	 * Hands a touch on the render view to the scene, in camera units. A view that has no size yet
	 * counts one pixel as one unit.
	 */
	public boolean onTouch(View pView, MotionEvent pMotionEvent) {
		if (mScene == null) {
			return false;
		}
		float scaleX = pView.getWidth() > 0 ? mCamera.getWidth() / pView.getWidth() : 1;
		float scaleY = pView.getHeight() > 0 ? mCamera.getHeight() / pView.getHeight() : 1;
		float x = mCamera.getXMin() + pMotionEvent.getX() * scaleX;
		float y = mCamera.getYMin() + pMotionEvent.getY() * scaleY;
		// Given to the scene at once; AndEngine queues touches for its update thread.
		return mScene.onSceneTouchEvent(new TouchEvent(pMotionEvent.getActionMasked(), x, y, pMotionEvent));
	}
}
