/*
 * Collects a title, a text and two pictures picked from the gallery. The send button runs a chain
 * of asynchronous steps, each started from the previous one's callback: fetch an upload token from
 * appInit/uploadToken, upload picture 0, then picture 1, then post the whole entry to appNews/add.
 * onActivityResult fills mPicUris, the upload callbacks fill mPicKeys at the same indexes, and the
 * uploading flag with its progress dialog holds off a second send until fail() or the success
 * branch clears them. Any failure shows a toast and leaves the screen open, so the user can send
 * again.
 */
package com.norvilio.weizhu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qiniu.auth.Authorizer;
import com.qiniu.io.IO;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.PutExtra;
import com.qiniu.rs.UploadCallRet;
import com.norvilio.R;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New post: a title, a text and the two pictures a feed row shows. The pictures are uploaded
 * first, then the post goes to appNews/add; on success the screen returns RESULT_OK with the
 * int extra "result" = 100.
 */
public class FaBaoLiaoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "FaBaoLiaoActivity";

	/**
	 * The request codes tell onActivityResult which slot a picked picture fills: code 1 is slot 0,
	 * code 2 is slot 1.
	 */
	private static final int FLAG_IMAGE_PICK_1 = 1;
	private static final int FLAG_IMAGE_PICK_2 = 2;

	/**
	 * The token is static, so every instance shares it; it is replaced before each upload chain.
	 */
	public static Authorizer mQiniuAuth = new Authorizer();

	private EditText mTitleEt;
	private EditText mContentEt;
	private ImageView mPic1Iv;
	private ImageView mPic2Iv;
	/**
	 * Index 0 comes from the first image view and index 1 from the second. send() requires both to
	 * be set.
	 */
	private Uri[] mPicUris = new Uri[2];
	private String[] mPicKeys = new String[2];
	private ProgressDialog mProgressDialog;
	/**
	 * Set in send() and cleared only in fail() or after a successful post, so repeated taps start
	 * a single chain.
	 */
	volatile boolean uploading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fabaoliao);

		findViewById(R.id.back_iv).setOnClickListener(this);
		findViewById(R.id.send_tv).setOnClickListener(this);
		mTitleEt = (EditText) findViewById(R.id.title_et);
		mContentEt = (EditText) findViewById(R.id.content_et);
		mPic1Iv = (ImageView) findViewById(R.id.pic1_iv);
		mPic1Iv.setOnClickListener(this);
		mPic2Iv = (ImageView) findViewById(R.id.pic2_iv);
		mPic2Iv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.pic1_iv:
			pickImage(FLAG_IMAGE_PICK_1);
			break;
		case R.id.pic2_iv:
			pickImage(FLAG_IMAGE_PICK_2);
			break;
		case R.id.send_tv:
			send();
			break;
		default:
			break;
		}
	}

	private void pickImage(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result keeps the earlier picture in that slot.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		if (requestCode == FLAG_IMAGE_PICK_1) {
			mPicUris[0] = data.getData();
			mPic1Iv.setImageURI(mPicUris[0]);
		} else if (requestCode == FLAG_IMAGE_PICK_2) {
			mPicUris[1] = data.getData();
			mPic2Iv.setImageURI(mPicUris[1]);
		}
	}

	private void send() {
		// The text is trimmed, so a title of only spaces counts as empty. The checks run in order
		// and only the first one that fails shows a toast.
		if (mTitleEt.getText().toString().trim().length() <= 0) {
			Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show();
		} else if (mContentEt.getText().toString().trim().length() <= 0) {
			Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
		} else if (mPicUris[0] == null || mPicUris[1] == null) {
			Toast.makeText(this, "请选择两张图片", Toast.LENGTH_SHORT).show();
		} else if (!uploading) {
			uploading = true;
			// The dialog must exist before any step can call fail(), which dismisses it.
			mProgressDialog = ProgressDialog.show(this, null, "正在发布...");
			getQiniuTokenFromServer();
		}
	}

	/**
	 * Only the flag and the dialog are reset. The chosen pictures and any uploaded keys stay, and
	 * the next send uploads both pictures again.
	 */
	private void fail(String message) {
		uploading = false;
		mProgressDialog.dismiss();
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void getQiniuTokenFromServer() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", 1);
			post("appInit/uploadToken", jsonObject, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					fail("你的网络不给力噢");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// Both server calls treat result 100 as success. Any other result shows the
					// server's errorMessage text.
					if (response.optInt("result") == 100) {
						// The token is stored before the first upload because IO.putFile reads it
						// from mQiniuAuth.
						mQiniuAuth.setUploadToken(response.optString("uploadToken"));
						uploadPicToQiniu(0);
					} else {
						fail(response.optString("errorMessage"));
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads picture index, then the next one; after the last one the post is sent.
	 */
	private void uploadPicToQiniu(final int index) {
		// The name is the user id, "_n_", a timestamp to the second, and index+1, e.g.
		// "0_n_<yyMMddHHmmss>_2.jpg" for a guest's second picture. The trailing number keeps the
		// two names apart when both uploads fall in the same second.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		String picName = SharedPrefer.getUserId() + "_n_" + format.format(new Date()) + "_" + (index + 1) + ".jpg";
		IO.putFile(this, mQiniuAuth, picName, mPicUris[index], new PutExtra(), new CallBack() {
			@Override
			public void onProcess(long current, long total) {
			}

			@Override
			public void onSuccess(UploadCallRet ret) {
				// The key is taken from the upload result, not from picName, and saved at the same
				// index as its picture.
				mPicKeys[index] = ret.getKey();
				// With two slots this uploads index 0, then index 1, then sends the post; the
				// array length is what ends the chain.
				if (index + 1 < mPicUris.length) {
					uploadPicToQiniu(index + 1);
				} else {
					sendBaoLiaoToServer();
				}
			}

			@Override
			public void onFailure(CallRet ret) {
				// A failure at either picture stops the chain, and the post is not sent.
				Log.e(TAG, "kbg, onFailure:" + ret);
				fail("你的网络不给力噢");
			}
		});
	}

	private void sendBaoLiaoToServer() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userId", SharedPrefer.getUserId());
			jsonObject.put("title", mTitleEt.getText().toString().trim());
			jsonObject.put("content", mContentEt.getText().toString().trim());
			// The two keys are joined by "<>", e.g. "a.jpg<>b.jpg".
			jsonObject.put("imgUri", mPicKeys[0] + "<>" + mPicKeys[1]);
			// The address comes from the saved settings and is "" if none was saved.
			jsonObject.put("address", SharedPrefer.getAddress());
			post("appNews/add", jsonObject, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					fail("你的网络不给力噢");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response.optInt("result") == 100) {
						// The state is cleared here directly instead of through fail(), because
						// success shows no toast.
						uploading = false;
						mProgressDialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("result", 100);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						fail(response.optString("errorMessage"));
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void post(String api, JSONObject requestData, JsonHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		// Every call sends one form field, requestData, holding the JSON text.
		params.put("requestData", requestData.toString());
		// A new client is made for each call, with a 10-second timeout, and posts to the server
		// base plus the api, e.g. base + "appNews/add".
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		client.post(Constants.ServerUrl + api, params, handler);
	}
}
