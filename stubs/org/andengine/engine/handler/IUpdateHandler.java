/*
 * Stand-in for AndEngine's IUpdateHandler: something a scene runs on every engine update.
 */
package org.andengine.engine.handler;

public interface IUpdateHandler {

	public void onUpdate(float pSecondsElapsed);
}
