/*
 * Shows the user's name and avatar and lets the user change either, with two paths chosen by the
 * stored user id. A guest (id null or "0") keeps edits only in SharedPrefer. A registered user's
 * name goes straight to the modify endpoint. A registered user's avatar goes through a chain: pick
 * or capture an image, crop it, fetch an upload token, upload to Qiniu, then send the returned key
 * to the modify endpoint. The chain shares state through fields: the crop source URI, the URI to
 * upload, the static authorizer holding the token, and a volatile flag that blocks overlapping
 * uploads.
 */
package com.norvilio.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meg7.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qiniu.auth.Authorizer;
import com.qiniu.io.IO;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.PutExtra;
import com.qiniu.rs.UploadCallRet;
import com.soundcloud.android.crop.Crop;
import com.norvilio.R;
import com.norvilio.login.FinishZiLiaoActivity;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;
import com.norvilio.utils.SystemUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于界面
 * 
 */
public class AboutActivity extends Activity {

	private static final String TAG = "AboutActivity";

	private ImageLoader mImageLoader;
	/**
	 * Display options for the avatar: the default head drawable stands in while loading, for an
	 * empty URI and on failure, and the image is cached on disk only.
	 */
	private DisplayImageOptions mOptionsUserHeadUrlDisPlayImage;

	/**
	 * Request codes that onActivityResult compares against to tell an album pick from a camera
	 * capture.
	 */
	private final int FLAG_IMAGE_PICK = 170; // 从相册选择
	private final int FLAG_IMAGE_CAPTURE = 187; // 拍照上传

	private CircleImageView mOwnerHeadCiv;
	private TextView mNameTv;

	// 上传图片相关声明
	private Uri mCropUri;
	/**
	 * Image chosen for the avatar after cropping; set in handleCrop and read by uploadPicToQiniu,
	 * so handleCrop must run first.
	 */
	private Uri mUploadPicUri;
	/**
	 * Static, so one authorizer and its upload token are shared by every instance of this screen;
	 * getQiniuTokenFromServer sets the token before each upload.
	 */
	public static Authorizer mQiniuAuth = new Authorizer();
	private String mQiniuToken = "";

	private ProgressDialog mProgressDialog;
	
	private RelativeLayout relative_quanyi, relative_version;
	private TextView text_quanyi, text_content, text_version, text_content1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		initAsyncImageLoader();
		
