// Stand-in for the Qiniu Android SDK's UploadCallRet: a successful upload answer with its stored key.
package com.qiniu.rs;

public class UploadCallRet extends CallRet {
	private final String key;

	public UploadCallRet(int statusCode, String response, String key) {
		super(statusCode, response);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
