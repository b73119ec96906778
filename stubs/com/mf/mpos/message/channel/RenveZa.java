package com.mf.mpos.message.channel;

import android.content.Context;

/**
 * Stand-in for the reader SDK's headset-jack (audio) channel, a device driver that is not available
 * here. No audio reader can be attached, so it never connects and carries no bytes; the Bluetooth
 * channel is the one the screens use.
 */
public class RenveZa implements CommChannel {

	@Override
	public void init(Context context) {
	}

	@Override
	public boolean connect(String address) {
		return false;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public int available() {
		return 0;
	}

	@Override
	public int read(byte[] buffer, int offset, int len) {
		return 0;
	}

	@Override
	public int send(byte[] buffer, int offset, int len) {
		return 0;
	}

	@Override
	public void clearInput() {
	}
}
