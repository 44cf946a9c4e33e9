package com.rennenia.applib.andengine.activity;

import java.io.IOException;

import android.os.Bundle;
import android.view.ViewGroup;

import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.IRendererListener;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.IGameInterface;

/**
 * A game screen on applib's AndEngine BaseActivity. The engine is made from
 * onCreateEngineOptions inside the four-argument onCreate, after the applib frame exists, and the
 * content is then set through onSetContentView. When the render surface first exists, the game is
 * created step by step (resources, scene, population), each step continuing from its callback,
 * and then runs.
 */
public abstract class BaseGameActivity extends BaseActivity implements IGameInterface, IRendererListener {

	protected Engine mEngine;
	protected RenderSurfaceView mRenderSurfaceView;

	/**
	 * This is set once and never cleared, so a GL surface created again later does not reload
	 * resources or rebuild the scene.
	 */
	private boolean mGameCreationStarted;
	private boolean mGameCreated;
	/**
	 * This starts true, and mGameCreated starts false, so an onResume before population does not
	 * start the engine.
	 */
	private boolean mGamePaused = true;

	/**
	 * Every onCreate of the chain reaches this one. The applib frame must exist before the content
	 * is set, so super runs first, then the engine is made, then the content is set.
	 */
	@Override
	protected void onCreate(Bundle pSavedInstanceState, int pFeatures, int pRequestedClients,
			int pServersettings) {
		super.onCreate(pSavedInstanceState, pFeatures, pRequestedClients, pServersettings);
		// The engine must exist before onSetContentView, because the render view takes it as its
		// renderer.
		mEngine = new Engine(onCreateEngineOptions());
		onSetContentView();
	}

	/**
	 * Sets a full-size render view as the content. LayoutGameActivity takes it from a layout
	 * instead.
	 */
	protected void onSetContentView() {
		mRenderSurfaceView = new RenderSurfaceView(this);
		mRenderSurfaceView.setRenderer(mEngine, this);
		setContentView(mRenderSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onSurfaceCreated(GLState pGLState) {
		// Only the first surface creation starts the game. Later ones only rebuild GL state in the
		// engine.
		if (!mGameCreationStarted) {
			mGameCreationStarted = true;
			onCreateGame();
		}
	}

	@Override
	public void onSurfaceChanged(GLState pGLState, int pWidth, int pHeight) {
	}

	/**
	 * Each step starts from the previous step's callback, so a subclass may finish a step later
	 * and the next step waits for it. An IOException at any step becomes a RuntimeException.
	 */
	private void onCreateGame() {
		final OnPopulateSceneCallback populateSceneCallback = new OnPopulateSceneCallback() {
			@Override
			public void onPopulateSceneFinished() {
				// The engine first starts here. Until this point, onResume leaves it stopped.
				mGameCreated = true;
				onResumeGame();
			}
		};
		final OnCreateSceneCallback createSceneCallback = new OnCreateSceneCallback() {
			@Override
			public void onCreateSceneFinished(Scene pScene) {
				mEngine.setScene(pScene);
				try {
					onPopulateScene(pScene, populateSceneCallback);
				} catch (IOException e) {
					throw new RuntimeException("onPopulateScene failed", e);
				}
			}
		};
		final OnCreateResourcesCallback createResourcesCallback = new OnCreateResourcesCallback() {
			@Override
			public void onCreateResourcesFinished() {
				try {
					onCreateScene(createSceneCallback);
				} catch (IOException e) {
					throw new RuntimeException("onCreateScene failed", e);
				}
			}
		};
		try {
			onCreateResources(createResourcesCallback);
		} catch (IOException e) {
			throw new RuntimeException("onCreateResources failed", e);
		}
	}

	@Override
	public void onResumeGame() {
		mEngine.start();
		mGamePaused = false;
	}

	@Override
	public void onPauseGame() {
		mGamePaused = true;
		mEngine.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mRenderSurfaceView.onResume();
		// The engine resumes only when the game exists and is paused. This keeps it from starting
		// before population or starting twice.
		if (mGameCreated && mGamePaused) {
			onResumeGame();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRenderSurfaceView.onPause();
		if (!mGamePaused) {
			onPauseGame();
		}
	}

	public TextureManager getTextureManager() {
		return mEngine.getTextureManager();
	}

	public FontManager getFontManager() {
		return mEngine.getFontManager();
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return mEngine.getVertexBufferObjectManager();
	}
}
