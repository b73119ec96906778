/*
 * Contract for a byte link to a terminal: init first, then connect; read takes only bytes already
 * arrived, send writes, and disconnect or destroy end the link.
 */
package com.mf.mpos.message.channel;

import android.content.Context;

import java.io.IOException;

/**
 * 与终端之间的字节通道（蓝牙或音频）
 */
public interface CommChannel {

	void init(Context context);

	/**
	 * 连接设备，成功返回 true
	 */
	boolean connect(String address);

	void disconnect();

	/**
	 * 释放通道，之后需重新 init
	 */
	void destroy();

	boolean isConnected();

	/**
	 * 可立即读取的字节数
	 */
	int available() throws IOException;

	/**
	 * 不阻塞：最多读取 len 个已到达的字节，返回读取的字节数
	 */
	int read(byte[] buffer, int offset, int len) throws IOException;

	/**
	 * 返回发送的字节数
	 */
	int send(byte[] buffer, int offset, int len) throws IOException;

	/**
	 * 丢弃尚未读取的输入
	 */
	void clearInput() throws IOException;
}
