package com.pax.commonlib.comm;

/**
 * A byte channel to a terminal or host (TCP, TLS, Bluetooth). Timeouts are in milliseconds; a
 * receive that gets fewer bytes than asked within the transfer timeout fails, and cancelRecv makes
 * a receive in progress fail with the cancel code.
 */
public interface IComm {

	public enum ConnectStatus {
		CONNECTED, DISCONNECTED
	}

	public void connect() throws CommException;

	public void disconnect() throws CommException;

	public ConnectStatus getConnectStatus();

	public void send(byte[] sendBuf) throws CommException;

	public byte[] recv(int recvLen) throws CommException;

	/** Discards the bytes received and not yet read. */
	public void reset();

	public void cancelRecv();

	public int getConnectTimeout();

	public void setConnectTimeout(int timeout);

	public int getTransTimeout();

	public void setTransTimeout(int timeout);
}
