/*
 * Pairs each licensable feature with the key checkFeature looks up and the display name that
 * getUnlicensedMessage puts into its text.
 */
package com.zalvolin.lm;

public enum Feature {
	Debugger("feature_debugger", "RoboVM debugger"), IBIntegrator("feature_interfacebuilder",
	    "RoboVM Interface Builder integration"), LibBuilder("feature_libbuilder", "RoboVM library builder");

	final String featureKey;
	final String displayName;

	private Feature(String featureKey, String displayName) {
		this.featureKey = featureKey;
		this.displayName = displayName;
	}
}
