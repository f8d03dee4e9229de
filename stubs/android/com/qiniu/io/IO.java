// Stand-in for the Qiniu Android SDK's IO: uploads a file as multipart/form-data
// (token, key, file) to the storage address in system property "qiniu.up.host".
package com.qiniu.io;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qiniu.auth.Authorizer;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.PutExtra;
import com.qiniu.rs.UploadCallRet;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IO {

	private static String upHost() {
		// Uploads go to this property's address, localhost by default, whereas the Qiniu SDK posts
		// to Qiniu's own upload host.
		return System.getProperty("qiniu.up.host", "http://127.0.0.1:7878/up");
	}

	/**
	 * extra is ignored here; the Qiniu SDK reads its custom params, MIME type and checksum
	 * settings.
	 */
	public static void putFile(Authorizer auth, String key, File file, PutExtra extra, CallBack cb) {
		RequestParams params = new RequestParams();
		params.put("token", auth.getUploadToken());
		params.put("key", key);
		try {
			params.put("file", file);
		} catch (Exception e) {
			cb.onFailure(new CallRet(0, e.toString()));
			return;
		}
		post(params, key, cb);
	}

	public static void putFile(Context ctx, Authorizer auth, String key, Uri uri, PutExtra extra, CallBack cb) {
		RequestParams params = new RequestParams();
		params.put("token", auth.getUploadToken());
		params.put("key", key);
		try {
			InputStream in = ctx.getContentResolver().openInputStream(uri);
			if (in == null) {
				cb.onFailure(new CallRet(0, "cannot open " + uri));
				return;
			}
			params.put("file", in, key, "application/octet-stream", true);
		} catch (Exception e) {
			cb.onFailure(new CallRet(0, e.toString()));
			return;
		}
		post(params, key, cb);
	}

	private static void post(RequestParams params, final String key, final CallBack cb) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(upHost(), params, new AsyncHttpResponseHandler() {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				cb.onProcess(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String body = responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8);
				try {
					JSONObject json = new JSONObject(body);
					cb.onSuccess(new UploadCallRet(statusCode, body, json.optString("key", key)));
				} catch (Exception e) {
					cb.onFailure(new CallRet(statusCode, body));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				String body = responseBody != null ? new String(responseBody, StandardCharsets.UTF_8)
						: (error != null ? error.toString() : "");
				cb.onFailure(new CallRet(statusCode, body));
			}
		});
	}
}
