// Replaces the maker's com.library.zts.ZTSHttp (not served): HTTP GET and POST on a background
// thread; the listener gets a ResponsePack on the UI (main looper) thread.
//
// Reply format (what a server, e.g. the stand-in in stubs/server, answers): HTTP 200 with the
// JSON object {"result":"OK","resultData":"...","resultInternal":"..."} in UTF-8. result is the
// server's result code ("OK", "INVALID_PARAM", ...); resultData is the payload, usually the base64
// (standard alphabet) of the GZIP of the UTF-8 text (ZTSPacket.Serializing.getStringZipped);
// resultInternal is an optional note. httpPostFileAttachment sends its bytes as the raw request
// body (Content-Type application/octet-stream).
// A connection failure, another HTTP status or an unreadable reply is a technical error
// (hasTechnicalError()); resultInternal then tells what went wrong.
package com.library.zts;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ZTSHttp {

	public interface OnHttpFinishedListener {
		void OnHttpFinished(ResponsePack pack);
	}

	public static class ResponsePack {
		public String result;
		public String resultData;
		public String resultInternal;
		transient boolean technicalError;
		transient boolean connectionError;

		public boolean hasTechnicalError() {
			return technicalError;
		}

		public boolean hasInternetConnectionError() {
			return connectionError;
		}
	}

	public static class httpGet {
		final String url;
		final OnHttpFinishedListener listener;

		public httpGet(String url, OnHttpFinishedListener listener) {
			this.url = url;
			this.listener = listener;
		}

		public void execute(String... unused) {
			run(url, null, listener);
		}
	}

	public static class httpPostFileAttachment {
		final byte[] data;
		final String url;
		final OnHttpFinishedListener listener;

		public httpPostFileAttachment(byte[] data, String url, OnHttpFinishedListener listener) {
			this.data = data;
			this.url = url;
			this.listener = listener;
		}

		public void execute(String... unused) {
			run(url, data, listener);
		}
	}

	private static void run(final String url, final byte[] post, final OnHttpFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ResponsePack pack = exchange(url, post);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.OnHttpFinished(pack);
					}
				});
			}
		}, "ZTSHttp").start();
	}

	private static ResponsePack exchange(String url, byte[] post) {
		ResponsePack pack = new ResponsePack();
		HttpURLConnection con = null;
		String body;
		int code;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (post != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = con.getOutputStream();
				out.write(post);
				out.close();
			}
			code = con.getResponseCode();
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; )
					bytes.write(buf, 0, n);
				in.close();
			}
			body = bytes.toString("UTF-8");
		} catch (IOException e) {
			Log.e("ZTSHttp", "connection failed: " + url + " " + e);
			pack.technicalError = true;
			pack.connectionError = true;
			pack.resultInternal = "CONNECTION_ERROR " + e;
			return pack;
		} finally {
			if (con != null)
				con.disconnect();
		}
		if (code != HttpURLConnection.HTTP_OK) {
			pack.technicalError = true;
			pack.resultInternal = "HTTP_" + code;
			pack.resultData = body;
			return pack;
		}
		try {
			ResponsePack read = new Gson().fromJson(body, ResponsePack.class);
			if (read != null && read.result != null)
				return read;
		} catch (RuntimeException e) {
			Log.e("ZTSHttp", "unreadable reply: " + e);
		}
		pack.technicalError = true;
		pack.resultInternal = "BAD_REPLY";
		pack.resultData = body;
		return pack;
	}
}
