/*
 * Runs a framed, acknowledged link protocol over an IComm channel. send splits a byte array into
 * numbered frames, each with a start byte, an 8-byte header, an XOR checksum and an end marker,
 * and waits for an ACK or NAK confirm frame after each one. recv rebuilds a package from incoming
 * frames, sending ACK or NAK for each. The package and frame size limits come from a sync exchange
 * (doSync), which sendPackage runs while the limits are unset and which either direction runs when
 * the peer's numbering is out of step. packNum, frameNum and the limits are instance state shared
 * by both directions, and failures surface as BaiFuTongException codes.
 */
package com.pax.mpos.proto.baifutong.api;

import android.content.Context;
import android.os.SystemClock;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.exception.ExceptionCodeParser;
import com.pax.commonlib.init.CommonLibInit;
import com.pax.commonlib.log.AppDebug;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BaiFuTong {
	/**
	 * Set to null by close; after that connect returns false and the frame-level methods throw
	 * ERR_PROTO_CONN.
	 */
	private IComm comm = null;
	private Context context;

	// frameTypes
	private final byte frameTypeData = 0X01;

	private final byte stxByte = 0X02;// start of text
	/**
	 * The end marker is the last byte of every frame: etxEndByte closes a package, and etxNextByte
	 * means more frames of the same package follow.
	 */
	private final byte etxEndByte = 0X03;
	private final byte etxNextByte = 0X17;
	/**
	 * Retry loops count down from this value to 0 inclusive, so each gets four attempts.
	 */
	private final int maxRetryCount = 3;

	/**
	 * sendFrame returns this on ACK and -1 when a resync forces the package to restart.
	 */
	private final byte resultOk = 0;

	/**
	 * Values of header bytes 2-3 (the package-number field) in control frames: 1 marks a sync
	 * response and 2 an out-of-step notice from the peer.
	 */
	private final byte frameTypeControl = 0X01;
	private final byte frameTypeOutOfStep = 0X02;

	/**
	 * The single payload byte of a confirm frame; recvConfirm rejects any other payload value.
	 */
	private final byte ackByte = 0x06;
	private final byte nakByte = 0x15;

	/**
	 * -1 means not yet synced; sendPackage syncs while either is 0 or less, and a failed doSync
	 * sets both back to -1.
	 */
	private int maxPackSize = -1;
	private int maxFrameSize = -1;
	/**
	 * Package number written into data frames; starts at 1000, is reset to 1000 by each successful
	 * sync and is advanced only by recvPackage. Confirm frames carry 0 and sync frames 1, which
	 * keeps them apart from data frames.
	 */
	private short packNum = 1000;
	/**
	 * 1-based number of the current frame in the package; set to 0 at the start of each send or
	 * receive.
	 */
	private int frameNum = 0;

	/**
	 * Leaves the protocol unsynced, so the first send runs doSync before any data goes out.
	 */
	public BaiFuTong(Context context, IComm comm) {
		this.context = context;
		initErrorMessages();

		this.comm = comm;
		resetState();
	}

	/**
	 * Maps four specific CommException codes to connect, send, receive and cancel errors; any
	 * other code becomes ERR_GENERAL.
	 */
	private BaiFuTongException toProtoException(CommException e) {
		BaiFuTongException baeE = null;
		int errCode = e.getExceptionCode();
		switch (errCode) {
		case -131073:
			baeE = new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
			break;
		case -131074:
			baeE = new BaiFuTongException(BaiFuTongException.ERR_PROTO_SEND);
			break;
		case -131075:
			baeE = new BaiFuTongException(BaiFuTongException.ERR_PROTO_RECV);
			break;
		case -131079:
			baeE = new BaiFuTongException(BaiFuTongException.ERR_PROTO_CANCEL);
			break;
		default:
			baeE = new BaiFuTongException(BaiFuTongException.ERR_GENERAL);
			break;
		}
		return baeE;
	}

	/**
	 * Registers a message for each BaiFuTongException code (-1, -2 and -100 to -110) on the shared
	 * ExceptionCodeParser instance.
	 */
	private void initErrorMessages() {
		CommonLibInit.init(context);		
		Map<Integer, String> map = new HashMap<Integer, String>();
		map.put(-1, "通用错误");
		map.put(-2, "参数错误");
		map.put(-100, "连接失败");
		map.put(-101, "发送失败");
		map.put(-102, "接收失败");
		map.put(-103, "数据包太长");
		map.put(-104, "未收到足够数据");
		map.put(-105, "数据校验错");
		map.put(-106, "数据格式错");
		map.put(-107, "数据被NAK");
		map.put(-108, "同步失败");
		map.put(-109, "接收确认帧失败");
		map.put(-110, "取消操作");
		ExceptionCodeParser.getInstance().setExceptionCodeToMsgMapping(map);
	}

	/**
	 * connect to server
	 * 
	 * @return true if connected, false if there is no comm channel
	 * @throws BaiFuTongException
	 * 
	 *             param[in]: void
	 * 
	 * @see BaiFuTongException
	 * @see #close()
	 * @see #isConnected()
	 */
	public synchronized boolean connect() throws BaiFuTongException {
		try {
			if (null == comm) {
				AppDebug.w(BaiFuTong.class.getSimpleName(), "comm==null");
				return false;
			}
			comm.connect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}
	}

	/**
	 * check if it connect to server
	 * 
	 * @return false disconnect true connected
	 * 
	 *         param[in]: void
	 * 
	 * @see #connect()
	 */
	public synchronized boolean isConnected() {
		// Also false after close, because close nulls comm.
		return null != comm
				&& comm.getConnectStatus() == IComm.ConnectStatus.CONNECTED;
	}

	/**
	 * disconnect from server
	 * 
	 * @throws BaiFuTongException
	 * 
	 *             param[in]: void
	 * 
	 * @see BaiFuTongException
	 * @see #connect()
	 * 
	 * @see #isConnected()
	 */
	public void close() throws BaiFuTongException {
		if (null != comm) {
			// Called before taking the lock, because send and recv hold this object's monitor for
			// their whole exchange and disconnect must wait for that monitor.
			comm.cancelRecv();

			synchronized (this) {
				try {
					comm.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					throw new BaiFuTongException(BaiFuTongException.ERR_GENERAL);
				} finally {
					// Nulled even when disconnect throws, so the instance is unusable after any
					// close.
					comm = null;
				}
			}

		}

	}

	/**
	 * 
	 * send data
	 * 
	 * @param data
	 * 
	 * @throws BaiFuTongException
	 * 
	 */
	public synchronized void send(byte[] data, int timeout)
			throws BaiFuTongException {
		try {
			sendPackage(data, timeout);
		} catch (CommException ce) {
			ce.printStackTrace();
			throw toProtoException(ce);
		} catch (BaiFuTongException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {

			e.printStackTrace();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_SEND);
		}
	}

	/**
	 * 
	 * recv data
	 * 
	 * @param timeout
	 * @return data
	 * @throws BaiFuTongException
	 */
	public synchronized byte[] recv(int timeout) throws BaiFuTongException {
		try {
			return recvPackage(timeout);
		} catch (CommException ce) {
			ce.printStackTrace();
			throw toProtoException(ce);
		} catch (BaiFuTongException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_RECV);
		}
	}

	/**
	 * Filled by recvFrame: header is the 8 bytes STX, frame type, package number, frame number and
	 * payload length; tail is the LRC byte followed by the end marker.
	 */
	private class RawFrame {
		public byte[] header;
		public byte[] payload;
		public byte[] tail;

	}

	/**
	 * Output of recvFrames: the payload just accepted and whether its end marker was etxNextByte.
	 */
	private class ReceivedPayload {
		byte[] data;
		boolean hasNext;

	}

	/**
	 * Builds an 11-byte frame with package number 0, the confirmed frame number and a one-byte
	 * payload of ACK or NAK. Confirm frames are sent once and are not themselves confirmed.
	 */
	private void sendConfirmFrame(int frameNum, byte confirmByte)
			throws CommException, BaiFuTongException {
		if (null == comm) {
			AppDebug.w(BaiFuTong.class.getSimpleName(), "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}
		AppDebug.d(BaiFuTong.class.getSimpleName(), "send confirm frame: "
				+ frameNum);
		try {
			byte[] frame;

			frame = new byte[11];

			frame[0] = stxByte;
			frame[1] = frameTypeData;
			frame[2] = 0;
			frame[3] = 0;
			frame[4] = (byte) (frameNum >> 8);
			frame[5] = (byte) frameNum;
			frame[6] = 0;
			frame[7] = 1;
			frame[8] = confirmByte;
			// Example: ACK for frame 1 is 02 01 00 00 00 01 00 01 06, whose XOR is 0x05, so the
			// frame ends 05 03.
			frame[9] = calcLrc(frame, 0, 9);

			frame[10] = etxEndByte;
			AppDebug.d(BaiFuTong.class.getSimpleName(), "frame data: "
					+ Convert.bcd2Str(frame));
			comm.send(frame);

		} finally {

		}
	}

	/**
	 * XOR of len bytes starting at from; a block XORed with its own LRC gives 0, which recvFrame
	 * relies on.
	 */
	private byte calcLrc(byte[] bytes, int from, int len) {
		byte lrc = 0;
		for (int i = 0; i < len; i++) {
			lrc = (byte) (lrc ^ bytes[from + i]);
		}
		return lrc;
	}

	/**
	 * Reads one frame in three calls (header, payload of the length given in the header, 2-byte
	 * tail) and validates the start byte, type byte, end marker and LRC. Format and checksum
	 * failures clear the line first, while short reads do not.
	 */
	private void recvFrame(RawFrame rawFrame, int timeout)
			throws CommException, BaiFuTongException {
		if (null == comm) {
			AppDebug.w(BaiFuTong.class.getSimpleName(), "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}
		byte lrc;

		AppDebug.d(BaiFuTong.class.getSimpleName(),
				"======================Recv Frame======================");
		// The timeout applies to each of the three reads, not to the frame as a whole.
		comm.setTransTimeout(timeout);
		rawFrame.header = comm.recv(8);
		if (rawFrame.header.length != 8) {
			AppDebug.e(BaiFuTong.class.getSimpleName(),
					"recv 8 bytes header failed");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA);
		}

		AppDebug.d(BaiFuTong.class.getSimpleName(), "recv header:"
				+ Convert.bcd2Str(rawFrame.header));

		// recvFrames answers this ERR_PROTO_DATA_FORMAT, and ERR_PROTO_CHECKSUM, with a NAK for
		// the expected frame.
		if (rawFrame.header[0] != stxByte || rawFrame.header[1] != frameTypeData) {

			AppDebug.e(BaiFuTong.class.getSimpleName(),
					"recv first byte not MSG_STX");
			clearGarbage();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_DATA_FORMAT);
		}

		lrc = 0;
		lrc = (byte) (lrc ^ calcLrc(rawFrame.header, 0, 8));

		// Payload length is taken from header bytes 6-7, the same field sendFrame fills from
		// dataToSend.length.
		short dataLen = Convert.byteArray2Short(rawFrame.header, 6);

		AppDebug.d(BaiFuTong.class.getSimpleName(),
				"data len is " + dataLen);
		rawFrame.payload = comm.recv(dataLen);
		// Short reads raise ERR_PROTO_NO_ENOUGH_DATA, which recvFrames does not NAK but rethrows.
		if (rawFrame.payload.length != dataLen) {
			AppDebug.e(BaiFuTong.class.getSimpleName(), "recv data len "
					+ dataLen + "not enough");			
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA);
		}

		AppDebug.d(BaiFuTong.class.getSimpleName(), "recv data:"
				+ Convert.bcd2Str(rawFrame.payload));

		lrc ^= calcLrc(rawFrame.payload, 0, dataLen);

		rawFrame.tail = comm.recv(2);

		if (rawFrame.tail.length != 2) {
			AppDebug.e(BaiFuTong.class.getSimpleName(), "recv tail  failed!");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_NO_ENOUGH_DATA);
		}

		AppDebug.d(BaiFuTong.class.getSimpleName(), "recv tail:"
				+ Convert.bcd2Str(rawFrame.tail));

		if (rawFrame.tail[1] != etxEndByte
				&& rawFrame.tail[1] != etxNextByte) {
			AppDebug.e(BaiFuTong.class.getSimpleName(),
					"recv tail[0] not MSG_ETX_END or MSG_ETX_NEXT");
			clearGarbage();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_DATA_FORMAT);
		}

		// After folding in the received LRC, a correct frame gives 0: if header and payload XOR to
		// 0x5A, tail[0] must be 0x5A.
		lrc = (byte) (lrc ^ rawFrame.tail[0]);

		if (lrc != 0) {
			AppDebug.e(BaiFuTong.class.getSimpleName(), "lrc check failed!"
					+ lrc);
			clearGarbage();
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CHECKSUM);
		}
		AppDebug.d(BaiFuTong.class.getSimpleName(),
				"=========================End=========================");
	}

	/**
	 * Sleeps 500 ms and then resets the channel; used only after a bad start byte, end marker or
	 * checksum.
	 */
	private void clearGarbage() {
		if (null != comm) {
			AppDebug.e(BaiFuTong.class.getSimpleName(),
					"Clearing incoming garbage bytes...");
			SystemClock.sleep(500);
			comm.reset();
		}
	}

	/**
	 * Wraps one chunk in a data frame and sends it, with up to four attempts, until the peer ACKs.
	 * Returns resultOk on ACK and -1 when a resync happened during the wait.
	 */
	private int sendFrame(byte[] dataToSend, boolean lastFrame, int timeout)
			throws CommException, BaiFuTongException {
		if (null == comm) {
			AppDebug.w(BaiFuTong.class.getSimpleName(), "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}
		AppDebug.d(BaiFuTong.class.getSimpleName(), "try to send package "
				+ packNum + " frame " + frameNum);
		byte[] frame;
		// Header of 8, then payload, then LRC and end marker: a 100-byte chunk gives a 110-byte
		// frame.
		frame = new byte[8 + dataToSend.length + 2];

		frame[0] = stxByte;

		frame[1] = frameTypeData;
		frame[2] = (byte) (packNum >> 8);
		frame[3] = (byte) packNum;
		frame[4] = (byte) (frameNum >> 8);
		frame[5] = (byte) frameNum;
		frame[6] = (byte) (dataToSend.length >> 8);
		frame[7] = (byte) dataToSend.length;

		System.arraycopy(dataToSend, 0, frame, 8, dataToSend.length);

		// The LRC covers header and payload but not the end marker.
		frame[8 + dataToSend.length] = calcLrc(frame, 0, 8 + dataToSend.length);

		if (lastFrame) {
			frame[8 + dataToSend.length + 1] = etxEndByte;
		} else {
			frame[8 + dataToSend.length + 1] = etxNextByte;
		}

		AppDebug.d(BaiFuTong.class.getSimpleName(), "current frame data:"
				+ Convert.bcd2Str(frame));
		for (int countdown = maxRetryCount; countdown >= 0; countdown--) {
			try {

				// The channel is reset before every attempt, the first included.
				comm.reset();
				if (countdown < maxRetryCount) {
					AppDebug.w(BaiFuTong.class.getSimpleName(),
							"re-sending data... countdown: "
									+ (countdown + 1));
				} else {
					AppDebug.d(BaiFuTong.class.getSimpleName(),
							"sending data...");
				}
				comm.send(frame);

				AppDebug.d(BaiFuTong.class.getSimpleName(),
						"waiting for resp ACK/NAK...");
				// Reads up to four frames looking for the confirm of this frameNum.
				byte respConfirm = recvConfirm(frameNum, 3, timeout); 																	

				// A NAK uses up an attempt and resends the same bytes.
				if (respConfirm == ackByte) {
					AppDebug.d(BaiFuTong.class.getSimpleName(),
							"has recved ACK, send package: " + packNum
									+ " frame: " + frameNum + " sucess");

					return resultOk;
				} else if (respConfirm == nakByte) {

					AppDebug.d(BaiFuTong.class.getSimpleName(),
							"recved NAK, resend frame:" + frameNum
									+ ", continue...");
				}

				else {
					// Only reached with the 0 that recvConfirm returns after a resync; sendPackage
					// then restarts the whole package.
					return -1;
				}
			} catch (IOException e) {
				AppDebug.w(BaiFuTong.class.getSimpleName(),
						"IOException: " + e.getLocalizedMessage()
								+ "try resend this frame...");
				e.printStackTrace();

			} catch (BaiFuTongException e) {
				AppDebug.w(BaiFuTong.class.getSimpleName(),
						"BaiFuTongException: " + e.getLocalizedMessage());
				e.printStackTrace();				
				// A failed sync ends the send at once; other protocol errors such as
				// ERR_PROTO_NOT_CONFIRM only use up an attempt.
				if (e.getExceptionCode() == BaiFuTongException.ERR_PROTO_SYNC) {
					AppDebug.e(BaiFuTong.class.getSimpleName(),
							"do sync fail, terminate send");
					throw e;
				}

			}

		}
		AppDebug.e(BaiFuTong.class.getSimpleName(),
				"send frame reach max retry counts,send package: " + frameNum
						+ " frame: " + frameNum + " fail");
		// Reached after four attempts with no ACK.
		throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_SEND);
	}

	/**
	 * Sends one package frame by frame, syncing first if the limits are unset. Any protocol error
	 * disconnects the channel before it is rethrown. Empty data sends nothing.
	 */
	private void sendPackage(byte[] data, int timeout) throws CommException,
			BaiFuTongException {
		if (null == comm) {
			AppDebug.w(BaiFuTong.class.getSimpleName(), "comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}
		if (maxPackSize <= 0 || maxFrameSize <= 0) {
			try {

				doSync(3, timeout);
			} catch (BaiFuTongException e) {
				e.printStackTrace();
				AppDebug.e(BaiFuTong.class.getSimpleName(),
						"BaiFuTongException: " + e.getMessage());
				comm.disconnect();
				throw e;
			}
		}
		int currentRetryCnt = maxRetryCount;
		// Oversized data is rejected before any frame is sent; packages are never split across
		// sends.
		if (data.length > maxPackSize) {

			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_PACKAGE_TOO_LONG);
		}

		frameNum = 0; // start with frameNum 1

		byte[] frameBuf;
		boolean lastFrame = false;
		// Ceiling division for the log: maxFrameSize 100 and 250 bytes give (99 + 250) / 100 = 3
		// frames.
		int length = maxFrameSize - 1 + data.length;
		int sendOffset = 0;
		AppDebug.d(BaiFuTong.class.getSimpleName(), "begin send data...");
		AppDebug.d(BaiFuTong.class.getSimpleName(),
				"this package include : " + length / maxFrameSize + " frame");
		while (sendOffset < data.length) {
			int bytesToSend = 0;
			frameNum++;

			// Strict less-than keeps an exact fit as the last frame: 250 bytes at size 100 give
			// 100, 100 and 50 bytes, and 200 bytes give 100 and a final 100 sent with etxEndByte.
			if (sendOffset + maxFrameSize < data.length) {
				frameBuf = new byte[maxFrameSize];
				System.arraycopy(data, sendOffset, frameBuf, 0, maxFrameSize);
				sendOffset += maxFrameSize;
				lastFrame = false;

			} else {

				AppDebug.d(BaiFuTong.class.getSimpleName(),
						"last remain bytes = " + (data.length - sendOffset));

				bytesToSend = data.length - sendOffset;
				frameBuf = new byte[bytesToSend];
				System.arraycopy(data, sendOffset, frameBuf, 0, bytesToSend);
				sendOffset += bytesToSend;
				lastFrame = true;
			}

			try {
				int result = sendFrame(frameBuf, lastFrame, timeout);
				if (result == resultOk) {
					if (lastFrame) {

						AppDebug.d(BaiFuTong.class.getSimpleName(),
								"send package: " + packNum + " sucess");
						break; // send out all frames, break while loop
					} 
				} else if (result < 0) {

					// After a resync the package restarts from frame 1. Up to three restarts are
					// made, after which the send fails.
					currentRetryCnt--;
					if (currentRetryCnt >= 0) {
						AppDebug.w(BaiFuTong.class.getSimpleName(),
								"try resend whole package");
						// Frames are cut again from offset 0 using the frame size the resync just
						// stored.
						sendOffset = 0;
						frameNum = 0;
						continue;
					} else {
						AppDebug.w(BaiFuTong.class.getSimpleName(),
								"has try resend whole package three times, break");
						throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_SEND);
					}

				}

			} catch (BaiFuTongException e) {

				e.printStackTrace();
				AppDebug.e(BaiFuTong.class.getSimpleName(),
						"BaiFuTongException: " + e.getMessage());
				// Also reached when doSync inside recvConfirm fails with ERR_PROTO_SYNC.
				comm.disconnect();
				throw e;

			}

		}

	}

	/**
	 * Waits for the confirm of frame fn. Data frames (package number 1000 or more), malformed
	 * confirms and other control frames are skipped and use up a read. A confirm for another frame
	 * number, or an out-of-step frame, triggers doSync.
	 */
	private byte recvConfirm(int fn, int retryCount, int timeout) throws CommException, BaiFuTongException {
		AppDebug.d(BaiFuTong.class.getSimpleName(),
				"try to recv confirm frame: " + fn);
		boolean needSync = false;
		RawFrame rawframe = new RawFrame();
		for (int countdown = retryCount; countdown >= 0; countdown--) {
			recvFrame(rawframe, timeout);

			short pageNo = Convert.byteArray2Short(rawframe.header, 2);
			short frameNo = Convert.byteArray2Short(rawframe.header, 4);

			// A data frame arriving here is skipped without sending it a confirm.
			if (pageNo >= 1000) {
				AppDebug.w(BaiFuTong.class.getSimpleName(),
						"frame is not confirme frame, retry to recv confirme frame");
				continue;
			}

			// confirm frames carry package number 0
			if (pageNo == 0) {

				if (fn == frameNo) {
					if (rawframe.payload.length != 1
							|| (rawframe.payload[0] != ackByte && rawframe.payload[0] != nakByte)) {
						AppDebug.w(BaiFuTong.class.getSimpleName(),
								"confirme frame data invalid, data is not 0x06 or 0x15");
						continue;
					} else {
						// Returns the ACK or NAK byte to sendFrame.
						return rawframe.payload[0];
					}


				} else {

					// A confirm for another frame number means the two sides disagree, so no
					// further reads are tried.
					AppDebug.w(BaiFuTong.class.getSimpleName(),
							"frame number dose not match, do sync");	

				}

			} else if (pageNo == frameTypeOutOfStep) {
				// The peer reported being out of step.
				AppDebug.w(BaiFuTong.class.getSimpleName(),
						"recv out step frame, do sync");
			} else {
				AppDebug.w(BaiFuTong.class.getSimpleName(),
						"other control frame, invalid, throw PROTO_RECV_CONFIRME_ERROR");
				continue;
			}
			needSync = true;
			break;
		}

		// Every read was used without a valid confirm or a reason to resync.
		if (!needSync) {
			AppDebug.e(BaiFuTong.class.getSimpleName(),
					"try to recv confirme frame fail, throw PROTO_RECV_CONFIRME_ERROR");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_NOT_CONFIRM);
		} else {

			// The 0 returned is neither ACK nor NAK, which makes sendFrame return -1 and restart
			// the package.
			doSync(3, timeout);
			return 0;
		}
	}

	/**
	 * Receives the frame numbered frameNum of package packNum, with up to four reads, and ACKs it.
	 * A repeat of the previous frame is ACKed again and skipped. Format or checksum errors are
	 * NAKed and retried, and a mismatch forces a resync followed by ERR_PROTO_RECV.
	 */
	private void recvFrames(ReceivedPayload rp, int timeout)
			throws CommException, BaiFuTongException, IOException {
		if (null == comm) {
			AppDebug.w(BaiFuTong.class.getSimpleName(),
					"comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}

		AppDebug.d(BaiFuTong.class.getSimpleName(),
				"try to recv package: " + packNum + " frame: " + frameNum);
		RawFrame rawframe = new RawFrame();
		for (int countdown = maxRetryCount; countdown >= 0; countdown--) {

			try {
				recvFrame(rawframe, timeout);

				short pageNo = Convert.byteArray2Short(rawframe.header, 2);
				short frameNo = Convert.byteArray2Short(rawframe.header, 4);

				AppDebug.d(BaiFuTong.class.getSimpleName(),
						"peerPackNum = " + pageNo);
				AppDebug.d(BaiFuTong.class.getSimpleName(),
						"peerFrameNum = " + frameNo);

				// Accepted frames must carry the current package number and either this frame
				// number or the previous one; for frame 1 the previous number is 0.
				if (pageNo != packNum
						|| (frameNo != frameNum && frameNo != frameNum - 1)) {

					AppDebug.w(BaiFuTong.class.getSimpleName(),
							"outof step, request do sync, then terminate recv");
					// The ERR_PROTO_RECV thrown next is caught below and, not being a checksum or
					// format error, rethrown.
					doSync(3, timeout);
					throw new BaiFuTongException(
							BaiFuTongException.ERR_PROTO_RECV);
				} else {
					if (frameNo != frameNum - 1) {

						AppDebug.d(BaiFuTong.class.getSimpleName(),
								"recv package: " + packNum + " frame: "
										+ frameNum + " sucess");
						// The ACK is sent before the payload is handed to recvPackage.
						sendConfirmFrame(frameNum, ackByte);
						rp.data = rawframe.payload;
						if (rawframe.tail[1] == etxNextByte) {
							AppDebug.d(
									BaiFuTong.class.getSimpleName(),
									"has next frame, continue to recv next frame");
							rp.hasNext = true;
						} else {
							AppDebug.d(BaiFuTong.class.getSimpleName(),
									"this is the end frame");
							rp.hasNext = false;
						}
						return;
					} else {
						AppDebug.w(
								BaiFuTong.class.getSimpleName(),
								"previous frame, discard, send ACK and continue to recv...");
						// The peer resent a frame that was already accepted, presumably because it
						// missed the ACK, so it is ACKed again under its own number; this uses up
						// one of the four reads.
						sendConfirmFrame(frameNo, ackByte);
						continue;

					}
				}

			} catch (BaiFuTongException e) {

				// The NAK carries the expected frame number, since a damaged header cannot be
				// trusted.
				if (e.getExceptionCode() == BaiFuTongException.ERR_PROTO_CHECKSUM || e.getExceptionCode() == BaiFuTongException.ERR_PROTO_DATA_FORMAT) {
					AppDebug.w(BaiFuTong.class.getSimpleName(),
							"LRC error, send NAK, continue recv...");
					sendConfirmFrame(frameNum, nakByte);

					continue;
				}
				e.printStackTrace();
				AppDebug.e(BaiFuTong.class.getSimpleName(),
						"BaiFuTongException: " + e.getMessage());
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				AppDebug.e(BaiFuTong.class.getSimpleName(),
						"IOException: " + e.getMessage());
				throw e;
			}

		}
		
		{
			// Reached when all four reads ended in skipped duplicates or NAKs.
			AppDebug.e(BaiFuTong.class.getSimpleName(),
					"retry recv frame fail");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_RECV);
		}

	}

	/**
	 * Collects frames until one ends with etxEndByte, then advances packNum. Protocol and IO
	 * errors disconnect the channel before they are rethrown.
	 */
	private byte[] recvPackage(int timeout) throws CommException,
			BaiFuTongException, IOException {
		if (null == comm) {
			AppDebug.w(BaiFuTong.class.getSimpleName(),
					"comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}
		AppDebug.d(BaiFuTong.class.getSimpleName(),
				"begin to recv data");
		ReceivedPayload rp = new ReceivedPayload();
		rp.hasNext = true;
		frameNum = 0;
		String recvData = "";

		try {
			while (rp.hasNext) {
				frameNum++;
				recvFrames(rp, timeout);
				// Each payload is appended as hex text and converted back to bytes once the last
				// frame arrives.
				recvData += Convert.bcd2Str(rp.data);

			}
			// packNum is a short; after the increment wraps round through negative values to 0 it
			// is set back to 1000.
			packNum++;
			if (packNum == 0)
			{
				AppDebug.w(BaiFuTong.class.getSimpleName(),
						"reset currentPageNum");
				packNum = 1000;
			}
			AppDebug.d(BaiFuTong.class.getSimpleName(),
					"++++++++++++++++++Recved Package++++++++++++++++++++");
			AppDebug.d(BaiFuTong.class.getSimpleName(),
					"total len: " + recvData.length() / 2);
			AppDebug.d(BaiFuTong.class.getSimpleName(),
					"recved data : " + recvData);
			AppDebug.d(BaiFuTong.class.getSimpleName(),
					"+++++++++++++++++++++++++++++++++++++++++++++++++++++");
			return Convert.str2Bcd(recvData);
		} catch (BaiFuTongException e) {

			e.printStackTrace();
			AppDebug.e(BaiFuTong.class.getSimpleName(),
					"BaiFuTongException: " + e.getMessage());
			comm.disconnect();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			AppDebug.e(BaiFuTong.class.getSimpleName(),
					"IOException: " + e.getMessage());
			comm.disconnect();
			throw e;
		}

	}

	/**
	 * Sends one sync request and then makes up to maxRetry + 1 attempts to read a valid response.
	 * Only IOException and BaiFuTongException are absorbed between attempts, and when the attempts
	 * run out the size limits are cleared.
	 */
	private void doSync(int maxRetry, int timeout) throws CommException,
			BaiFuTongException {
		if (null == comm) {
			AppDebug.w(BaiFuTong.class.getSimpleName(),
					"comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}
		AppDebug.d(BaiFuTong.class.getSimpleName(), "try do sync...");
		// The reset comes before the request and is not repeated; later attempts only read again
		// and never resend.
		comm.reset();
		int countdown = 0;
		sendSyncRequest();

		do {
			try {

				if (0 == recvSyncResponse(timeout)) {
					AppDebug.d(BaiFuTong.class.getSimpleName(),
							"do sync sucess");
					break;
				}
			} catch (IOException e) {
				AppDebug.w(BaiFuTong.class.getSimpleName(),
						"IOException: " + e.getMessage()
								+ "continue to recv sync resp");
				e.printStackTrace();
			} catch (BaiFuTongException e) {
				AppDebug.w(BaiFuTong.class.getSimpleName(),
						"BaiFuTongException: " + e.getMessage()
						+ "continue to recv sync resp");
				e.printStackTrace();
			}
			// With maxRetry 3, failures raise countdown to 1, 2 and 3 and keep looping, and the
			// fourth failure raises it to 4 and throws.
			countdown++;
			if (countdown <= maxRetry) {

				AppDebug.w(BaiFuTong.class.getSimpleName(), "第 " + countdown + " 次同步");
			} else {
				AppDebug.e(BaiFuTong.class.getSimpleName(),
						"reach max retry conuts, do sync fail throw PROTO_SYNC_FAIL");
				maxPackSize = -1;
				maxFrameSize = -1;
				throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_SYNC);
			}

		} while (true);

	}

	/**
	 * The unsynced starting state: no size limits, package number 1000 and no current frame.
	 */
	private void resetState() {
		maxPackSize = -1;
		maxFrameSize = -1;
		packNum = 1000;
		frameNum = 0;
	}

	/**
	 * A 10-byte frame with package number 1, frame number 1 and no payload.
	 */
	private void sendSyncRequest() throws CommException, BaiFuTongException {
		if (null == comm) {
			AppDebug.w(BaiFuTong.class.getSimpleName(),
					"comm==null");
			throw new BaiFuTongException(BaiFuTongException.ERR_PROTO_CONN);
		}
		try {
			AppDebug.d(BaiFuTong.class.getSimpleName(),
					"send sync req frame");
			byte[] frame;

			frame = new byte[10];

			frame[0] = stxByte;
			frame[1] = frameTypeData;
			frame[2] = 0;
			frame[3] = 1;
			frame[4] = 0;
			frame[5] = 1;
			frame[6] = 0;
			frame[7] = 0;
			// The XOR of 02 01 00 01 00 01 00 00 is 0x03, so the request always ends 03 03.
			frame[8] = calcLrc(frame, 0, 8);

			frame[9] = etxEndByte;
			AppDebug.d(BaiFuTong.class.getSimpleName(), "frame data: "
					+ Convert.bcd2Str(frame));
			comm.send(frame);

		} finally {

		}
	}

	/**
	 * Returns 0 and stores the peer's limits on success, -1 if the payload is not 8 bytes, and -2
	 * if the package number is not 1.
	 */
	private int recvSyncResponse(int timeout) throws CommException,
			BaiFuTongException {
		AppDebug.d(BaiFuTong.class.getSimpleName(),
				"try to recv sync response");
		int result = 0;
		RawFrame frame = new RawFrame();
		recvFrame(frame, timeout);

		if (frame.payload.length != 8) {
			AppDebug.w(BaiFuTong.class.getSimpleName(),
					"sync resp data len must be 8 bytes");
			result = -1;
		} else {
			short pageNo = Convert.byteArray2Short(frame.header, 2);
			short frameNo = Convert.byteArray2Short(frame.header, 4);

			AppDebug.d(BaiFuTong.class.getSimpleName(),
					"peerPageNo = " + pageNo);
			AppDebug.d(BaiFuTong.class.getSimpleName(),
					"peerFrameNo = " + frameNo);

			if (pageNo == frameTypeControl) {

				AppDebug.d(BaiFuTong.class.getSimpleName(),
						"recv sync response sucess");

				// Two big-endian ints: payload 00 00 04 00 00 00 01 00 gives maxPackSize 1024 and
				// maxFrameSize 256. The masks stop sign extension of negative bytes.
				maxPackSize = (frame.payload[0] << 24) & 0xff000000
						| (frame.payload[1] << 16) & 0x00ff0000
						| (frame.payload[2] << 8) & 0x0000ff00
						| (frame.payload[3]) & 0x000000ff;
				maxFrameSize = ((frame.payload[4] << 24) & 0xff000000
						| (frame.payload[5] << 16) & 0x00ff0000
						| (frame.payload[6] << 8) & 0x0000FF00 | frame.payload[7] & 0x000000FF);
				// Package numbering restarts with every successful sync, so both sides begin again
				// from 1000.
				packNum = 1000; // reset currentPage Number to first page;

				AppDebug.d(BaiFuTong.class.getSimpleName(),
						"New Pack Size = " + maxPackSize);
				AppDebug.d(BaiFuTong.class.getSimpleName(),
						"New Frame Size = " + maxFrameSize);

			} else {
				AppDebug.w(BaiFuTong.class.getSimpleName(),
						"frame is not sycn frame");
				result = -2;
			}
		}

		return result;
	}
}
