package com.baidu.location;

/**
 * Stand-in for the location SDK's listener (not served on Maven Central): receives each fix.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
