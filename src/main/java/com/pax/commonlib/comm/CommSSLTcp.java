/*
 * Implements IComm over a TLS socket. The constructor builds the socket through initSocket and
 * createSocketFactory, connect() opens it to the stored address, and send and recv then move raw
 * bytes through its streams. cancelRecv sets a volatile flag that a recv running on another thread
 * checks between reads. disconnect closes and drops the socket; since the socket is only made in
 * the constructor, a new instance is needed to connect again.
 */
package com.pax.commonlib.comm;

import android.content.Context;

import com.pax.commonlib.log.AppDebug;
import com.pax.commonlib.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS client that trusts only the single CA certificate read from certFile, for a certificate that
 * names the host connected to. The socket is created in the constructor and only connected in
 * connect().
 */
public class CommSSLTcp implements IComm{

	private String ipAddress;
	private int port;
	private int connectTimeout;
	private int transTimeout;

	private OutputStream outputStream;
	private InputStream inputStream;
	private volatile boolean cancelled;
	private boolean connected;

	private SSLSocket socket = null;

	/**
	 * initSocket runs before the address fields are set because it needs only certFile; the host
	 * is first used in connect.
	 */
	public CommSSLTcp(Context context, InputStream certFile, String IpAddr, int Port, int connectTimeout, int transTimeout) {
		initSocket(context, certFile);
		this.ipAddress = CommonUtils.formatIpAddress(IpAddr);
		this.port = Port;
		this.connectTimeout = connectTimeout;
		this.transTimeout = transTimeout;
	}

	/**
	 * Returns null on any failure, such as unreadable certificate data or no provider registered
	 * as "BC"; initSocket then leaves socket null and the later connect fails with CommException
	 * -131073.
	 */
	private SSLSocketFactory createSocketFactory(InputStream certFile) {
		SSLSocketFactory sslSocketFactory = null;
		try {

			KeyStore trustStore = KeyStore.getInstance("PKCS12",
					"BC");
			// Loading with a null stream initializes an empty key store; setEntry throws on a
			// store that was never loaded.
			trustStore.load(null, null);

			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			// Reads one certificate from certFile; the stream is not closed here.
			X509Certificate trustedCA = (X509Certificate) certFactory
					.generateCertificate(certFile);

			KeyStore.TrustedCertificateEntry e = new KeyStore.TrustedCertificateEntry(
					trustedCA);
			trustStore.setEntry("trust", e, null);

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
			trustManagerFactory.init(trustStore);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// No key managers are passed, so no client certificate is offered; the trust managers
			// accept only chains ending at trustedCA.
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);


			sslSocketFactory = sslContext.getSocketFactory();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sslSocketFactory;
	}

	private void initSocket(Context context, InputStream certFile) {
		SSLSocketFactory sslSocketFactory = createSocketFactory(certFile);

		try {
			if (sslSocketFactory != null) {
				socket = (SSLSocket) sslSocketFactory.createSocket();
				// The server's certificate must also name the host connected to.
				SSLParameters params = socket.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				socket.setSSLParameters(params);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelRecv() {
		cancelled = true;
	}

	@Override
	public void connect() throws CommException {
		try {
			InetSocketAddress socketAddr = new InetSocketAddress(ipAddress, port);
			// connectTimeout, in milliseconds, bounds only the TCP connect; the TLS handshake and
			// certificate checks run on the first send or recv, so their failures surface there as
			// -131074 or -131075.
			socket.connect(socketAddr, connectTimeout);

			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			connected = true;
			AppDebug.i("CommSSLTcp", "tcp connected!");

		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131073);
		}
	}

	@Override
	public void disconnect() throws CommException {
		try {
			AppDebug.i("CommSSLTcp", "closing...");
			// Streams are shut down only for a connected socket; the finally block clears all
			// state either way, even when shutdown throws.
			if (connected) {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
				AppDebug.i("CommSSLTcp", "ip client closed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131076);
		} finally {
			// After this a connect() on the same instance fails with -131073, as nothing recreates
			// the socket.
			socket = null;
			outputStream = null;
			inputStream = null;
			connected = false;
			AppDebug.i("CommSSLTcp", "close finally");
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
			// The read timeout is reapplied on each call so a changed transTimeout takes effect; a
			// read that waits longer throws and is reported as -131075.
			if (socket != null)
				socket.setSoTimeout(transTimeout);
			// cancelled is cleared on entry, so a cancelRecv made before recv starts has no
			// effect; one made during recv is seen only after the current read returns.
			for (avail = 0, cancelled = false; avail < recvLen; ) {
				if (cancelled) {
					AppDebug.w("CommSSLTcp",
							"recv cancelled! currently recved " + avail);
					throw new CommException(-131079);
				}
				int b = inputStream.read(buf, avail, recvLen - avail);
				// At end of stream, bytes already read are returned short: recvLen 10 with reads
				// of 6 then -1 gives a 6-byte array; end of stream with nothing read is an error.
				if (b < 0) {
					if (avail > 0)
						break;
					throw new IOException("Conntection reset");
				}
				if (b == 0) {
					AppDebug.w("CommSSLTcp", "tcp recv timed out!");
					break;
				}
				avail += b;
				AppDebug.d("CommSSLTcp", "recved " + b + ", total " + avail);
			}

			res = new byte[avail];
			System.arraycopy(buf, 0, res, 0, avail);

		} catch (CommException e) {
			e.printStackTrace();
			// Only the cancel code passes through unchanged; any other failure becomes -131075.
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
			// Discards input one byte at a time until read returns -1 or reads a zero byte; a read
			// that throws, such as on timeout, just ends the drain.
			while (inputStream != null && inputStream.read() > 0)
				;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void send(byte[] sendBuf) throws CommException {
		try {
			// Before connect outputStream is null, and that failure also yields -131074.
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
