/*
 * Sends single HTTP GET or POST requests and hands back the raw response. Each call builds a new
 * client from the instance's timeout settings. It then applies whatever header map was last given
 * to setHeaders and executes the request. Any failure becomes a CommException with a fixed code
 * per method, raised through sneakyThrow.
 */
package com.pax.commonlib.comm;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class CommHttp {

	private Context ctx;

	private HttpClient httpClient = null;
	/**
	 * Both timeouts are in milliseconds and are read by createHttpClient on every request; 20000
	 * applies unless the three-argument constructor supplies others.
	 */
	private int connectTimeout = 20000;
	private int transTimeout = 20000;
	/**
	 * Shared by every later get and post; null means no extra headers are set.
	 */
	private HashMap<String, String> headers;

	public CommHttp(Context context) {
		ctx = context;
	}

	public CommHttp(Context context, int connectTimeout, int transTimeout) {
		ctx = context;
		this.connectTimeout = connectTimeout;
		this.transTimeout = transTimeout;
	}

	private HttpClient createHttpClient() {
		BasicHttpParams mHttpParams = new BasicHttpParams();
		// 设置版本为http1.1
		HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(mHttpParams, connectTimeout); // 设置连接超时
		HttpConnectionParams.setSoTimeout(mHttpParams, transTimeout); // 设置读取超时
		HttpConnectionParams.setSocketBufferSize(mHttpParams, 8192); // 设置缓冲
		HttpClientParams.setRedirecting(mHttpParams, true); // 设置是否要重定向
		return new DefaultHttpClient(mHttpParams);
	}

	public HttpResponse get(String url, String params) {
		try {
			// Replaced on every call, so this field only holds the client of the latest request.
			httpClient = createHttpClient();
			HttpGet m_httpGet = new HttpGet();
			if (params != null) {
				m_httpGet.setURI(new URI(url + "?" + params));
			} else {
				m_httpGet.setURI(new URI(url));
			}
			if (headers != null) {
				for (final String key : headers.keySet()) {
					m_httpGet.setHeader(key, headers.get(key));
				}
			}
			// The entity is returned unread; the caller must consume or close it.
			HttpResponse resp = httpClient.execute(m_httpGet);
			return resp;
		} catch (Exception e) {
			e.printStackTrace();
			throw sneakyThrow(new CommException(-131077));
		}
	}

	public HttpResponse post(String url, byte[] data) {
		try {
			httpClient = createHttpClient();

			HttpPost post = new HttpPost(url);
			if (headers != null) {
				for (final String key : headers.keySet()) {
					post.setHeader(key, headers.get(key));
				}
			}
			// A null data array throws here, before any request is sent, and is reported as
			// -131078.
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			InputStreamEntity ise = new InputStreamEntity(bis, data.length);
			post.setEntity(ise);
			HttpResponse resp = httpClient.execute(post);
			return resp;
		} catch (Exception e) {
			e.printStackTrace();
			throw sneakyThrow(new CommException(-131078));
		}
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	// Throws the checked CommException without declaring it on the public methods
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure turns the cast into a no-op, so the original exception object is thrown; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)" so the
		// compiler sees the branch end.
		throw (T) thrown;
	}
}
