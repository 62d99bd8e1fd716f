/*
 * Stand-in for the maker's library: posts a request's params as JSON over HTTP and returns the reply's
 * result. The setting mob.api.host (a system property, host:port) points every URL's host at the IM server
 * stand-in on this machine. Bodies travel as plain JSON: the encrypt flag and the RSA key are not used.
 */
package com.mob;

import com.mob.tools.utils.Hashon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class MobCommunicator {

	private static final Hashon hashon = new Hashon();

	public MobCommunicator(int keySize, String modulus, String publicKey) {
	}

	/**
	 * The reply is {"status":200,"res":...}; any other status throws NetworkError, whose message is JSON
	 * with httpStatus and status.
	 */
	public Object requestSynchronized(HashMap<String, Object> params, String url, boolean encrypt) throws Throwable {
		String host = System.getProperty("mob.api.host");
		if (host != null && !host.isEmpty()) {
			url = url.replaceFirst("^(https?://)[^/]+", "$1" + host);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		OutputStream out = conn.getOutputStream();
		out.write(hashon.fromHashMap(params).getBytes("utf-8"));
		out.close();
		int httpStatus = conn.getResponseCode();
		InputStream in = httpStatus < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; in != null && (n = in.read(buf)) > 0; ) {
			body.write(buf, 0, n);
		}
		conn.disconnect();
		HashMap<String, Object> reply = hashon.fromJson(body.toString("utf-8"));
		Object status = reply == null ? null : reply.get("status");
		if (httpStatus == 200 && Integer.valueOf(200).equals(status)) {
			return reply.get("res");
		}
		HashMap<String, Object> error = new HashMap<String, Object>();
		error.put("httpStatus", httpStatus);
		error.put("status", status == null ? httpStatus : status);
		error.put("error", reply == null ? null : reply.get("error"));
		throw new NetworkError(hashon.fromHashMap(error));
	}

	public static class NetworkError extends Throwable {
		public NetworkError(String json) {
			super(json);
		}
	}
}
