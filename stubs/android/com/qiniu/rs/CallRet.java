// Stand-in for the Qiniu Android SDK's CallRet: the status and body of an upload answer.
package com.qiniu.rs;

public class CallRet {
	private final int statusCode;
	private final String response;

	public CallRet(int statusCode, String response) {
		this.statusCode = statusCode;
		this.response = response;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "CallRet{statusCode=" + statusCode + ", response=" + response + "}";
	}
}
