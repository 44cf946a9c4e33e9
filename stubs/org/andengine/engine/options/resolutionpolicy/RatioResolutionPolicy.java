/*
 * Stand-in for AndEngine's RatioResolutionPolicy: the aspect ratio the surface keeps. With no
 * renderer here, the ratio itself is never read.
 */
package org.andengine.engine.options.resolutionpolicy;

public class RatioResolutionPolicy {

	public RatioResolutionPolicy(float pWidthRatio, float pHeightRatio) {
	}
}
