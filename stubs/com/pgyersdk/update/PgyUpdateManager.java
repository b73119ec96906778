package com.pgyersdk.update;

/**
 * Stand-in for the app-update check service (not served by a registry). The app registers no update check
 * in this tree; unregister() has nothing to undo.
 */
public class PgyUpdateManager {
	public static void unregister() {
	}
}
