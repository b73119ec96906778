/*
 * Implements IComm over a plain TCP SocketChannel. connect() opens a fresh channel in non-blocking
 * mode so a Selector can bound the connect by connectTimeout. It then discards any bytes already
 * waiting, turns blocking mode back on and takes the socket's streams for send and recv. reset
 * drains unread input through the shared 1024-byte buffer, and disconnect forgets the channel so
 * the next connect() starts anew.
 */
package com.pax.commonlib.comm;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class CommTcp implements IComm {
	private String ipAddress;
	private int port;
	private int connectTimeout;
	private int transTimeout;

	private OutputStream outputStream;
	private InputStream inputStream;
	private volatile boolean cancelled;
	private boolean connected;

	private SocketChannel channel;
	/**
	 * Scratch space for discarding input in connect and reset; its contents are never used.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(1024);

	public CommTcp(String ipAddr, int port, int connectTimeout, int transTimeout) {
		this.ipAddress = CommonUtils.formatIpAddress(ipAddr);
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.transTimeout = transTimeout;
	}

	@Override
	public void cancelRecv() {
		cancelled = true;
	}

	@Override
	public void connect() throws CommException {
		Selector selector = null;
		try {
			InetSocketAddress socketAddr = new InetSocketAddress(ipAddress, port);

			channel = SocketChannel.open();
			// Non-blocking mode makes connect return at once so the wait below can be limited by
			// the selector.
			channel.configureBlocking(false);

			selector = Selector.open();
			SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
			channel.connect(socketAddr);
			// Waits up to connectTimeout milliseconds for the connect to become ready; a
			// connectTimeout of 0 makes select wait without limit.
			if (selector.select(connectTimeout) == 0) {
				AppDebug.w("CommTcp", "no channel ready!");
				throw new IOException("No channel ready!");
			}
			if (!key.isConnectable()) {
				AppDebug.e("CommTcp", "not connectable!");
				throw new IOException("Not connectable!");
			}
			// finishConnect completes the pending connect and throws if the peer refused it.
			if (!channel.finishConnect()) {
				AppDebug.w("CommTcp", "not connected!");
				throw new IOException("Not connected!");
			}
			// Cancelling invalidates the key; blocking mode cannot be turned back on while the
			// channel still has a valid key.
			key.cancel();

			// drain any pending data before switching to blocking mode
			while(channel.read(buffer) > 0)
				((Buffer) buffer).clear();

			// Reads through the streams of channel.socket() require the channel to be in blocking
			// mode.
			channel.configureBlocking(true);

			outputStream = channel.socket().getOutputStream();
			inputStream = channel.socket().getInputStream();
			connected = true;
			AppDebug.i("CommTcp", "tcp connected!");

		} catch (Exception e) {
			e.printStackTrace();
			// A half-opened channel is closed on failure, while the selector is closed in finally
			// on every path.
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException ignored) {
				}
			}
			throw new CommException(-131073);
		} finally {
			if (selector != null) {
				try {
					selector.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	public void disconnect() throws CommException {
		try {
			AppDebug.i("CommTcp", "closing...");
			if (connected) {
				channel.socket().shutdownInput();
				channel.socket().shutdownOutput();
				channel.close();
				AppDebug.i("CommTcp", "ip client closed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131076);
		} finally {
			channel = null;
			outputStream = null;
			inputStream = null;
			connected = false;
			AppDebug.i("CommTcp", "close finally");
		}
	}

	@Override
	public com.pax.commonlib.comm.IComm.ConnectStatus getConnectStatus() {
		return connected ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public int getTransTimeout() {
		return transTimeout;
	}

	@Override
	public byte[] recv(int recvLen) throws CommException {
		if (recvLen == 0)
			return new byte[0];

		byte[] res;
		int avail;
		byte[] buf = new byte[recvLen];

		try {
			// Before connect channel is null, so the timeout is skipped and inputStream.read
			// throws, reported as -131075.
			if (channel != null)
				channel.socket().setSoTimeout(transTimeout);
			// cancelled is cleared on entry; a cancelRecv from another thread is noticed only
			// between reads.
			for (avail = 0, cancelled = false; avail < recvLen; ) {
				if (cancelled) {
					AppDebug.w("CommTcp",
							"recv cancelled! currently recved " + avail);
					throw new CommException(-131079);
				}
				int b = inputStream.read(buf, avail, recvLen - avail);
				// End of stream returns partial data if any: recvLen 8 with reads of 5 then -1
				// gives 5 bytes; with nothing read it is an error.
				if (b < 0) {
					if (avail > 0)
						break;
					throw new IOException("Conntection reset");
				}
				if (b == 0) {
					AppDebug.w("CommTcp", "tcp recv timed out!");
					break;
				}
				avail += b;
				AppDebug.d("CommTcp", "recved " + b + ", total " + avail);
			}

			res = new byte[avail];
			System.arraycopy(buf, 0, res, 0, avail);

		} catch (CommException e) {
			e.printStackTrace();
			// Only a cancel keeps its own code; everything else becomes -131075.
			if (e.getExceptionCode() == -131079)
				throw e;
			throw new CommException(-131075);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131075);
		}
		return res;
	}

	@Override
	public void reset() {
		try {
			// Non-blocking for the drain so read returns 0 when nothing is pending instead of
			// waiting; clear() rewinds the buffer before each next chunk.
			channel.configureBlocking(false);
			while(channel.read(buffer) > 0)
				((Buffer) buffer).clear();
			channel.configureBlocking(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void send(byte[] sendBuf) throws CommException {
		try {
			// Before connect outputStream is null, so the write fails and yields -131074.
			outputStream.write(sendBuf);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131074);
		}
	}

	@Override
	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	@Override
	public void setTransTimeout(int timeout) {
		transTimeout = timeout;
	}
}
