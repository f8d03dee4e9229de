/*
 * Resets a password by phone verification code. getYanzhengma posts the phone number to the
 * send-code endpoint; on result 100 it keeps the returned code in mYanzhengAk and starts a 30
 * second countdown label. finishResetPassword accepts the typed code only when its MD5 hex equals
 * mYanzhengAk. It then posts the phone number, the MD5 of the new password and the typed code to
 * the reset endpoint, and on result 100 saves the returned userId and closes. Both requests share
 * the mRequesting flag, so only one of them is in flight at a time. A content observer on the SMS
 * provider, registered in onCreate and removed in onDestroy, fills the code field from incoming
 * messages.
 */
package com.norvilio.login;

import android.app.Activity;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvilio.R;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener{	
	private EditText mPhoneNumEt;
	private EditText mYanzhengmaEt;
	private EditText mInputNewPwdEt;
	private EditText mInputNewPwdAgainEt;
	
	private TextView mCountDownTv;//倒计时
	private CountDownTimer mCountDownTimer;
	
	private Button mFinishBt;
	
	private final static String TAG = "ForgetPasswordActivity";
	
	private RegisterSmsContent content;
	
	/**
	 * Holds whatever the send-code response returned as "code". It is empty until then, and since
	 * an MD5 hex string is never empty, the reset check fails before a code has been requested.
	 */
	private String mYanzhengAk = "";
	/**
	 * Set before each post and cleared in either callback; while it is true, taps on both the
	 * get-code view and the finish button do nothing.
	 */
	volatile boolean mRequesting = false;//防止连续点击
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		
		initForgetPasswordView();
		
		// The Handler is created on the main thread here, so the observer's onChange runs there
		// and may update mYanzhengmaEt directly.
		content = new RegisterSmsContent(new Handler());
		// Passing true also reports changes under child URIs such as the inbox, which is the table
		// the observer queries.
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"),true,content);
	}
	
	private void initForgetPasswordView() {
		RelativeLayout fogetPwdRL = (RelativeLayout) findViewById(R.id.forget_pwd_ll);
		fogetPwdRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				collapseSoftInputMethod();//点击空白处，取消键盘的弹出信息
			}
		});
		
		TextView getYanzhengmaTv = (TextView) findViewById(R.id.get_yanzhengma_tv);
		getYanzhengmaTv.setOnClickListener(this);
		
		mPhoneNumEt = (EditText) findViewById(R.id.username);
		mYanzhengmaEt = (EditText) findViewById(R.id.yanzhengma_et);
		mInputNewPwdEt = (EditText) findViewById(R.id.input_new_pwd_et);
		mInputNewPwdAgainEt = (EditText) findViewById(R.id.input_new_pwd_again_et);
		
		mCountDownTv = (TextView) findViewById(R.id.countdown_yanzhengma_tv);
		// setOnClickListener marks the label clickable even with a null listener, so taps on it
		// are consumed without any action.
		mCountDownTv.setOnClickListener(null);
		
		mFinishBt = (Button) findViewById(R.id.finish_bt);
		mFinishBt.setOnClickListener(this);
		
	}
	
	private void collapseSoftInputMethod() { //键盘隐藏    

	   Log.e(TAG, "kbg, collapseSoftInputMethod");
	   InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
	
	   if (imm != null && getCurrentFocus() != null) {
		   imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	   }  
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.get_yanzhengma_tv://获取验证码
			getYanzhengma();//检查输入信息
			break;
		case R.id.finish_bt://完成密码重置
			finishResetPassword();
			break;
		default:
			break;
		}
	}
	
	private void finishResetPassword() {
		
		String phoneNum = mPhoneNumEt.getText().toString().trim();
		String newPwd = mInputNewPwdEt.getText().toString().trim();
		String newAgainPwd = mInputNewPwdAgainEt.getText().toString().trim();
		String yanzhengmaNum = mYanzhengmaEt.getText().toString().trim();
		
		if (phoneNum.length() <= 0) {
			Toast.makeText(this, "请输入手机号获取验证码", Toast.LENGTH_SHORT).show();
		} else if (yanzhengmaNum.length() <= 0) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else if (!stringToMD5(yanzhengmaNum).equals(mYanzhengAk)) {
			Toast.makeText(this, "请输入正确取验证码", Toast.LENGTH_SHORT).show();
		} else if (newPwd.length() <= 0) {
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
		} else if (newAgainPwd.length() <= 0) {
			Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
		} else if (!newPwd.equals(newAgainPwd)) {
			Toast.makeText(this, "两次输入密码不相同", Toast.LENGTH_SHORT).show();
		} else if(!mRequesting) {
			mRequesting = true;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("phoneNum", phoneNum);
				// Only the password is hashed; the verification code is sent exactly as typed and
				// trimmed.
				jsonObject.put("password", stringToMD5(newPwd));
				jsonObject.put("num", yanzhengmaNum);
				RequestParams params = new RequestParams();
				params.put("requestData", jsonObject.toString());
				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(10000);
				client.post(Constants.ServerUrl + "appUser/rePassword", params, new JsonHttpResponseHandler(){

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						Log.i(TAG, "kbg, onFailure");
						mRequesting = false;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						mRequesting = false;
						// Result values other than 100 and 103 are ignored without feedback, and
						// mRequesting is already cleared, so the user can retry.
						if (response.optInt("result") == 100) {
							Toast.makeText(ForgetPasswordActivity.this, "重置密码成功", Toast.LENGTH_SHORT).show();
							SharedPrefer.saveUserId(response.optString("userId"));
							ForgetPasswordActivity.this.finish();
						} else if (response.optInt("result") == 103) {
							String errMsg = response.optString("errorMessage");
							Toast.makeText(ForgetPasswordActivity.this, errMsg, Toast.LENGTH_SHORT).show();
						}

					}				
					
				});
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void getYanzhengma() {
		String phoneNum = mPhoneNumEt.getText().toString().trim();
		// Only length is checked: fewer than 11 characters is rejected, while longer or non-digit
		// input is still sent.
		if (phoneNum.length() < 11) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
		} else if (!mRequesting) {
			mRequesting = true;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("phoneNum", phoneNum);
				jsonObject.put("type", 2);
				RequestParams params = new RequestParams();
				params.put("requestData", jsonObject.toString());
				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(10000);
				client.post(Constants.ServerUrl + "appAuthor/sendCode", params, new JsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable, errorResponse);
								Log.i(TAG, "kbg, onFailure");
								mRequesting = false;
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								mRequesting = false;
								if (response.optInt("result") == 100) {
									// optString returns an empty string when "code" is absent, and
									// then no typed code can match in finishResetPassword.
									mYanzhengAk = response.optString("code");
									beginCountDown();//开始计时
								} else if (response.optInt("result") == 103) {
									String errMsg = response.optString("errorMessage");
									Toast.makeText(ForgetPasswordActivity.this, errMsg, Toast.LENGTH_SHORT).show();
								}

							}

						});

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	private void beginCountDown() {//开始倒计时
		// Cancelling the old timer first keeps two timers from writing the label after a repeated
		// request.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mCountDownTv.setVisibility(View.VISIBLE);
		mCountDownTimer = new CountDownTimer(30 * 1000, 1 * 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, e.g. 29,600 ms remaining shows 29.
				mCountDownTv.setText( millisUntilFinished / 1000 + "秒后重新获取");
			}

			@Override
			public void onFinish() {
				mCountDownTv.setVisibility(View.GONE);
			}
		};
		mCountDownTimer.start();
	}
	
	private void stopCountDown() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mCountDownTv.setVisibility(View.GONE);//取消计时后关闭计时的显示
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "kbg, onDestroy");
		// Cancelling here keeps the timer from updating the label after the screen is gone.
		stopCountDown();//退出当前页面，取消计时
		if (content != null) {
			getContentResolver().unregisterContentObserver(content);
		}
		
	}
	
	//MD5摘要
	public static String stringToMD5(String plainText) {
		// Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 32
		// characters. It returns null if MD5 or UTF-8 is unavailable.
		String resultStr = null;
		byte[] secretBytes = null;
		try {
			secretBytes = MessageDigest.getInstance("MD5").digest(plainText.getBytes("UTF-8"));
			StringBuilder md5code = new StringBuilder(secretBytes.length * 2);
			for (byte byt : secretBytes) {
				// The & 0xFF turns negative bytes into 0..255, and values below 0x10 get a leading
				// zero, e.g. 0x0a becomes "0a" rather than "a".
				if ((byt & 0xFF) < 0x10) {
					md5code.append("0");
				}
				md5code.append(Integer.toHexString(byt & 0xFF));
			}
			resultStr = md5code.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return resultStr;
	}
	
	/**
	 * Scans for runs of digits and dots and returns the last run exactly 4 characters long, or ""
	 * if there is none. For example, "code 1234, valid 5 min" yields the runs 1234 and 5 and
	 * returns 1234; a run such as 12.5 would also qualify.
	 */
	public static String getDynamicPassword(String str) {

		Pattern continuousNumberPattern = Pattern.compile("[0-9\\.]+");
		Matcher m = continuousNumberPattern.matcher(str);
		String dynamicPassword = "";
		while (m.find()) {
			if (m.group().length() == 4) {
				System.out.print(m.group());
				dynamicPassword = m.group();
			}
		}
		return dynamicPassword;
	}
	

	/**
	 * Responds to any SMS provider change by reading the newest unread inbox message from one
	 * fixed sender address and copying its 4-character run into the code field.
	 */
	private class RegisterSmsContent extends ContentObserver {
		private Cursor cursor = null;

		public RegisterSmsContent(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// 读取收件箱中指定号码的短信
			cursor = ForgetPasswordActivity.this.getContentResolver().query(
					Uri.parse("content://sms/inbox"),
					new String[] { "_id", "address", "read", "body" }, " address=? and read=?",
					new String[] { "01000000000", "0" }, "_id desc");
			// When the provider returns no cursor, there is nothing to read or close.
			if (cursor == null) {
				return;
			}
			System.out.println("cursor.isBeforeFirst() " + cursor.isBeforeFirst()
					+ " cursor.getCount()  " + cursor.getCount());
			if (cursor.getCount() > 0) {
				ContentValues values = new ContentValues();
				values.put("read", "1");
				// With _id desc ordering, this first move lands on the newest matching message.
				cursor.moveToNext();
				int smsbodyColumn = cursor.getColumnIndex("body");
				String smsBody = cursor.getString(smsbodyColumn);
				// A body with no 4-character run sets the field to an empty string, replacing
				// anything the user typed.
				mYanzhengmaEt.setText(getDynamicPassword(smsBody));
			}
			cursor.close();
		}
	}
}
