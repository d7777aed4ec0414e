/*
 * Loads the wallpaper engine's native libraries in a fixed sequence and declares the native calls
 * that start, force-restart, start the default and end the wallpaper script.
 */
package com.selretro;

public class AwpNative {

	public static void loadLibraries() {
		System.loadLibrary("ezbase");
		System.loadLibrary("wiskia");
		System.loadLibrary("wiengine");
		System.loadLibrary("wisound");
		System.loadLibrary("box2d");
		System.loadLibrary("ezinterpolator");
		System.loadLibrary("ezpathiterator");
		System.loadLibrary("ezaction");
		System.loadLibrary("ezparticle");
		System.loadLibrary("eztransition");
		System.loadLibrary("ezphysics");
		System.loadLibrary("ezrt");
		System.loadLibrary("ezlwp");
		
		System.loadLibrary("adklwp");
	}

	/**
	 * Takes a script folder and an entry path; AwpService passes the lwp/adklwp.lwp folder with
	 * main.
	 */
	public static native void runLwp(String runScriptFolder, String runScriptPath, boolean spPreferencePlayer);

	public static native void forceRunLwp(String runScriptFolder,
			String runScriptPath, boolean spPreferencePlayer);

	public static native void runDefaultLwp();

	public static native void endLwp();
}
