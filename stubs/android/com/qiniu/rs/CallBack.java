// Stand-in for the Qiniu Android SDK's upload CallBack.
package com.qiniu.rs;

public abstract class CallBack {
	public abstract void onProcess(long current, long total);

	public abstract void onSuccess(UploadCallRet ret);

	public abstract void onFailure(CallRet ret);
}
