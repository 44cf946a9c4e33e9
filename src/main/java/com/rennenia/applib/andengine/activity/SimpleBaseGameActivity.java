/*
 * Turns the engine's callback-based resource, scene and populate steps into plain synchronous
 * hooks: each final override runs the subclass method and then reports completion to the callback
 * straight away.
 */
package com.rennenia.applib.andengine.activity;

import java.io.IOException;

import org.andengine.entity.scene.Scene;
import org.andengine.ui.IGameInterface;

public abstract class SimpleBaseGameActivity extends BaseGameActivity {


	@Override
	public final void onCreateResources(IGameInterface.OnCreateResourcesCallback pOnCreateResourcesCallback)
			throws IOException {
		onCreateResources();
		pOnCreateResourcesCallback.onCreateResourcesFinished();
	}

	@Override
	public final void onCreateScene(IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback)
			throws IOException {
		final Scene scene = onCreateScene();
		pOnCreateSceneCallback.onCreateSceneFinished(scene);
	}

	@Override
	public final void onPopulateScene(Scene pScene, IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback)
			throws IOException {
		// Population has no subclass hook; it only signals that it finished.
		pOnPopulateSceneCallback.onPopulateSceneFinished();
	}
	
	protected abstract void onCreateResources();

	protected abstract Scene onCreateScene();
}