		initAboutView();
	}

	private void initAsyncImageLoader() {
		mImageLoader = ImageLoader.getInstance();
		mOptionsUserHeadUrlDisPlayImage = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_default_head_pic)
				.showImageForEmptyUri(R.drawable.user_default_head_pic)
				.showImageOnFail(R.drawable.user_default_head_pic)
				.cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.displayer(new RoundedBitmapDisplayer(0)).resetViewBeforeLoading(true)
				.build();
	}

	/**
	 * Binds the views and listeners, then picks the guest or registered layout from the stored
	 * user id.
	 */
	private void initAboutView() {

		relative_quanyi = (RelativeLayout) findViewById(R.id.relative_quanyi);
		relative_version = (RelativeLayout) findViewById(R.id.relative_version);
		text_quanyi = (TextView) findViewById(R.id.text_quanyi);
		text_content = (TextView) findViewById(R.id.text_content);
		text_version = (TextView) findViewById(R.id.text_version);
		text_content1 = (TextView) findViewById(R.id.text_content1);
		
		ImageView backIv = (ImageView) findViewById(R.id.back_iv);
		backIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});

		mNameTv = (TextView) findViewById(R.id.name_tv);
		mNameTv.setText(SharedPrefer.getUserName());
		mNameTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				modifyNameDialog();
			}
		});

		mOwnerHeadCiv = (CircleImageView) findViewById(R.id.owner_head_iv);
		mOwnerHeadCiv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleUploadAvatarBtn();
			}
		});

		ImageView modifyIv = (ImageView) findViewById(R.id.modify_head_iv);
		modifyIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleUploadAvatarBtn();
			}
		});
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.about_view_ll);
		
		Button registerBt = (Button) findViewById(R.id.register_bt);
		registerBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AboutActivity.this, FinishZiLiaoActivity.class);
				AboutActivity.this.startActivity(intent);
				// Registering leaves this screen; the profile form replaces it.
				AboutActivity.this.finish();
			}
		});
		
		// The same guest test (null or "0") recurs in the name dialog and handleCrop, so a change
		// to it must be made in all three places.
		String userId = SharedPrefer.getUserId();
		if (userId == null || userId.equals("0")) {
			relative_quanyi.setVisibility(View.VISIBLE);
			relative_version.setVisibility(View.GONE);
			registerBt.setVisibility(View.VISIBLE);
			// A guest's avatar is the local crop URI string saved by handleCrop and is set
			// directly; it is skipped while the stored value is "0".
			if (!SharedPrefer.getUserHeadUrl().equals("0")) {
				mOwnerHeadCiv.setImageURI(Uri.parse(SharedPrefer
						.getUserHeadUrl()));
			}
		}
		else {
			relative_quanyi.setVisibility(View.GONE);
			relative_version.setVisibility(View.VISIBLE);
			registerBt.setVisibility(View.GONE);
			Log.e(TAG, "kbg, head url:"+SharedPrefer.getUserHeadUrl());
			// A registered user's head URL is the server URL saved after a successful avatar
			// modify, loaded through the image loader.
			mImageLoader.displayImage(SharedPrefer.getUserHeadUrl(), mOwnerHeadCiv, mOptionsUserHeadUrlDisPlayImage);
		}
	}

	/**
	 * 初始化用户名字 Dialog
	 */
	private void modifyNameDialog() {

		LayoutInflater flater = LayoutInflater.from(this);
		View view = flater.inflate(R.layout.input_text_dialog, null);
		// Prefills the current name so the user edits rather than retypes it.
		final EditText name = (EditText) view.findViewById(R.id.input_name_et);
		name.setText(SharedPrefer.getUserName());
		AlertDialog modifyAlertDialog = new AlertDialog.Builder(this)
				.setMessage("请输入要修改的姓名")
				.setView(view)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						// Accepts a trimmed length of 1 to 8: "  Tom  " trims to "Tom" (3) and
						// passes, while nine characters or only spaces are rejected with a toast
						// and the dialog closes.
						if (name.getText().toString().trim().length() <= 0) {
							Toast.makeText(AboutActivity.this, "修改失败，昵称不能为空",
									Toast.LENGTH_SHORT).show();
							return;
						} else if (name.getText().toString().trim().length() > 8) {
							Toast.makeText(AboutActivity.this, "修改失败，昵称最大长度为8",
									Toast.LENGTH_SHORT).show();
							return;
						}

						String userId = SharedPrefer.getUserId();
						// A guest's name is stored locally at once; a registered user's name shows
						// only after the server accepts it in modifyUserInfoToServerByType.
						if (userId == null || userId.equals("0")) {
							mNameTv.setText(name.getText().toString().trim());
							SharedPrefer.saveUserName(name.getText().toString()
									.trim());
						} else {
							modifyUserInfoToServerByType(1, name.getText()
									.toString().trim());
						}
					}
				}).create();
		modifyAlertDialog.show();
	}

	/**
	 * 判断sdcard是否被挂载
	 */
	private boolean ExistSDCard() {
		// Compares the external storage state with MEDIA_MOUNTED, which is the state in which
		// files can be written there.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 显示上传头像 dialog
	 */
	private void handleUploadAvatarBtn() {

		String[] choose = new String[] { "从相册选择", "拍照上传" };
		AlertDialog uploadDialog = new AlertDialog.Builder(this)
				.setItems(choose, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Item 0 opens the gallery for any image type; item 1 opens the camera.
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intent, FLAG_IMAGE_PICK);
						} else {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// 判断存储卡是否可用，存储照片文件
							if (ExistSDCard()) {
								// The photo goes to a fixed temp file only when storage is
								// mounted; onActivityResult rebuilds the same path under the same
								// check, so the two must stay in step.
								File file = new File(Constants.SaveAppFilePath
										+ "head_temp.jpg");
								Uri uri = Uri.fromFile(file);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							}
							startActivityForResult(intent, FLAG_IMAGE_CAPTURE);
						}
					}
				}).setNegativeButton("取消", null).create();
		uploadDialog.show();
	}

	/**
	 * 剪裁头像
	 */
	private void cropImageUri(Uri uri) {
		int size = SystemUtils.getScreenWidth(AboutActivity.this);
		int sizeLength = 127;
		// Scales a 127-unit side on a 720-wide layout to this screen with integer math: width 1080
		// gives 1080 * 127 / 720 = 190 pixels.
		int sizeImageHead = size * sizeLength / 720;

		// Kept so handleCrop can fall back to the uncropped source if the crop gives back no
		// output URI.
		mCropUri = uri;
		long millonSecond = System.currentTimeMillis();
		// The millisecond suffix gives each crop its own cache file, so an earlier crop is not
		// overwritten.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"
				+ millonSecond));
		Crop.of(uri, outputUri).asSquare()
				.withMaxSize(sizeImageHead, sizeImageHead).start(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 从相机获取本地图片
		if (requestCode == FLAG_IMAGE_CAPTURE) {
			// A capture is read back from the temp file rather than from the returned intent,
			// since the camera was told to write there.
			if (resultCode == Activity.RESULT_OK) {
				if (ExistSDCard()) {
					File temp = new File(Constants.SaveAppFilePath
							+ "head_temp.jpg");
					cropImageUri(Uri.fromFile(temp));
				} else {
					Toast.makeText(AboutActivity.this, "未找到存储卡，无法存储照片！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		// 从相册获取本地图片
		if (requestCode == FLAG_IMAGE_PICK) {
			Log.e(TAG, "kbg, onActivityResult, from album");
			// The album result is cropped only when an intent came back; the result code is not
			// checked here.
			if (data != null) {
				cropImageUri(data.getData());
			}
		}

		// 剪裁图片
		if (requestCode == Crop.REQUEST_CROP) {
			// Crop results come back through this activity under Crop.REQUEST_CROP and are handled
			// separately from the two picker codes.
			handleCrop(resultCode, data);
		}
	}

	/**
	 * 剪裁图片
	 */
	private void handleCrop(int resultCode, Intent result) {
		// Cancelled crops are ignored silently; only RESULT_ERROR raises a toast with the crop
		// error message.
		if (resultCode == Activity.RESULT_OK) {
			Uri picUri = Crop.getOutput(result);
			if (picUri == null) {
				picUri = mCropUri;
			}
			mUploadPicUri = picUri;

			// A guest's avatar is the local URI itself, while a registered user's crop starts the
			// token, upload and modify chain.
			String userId = SharedPrefer.getUserId();
			if (userId == null || userId.equals("0")) {
				mOwnerHeadCiv.setImageURI(mUploadPicUri);
				SharedPrefer.saveUserHeadUrl(mUploadPicUri.toString());
			} else {
				getQiniuTokenFromServer();
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 从后台拉取上传图片的token
	 */
	private void getQiniuTokenFromServer() {
		Log.i(TAG, "kbg, getQiniuTokenFromServer");
		try {
			// Asks for an upload token of type 1 and sends it as a JSON string in the requestData
			// form field, the same envelope the modify request uses.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", 1);

			RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString());
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(Constants.ServerUrl + "appInit/uploadToken", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							Log.i(TAG, "kbg, onFailure");
							Toast.makeText(AboutActivity.this, "你的网络不给力噢",
									Toast.LENGTH_SHORT).show();
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);

							// A result code of 100 counts as success; the token goes into the
							// shared authorizer before the upload starts, since the upload signs
							// with it.
							if (response.optInt("result") == 100) {
								mQiniuToken = response.optString("uploadToken");
								mQiniuAuth.setUploadToken(mQiniuToken);
								uploadPicToQiniu();
							} else {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set before an upload and cleared in both upload callbacks, so a second call made while one
	 * is running is dropped instead of queued.
	 */
	volatile boolean uploading = false;

	/**
	 * 上传图片到七牛
	 */
	private void uploadPicToQiniu() {
		if (!uploading) {
			uploading = true;
			PutExtra extra = new PutExtra();
			Date dtNow = new Date(System.currentTimeMillis());

			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
			// Object key is the user id, "_b_", a two-digit-year timestamp down to the second
			// (yyMMddHHmmss), and ".jpg"; two uploads by one user in the same second would get the
			// same key.
			String picName = SharedPrefer.getUserId() + "_b_"
					+ format.format(dtNow) + ".jpg";
			IO.putFile(this, mQiniuAuth, picName, mUploadPicUri, extra,
					new CallBack() {

						@Override
						public void onProcess(long current, long total) {
						}

						@Override
						public void onSuccess(UploadCallRet ret) {
							// The flag is cleared before the modify request, so a new upload may
							// begin while the server is still being told about this one.
							uploading = false;
							String key = ret.getKey();
							// qiniu上传成功
							modifyUserInfoToServerByType(2, key);
						}

						@Override
						public void onFailure(CallRet ret) {
							Log.e(TAG, "kbg, onFailure:" + ret.getResponse());
							Toast.makeText(AboutActivity.this, "你的网络不给力噢",
									Toast.LENGTH_SHORT).show();
							uploading = false;
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
						}
					});
		}
	}

	/**
	 * 修改用户资料
	 * 
	 * @param type
	 *            修改类型(1:姓名;2:头像)
	 * @param str
	 *            对应信息
	 */
	private void modifyUserInfoToServerByType(final int type, final String str) {
		Log.i(TAG, "kbg, modifyUserInfoToServerByType");
		try {
			// Type 1 sends a name and type 2 an upload key; both go to the same endpoint with the
			// user id.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userId", SharedPrefer.getUserId());
			jsonObject.put("type", type);
			jsonObject.put("str", str);

			RequestParams params = new RequestParams();
			params.put("requestData", jsonObject.toString());
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(Constants.ServerUrl + "appUser/modify", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							Log.i(TAG, "kbg, onFailure");
							Toast.makeText(AboutActivity.this, "你的网络不给力噢",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							Log.i(TAG, "kbg, onSuccess, response:" + response);
							// Local state changes only when the server returns result 100; on any
							// other result the screen and SharedPrefer keep the old values.
							if (response.optInt("result") == 100) {
								Toast.makeText(AboutActivity.this, "修改昵称成功",
										Toast.LENGTH_SHORT).show();
								if (type == 1) {
									mNameTv.setText(str);
									SharedPrefer.saveUserName(str);
								} else if (type == 2) {
									// The server's URL prefix plus the key gives the image
									// address; the imageView2 suffix asks Qiniu for a 204 by 204
									// crop for display only.
									String headUrl = response
											.optString("preUserUri")
											+ str
											+ "?imageView2/1/w/204/h/204";

									mImageLoader.displayImage(headUrl,
											mOwnerHeadCiv,
											mOptionsUserHeadUrlDisPlayImage);
									// The stored head URL leaves out the resize suffix;
									// initAboutView loads this stored URL for a registered user.
									SharedPrefer.saveUserHeadUrl(response
											.optString("preUserUri") + str);
								}
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
