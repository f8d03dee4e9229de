/*
 * Shows a daily record page and then shares a snapshot of it. On creation it loads the user's head
 * image and name from SharedPrefer, reads today's record and all stored records through
 * JiShanDbController, and fills each category's today text and summed totals. 100 ms later the
 * handler posts for an upload token. When the reply's result is 100, the token goes into the
 * static Authorizer and uploadFileToQiniu renders the punna_ll layout to a JPEG, uploads it with
 * Qiniu's IO.putFile, and passes a link holding the returned key to UmengShare. mProgressDialog
 * and the volatile uploading flag are shared by the network callbacks and onDestroy.
 */
package com.norvilio.jishan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.norvilio.R;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;
import com.norvilio.utils.UmengShare;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PunnaActivity extends Activity {
	private static final String TAG = "PunnaActivity";
	/**
	 * Static, so the upload token set on it in the token callback stays on this one Authorizer for
	 * every instance of the activity and is what IO.putFile signs the upload with.
	 */
	public static Authorizer mQiniuAuth = new Authorizer();
	private TextView punna_tv_name, punna_tv_fangsheng_1, punna_tv_fangsheng_2,
			punna_tv_fangsheng_3, punna_tv_fangsheng_4,
			punna_tv_fangsheng_time, punna_tv_shihuan_1, punna_tv_shihuan_2,
			punna_tv_shihuan_3, punna_tv_shihuan_4, punna_tv_shihuan_time,
			punna_tv_juanzeng_1, punna_tv_juanzeng_2, punna_tv_juanzeng_3,
			punna_tv_juanzeng_4, punna_tv_juanzeng_time;
	private TextView punan_tv_yigong_1, punan_tv_yigong_2,
			punan_tv_yigong_time, punan_tv_fuzhu_1, punan_tv_fuzhu_2,
			punan_tv_fuzhu_time;
	private ImageView punna_iv_finish_fuzhu, punna_iv_finish_juanzeng,
			punna_iv_finish_yigong, punna_iv_finish_shihuan,
			punna_iv_finish_fangsheng;
	private ImageView punna_iv_time_fuzhu, punna_iv_time_juanzeng,
			punna_iv_time_yigong, punna_iv_time_shihuan,
			punna_iv_time_fangsheng;
	private CircleImageView punna_iv_head;
	private DisplayImageOptions mOptionsUserHeadUrlDisPlayImage; // 跟用户头像有关
	private ImageLoader mImageLoader;
	private ProgressDialog mProgressDialog;
	/**
	 * Filled by queryAllJiShanList in fromDBToPunnaPage; it is not cleared here first, so the
	 * totals loop sums whatever the list holds.
	 */
	private List<JiShanEntity> jiShanEntityList = new ArrayList<JiShanEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_punna);

		// This must run before initPunnaView, because initPunnaView calls displayImage on
		// mImageLoader and would hit a null field otherwise.
		initAsyncImageLoader();
		initPunnaView();
	}

	/**
	 * Builds the head image options: the default head drawable stands in while loading, for an
	 * empty URI and on failure; images are cached on disk but not in memory; the rounded displayer
	 * uses radius 0.
	 */
	private void initAsyncImageLoader() {
		mImageLoader = ImageLoader.getInstance(); // ImageLoader 初始化

		/*************** 跟用户头像有关 ****************/
		mOptionsUserHeadUrlDisPlayImage = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_default_head_pic)
				.showImageForEmptyUri(R.drawable.user_default_head_pic)
				.showImageOnFail(R.drawable.user_default_head_pic)
				.cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)// 设置图片以如何的编码方式显示
				.displayer(new RoundedBitmapDisplayer(0))
				.resetViewBeforeLoading(true).build();
	}

	/**
	 * Binds every view, hides the five time images and five time texts, fills the page from the
	 * database, then queues the delayed token request.
	 */
	private void initPunnaView() {
		punna_iv_head = (CircleImageView) findViewById(R.id.punna_iv_head);
		mImageLoader.displayImage(SharedPrefer.getUserHeadUrl(),
				punna_iv_head, mOptionsUserHeadUrlDisPlayImage);
		punna_tv_name = (TextView) findViewById(R.id.punna_tv_name);
		punna_tv_name.setText(SharedPrefer.getUserName());
		punna_iv_finish_fuzhu = (ImageView) findViewById(R.id.punna_iv_finish_fuzhu);
		punan_tv_fuzhu_time = (TextView) findViewById(R.id.punan_tv_fuzhu_time);
		punan_tv_fuzhu_1 = (TextView) findViewById(R.id.punan_tv_fuzhu_1);
		punan_tv_fuzhu_2 = (TextView) findViewById(R.id.punan_tv_fuzhu_2);
		punna_iv_finish_juanzeng = (ImageView) findViewById(R.id.punna_iv_finish_juanzeng);
		punna_tv_juanzeng_time = (TextView) findViewById(R.id.punna_tv_juanzeng_time);
		punna_tv_juanzeng_1 = (TextView) findViewById(R.id.punna_tv_juanzeng_1);
		punna_tv_juanzeng_2 = (TextView) findViewById(R.id.punna_tv_juanzeng_2);
		punna_tv_juanzeng_3 = (TextView) findViewById(R.id.punna_tv_juanzeng_3);
		punna_tv_juanzeng_4 = (TextView) findViewById(R.id.punna_tv_juanzeng_4);
		punna_iv_finish_yigong = (ImageView) findViewById(R.id.punna_iv_finish_yigong);
		punan_tv_yigong_time = (TextView) findViewById(R.id.punan_tv_yigong_time);
		punan_tv_yigong_1 = (TextView) findViewById(R.id.punan_tv_yigong_1);
		punan_tv_yigong_2 = (TextView) findViewById(R.id.punan_tv_yigong_2);
		punna_iv_finish_shihuan = (ImageView) findViewById(R.id.punna_iv_finish_shihuan);
		punna_tv_shihuan_time = (TextView) findViewById(R.id.punna_tv_shihuan_time);
		punna_tv_shihuan_1 = (TextView) findViewById(R.id.punna_tv_shihuan_1);
		punna_tv_shihuan_2 = (TextView) findViewById(R.id.punna_tv_shihuan_2);
		punna_tv_shihuan_3 = (TextView) findViewById(R.id.punna_tv_shihuan_3);
		punna_tv_shihuan_4 = (TextView) findViewById(R.id.punna_tv_shihuan_4);
		punna_iv_finish_fangsheng = (ImageView) findViewById(R.id.punna_iv_finish_fangsheng);
		punna_tv_fangsheng_time = (TextView) findViewById(R.id.punna_tv_fangsheng_time);
		punna_tv_fangsheng_1 = (TextView) findViewById(R.id.punna_tv_fangsheng_1);
		punna_tv_fangsheng_2 = (TextView) findViewById(R.id.punna_tv_fangsheng_2);
		punna_tv_fangsheng_3 = (TextView) findViewById(R.id.punna_tv_fangsheng_3);
		punna_tv_fangsheng_4 = (TextView) findViewById(R.id.punna_tv_fangsheng_4);
		punna_iv_time_fuzhu = (ImageView) findViewById(R.id.punna_iv_time_fuzhu);
		punna_iv_time_juanzeng = (ImageView) findViewById(R.id.punna_iv_time_juanzeng);
		punna_iv_time_yigong = (ImageView) findViewById(R.id.punna_iv_time_yigong);
		punna_iv_time_shihuan = (ImageView) findViewById(R.id.punna_iv_time_shihuan);
		punna_iv_time_fangsheng = (ImageView) findViewById(R.id.punna_iv_time_fangsheng);
		// The ten time views are set to GONE here and nothing later in this class shows them
		// again.
		punna_iv_time_fuzhu.setVisibility(View.GONE);
		punna_iv_time_juanzeng.setVisibility(View.GONE);
		punna_iv_time_yigong.setVisibility(View.GONE);
		punna_iv_time_shihuan.setVisibility(View.GONE);
		punna_iv_time_fangsheng.setVisibility(View.GONE);
		punan_tv_fuzhu_time.setVisibility(View.GONE);
		punna_tv_juanzeng_time.setVisibility(View.GONE);
		punan_tv_yigong_time.setVisibility(View.GONE);
		punna_tv_shihuan_time.setVisibility(View.GONE);
		punna_tv_fangsheng_time.setVisibility(View.GONE);
		Log.e(TAG, "PunnaActivity++++++++++++");
		fromDBToPunnaPage();
		// The token request, and through it the snapshot and upload, runs only after onCreate has
		// returned and at least 100 ms have passed.
		mHandler.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * An anonymous Handler on the main looper; only what == 0 is handled, and that starts the
	 * token fetch.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				getQiniuTokenFromServer();
				break;
			}
		};
	};

	// 将当天的功德数据从数据库获取到功德簿页面
	private void fromDBToPunnaPage() {
		// The "yyyy-MM-dd" string is the key used to look up today's record, so it must match the
		// format the records were stored with.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = sdf.format(date);
		JiShanEntity jiShanEntityDay = JiShanDbController.getInstance(this)
				.queryJiShanInfoByDate(currentDate);
		Log.e(TAG, "PunnaActivity++++++++++++jiShanEntity======"
				+ jiShanEntityDay);

		// The field list is passed in to be filled with every stored record; the totals below sum
		// all of its rows, with no filter on date.
		JiShanDbController.getInstance(this).queryAllJiShanList(
				jiShanEntityList);
		Log.e(TAG, "PunnaActivity++++++++++++jiShanEntityList======"
				+ jiShanEntityList);
		// With no record for today only the five finish images get the unfinished background; the
		// today texts and the totals keep their layout defaults, and the totals loop is skipped
		// even when older records exist.
		if (jiShanEntityDay == null) {
			punna_iv_finish_fuzhu
					.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
			punna_iv_finish_juanzeng
					.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
			punna_iv_finish_yigong
					.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
			punna_iv_finish_shihuan
					.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
			punna_iv_finish_fangsheng
					.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
		}

		else {

			// For each category, a non-null value is shown as today's count. Otherwise a zero
			// label is shown and that category's finish image gets the unfinished background.
			if (jiShanEntityDay.fuzhu_wei != null) {
				punan_tv_fuzhu_1.setText("今日扶助：" + jiShanEntityDay.fuzhu_wei + "位");
			} else {
				punan_tv_fuzhu_1.setText("今日扶助：" + "0位");
				punna_iv_finish_fuzhu
						.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
			}

			// Both fields of a pair must be non-null. If only one is set, both labels show zero.
			if (jiShanEntityDay.juanzeng_jian != null
					&& jiShanEntityDay.juanzeng_yuan != null) {
				punna_tv_juanzeng_1
						.setText("今日捐赠：" + jiShanEntityDay.juanzeng_jian + "件");
				punna_tv_juanzeng_2
						.setText("今日捐赠：" + jiShanEntityDay.juanzeng_yuan + "元");
			} else {
				punna_tv_juanzeng_1.setText("今日捐赠：" + "0件");
				punna_tv_juanzeng_2.setText("今日捐赠：" + "0元");
				punna_iv_finish_juanzeng
						.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
			}

			if (jiShanEntityDay.yigong_time != null) {
				punan_tv_yigong_1.setText("今日义工："
						+ jiShanEntityDay.yigong_time + "小时");
			} else {
				punan_tv_yigong_1.setText("今日义工：" + "0小时");
				punna_iv_finish_yigong
						.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
			}

			if (jiShanEntityDay.shihuan_jian != null
					&& jiShanEntityDay.shihuan_yuan != null) {
				punna_tv_shihuan_1.setText("今日拾还："
						+ jiShanEntityDay.shihuan_jian + "件");
				punna_tv_shihuan_2.setText("今日捐赠："
						+ jiShanEntityDay.shihuan_yuan + "元");
			} else {
				punna_tv_shihuan_1.setText("今日拾还：" + "0件");
				punna_tv_shihuan_2.setText("今日捐赠：" + "0元");
				punna_iv_finish_shihuan
						.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
			}

			if (jiShanEntityDay.fangsheng_wei != null
					&& jiShanEntityDay.fangsheng_yuan != null) {
				punna_tv_fangsheng_1.setText("今日放生："
						+ jiShanEntityDay.fangsheng_wei + "位");
				punna_tv_fangsheng_2.setText("今日捐赠："
						+ jiShanEntityDay.fangsheng_yuan + "元");
			} else {
				punna_tv_fangsheng_1.setText("今日放生：" + "0位");
				punna_tv_fangsheng_2.setText("今日捐赠：" + "0元");
				punna_iv_finish_fangsheng
						.setBackgroundResource(R.drawable.punna_weijieyuan_bj);
			}
			// 这里由于传过来的数值是String型，相加的时候要转换成int型
			int fuzhuweiNianDuTotal = 0;
			int juanzengjianNianDuTotal = 0;
			int juanzengyuanNianDuTotal = 0;
			int yigongtimeNianDuTotal = 0;
			int shihuanjianNianDuTotal = 0;
			int shihuanyuanNianDuTotal = 0;
			int fangshengweiNianDuTotal = 0;
			int fangshengyuanNianDuTotal = 0;

			// Each total label is rewritten only when a row contributes, so a category with no
			// non-null rows keeps its layout text. Example: fuzhu_wei values "2", null and "3"
			// give 5, and the label ends "5位".
			for (int i = 0; i < jiShanEntityList.size(); i++) {
				if (jiShanEntityList.get(i).fuzhu_wei != null) {
					// Each stored string must parse as a decimal int. Integer.valueOf throws
					// NumberFormatException otherwise, and nothing here catches it.
					fuzhuweiNianDuTotal += Integer
							.valueOf(jiShanEntityList.get(i).fuzhu_wei);
					punan_tv_fuzhu_2.setText("年度累计：" + fuzhuweiNianDuTotal
							+ "位");
				}
				// As with today's text, a row adds to either pair total only when both of its
				// fields are non-null, so a row with only a count adds nothing.
				if (jiShanEntityList.get(i).juanzeng_jian != null
						&& jiShanEntityList.get(i).juanzeng_yuan != null) {
					juanzengjianNianDuTotal += Integer
							.valueOf(jiShanEntityList.get(i).juanzeng_jian);
					juanzengyuanNianDuTotal += Integer
							.valueOf(jiShanEntityList.get(i).juanzeng_yuan);
					punna_tv_juanzeng_3.setText("年度累计："
							+ juanzengjianNianDuTotal + "件");
					punna_tv_juanzeng_4.setText("年度累计："
							+ juanzengyuanNianDuTotal + "元");
				}
				if (jiShanEntityList.get(i).yigong_time != null) {
					yigongtimeNianDuTotal += Integer
							.valueOf(jiShanEntityList.get(i).yigong_time);
					punan_tv_yigong_2.setText("年度累计："
							+ yigongtimeNianDuTotal + "小时");
				}
				if (jiShanEntityList.get(i).shihuan_jian != null
						&& jiShanEntityList.get(i).shihuan_yuan != null) {
					shihuanjianNianDuTotal += Integer
							.valueOf(jiShanEntityList.get(i).shihuan_jian);
					shihuanyuanNianDuTotal += Integer
							.valueOf(jiShanEntityList.get(i).shihuan_yuan);
					punna_tv_shihuan_3.setText("年度累计："
							+ shihuanjianNianDuTotal + "件");
					punna_tv_shihuan_4.setText("年度累计："
							+ shihuanyuanNianDuTotal + "元");
				}
				if (jiShanEntityList.get(i).fangsheng_wei != null
						&& jiShanEntityList.get(i).fangsheng_yuan != null) {
					fangshengweiNianDuTotal += Integer
							.valueOf(jiShanEntityList.get(i).fangsheng_wei);
					fangshengyuanNianDuTotal += Integer
							.valueOf(jiShanEntityList.get(i).fangsheng_yuan);
					punna_tv_fangsheng_3.setText("年度累计："
							+ fangshengweiNianDuTotal + "位");
					punna_tv_fangsheng_4.setText("年度累计："
							+ fangshengyuanNianDuTotal + "元");
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog if one was ever shown, so it does not outlive the activity's
		// window.
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Holds the last token from the server. It is also copied into mQiniuAuth, which is what the
	 * upload actually uses.
	 */
	private String mQiniuToken = "";

	/**
	 * Posts requestData={"type":1} to the upload token endpoint with a 10-second timeout. On a
	 * failed request it shows a toast and dismisses any dialog. Any result other than 100 only
	 * dismisses the dialog, so no snapshot or upload happens.
	 */
	private void getQiniuTokenFromServer() {
		Log.i(TAG, "kbg, getQiniuTokenFromServer");
		try {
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
							Toast.makeText(PunnaActivity.this, "你的网络不给力噢",
									Toast.LENGTH_SHORT).show();
							if (null != mProgressDialog) {
								mProgressDialog.dismiss();
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// optInt gives 0 when "result" is missing, which falls into the
							// non-100 branch.
							int result = response.optInt("result");
							if (result == 100) {
								mQiniuToken = response.optString("uploadToken");
								mQiniuAuth.setUploadToken(mQiniuToken);
								uploadFileToQiniu();
							} else {
								if (null != mProgressDialog) {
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
	 * Volatile because it is set and read from different callbacks. While it is true,
	 * uploadFileToQiniu does nothing at all, so only one upload runs at a time.
	 */
	volatile boolean uploading = false;

	/**
	 * Shows the dialog and sets the flag before starting. Both upload callbacks clear the flag and
	 * dismiss the dialog. They do not null-check it, because it was assigned just before the
	 * upload began.
	 */
	private void uploadFileToQiniu() {
		if (uploading == false) {
			mProgressDialog = ProgressDialog.show(PunnaActivity.this, null,
					"正在分享中...");
			uploading = true;
			PutExtra extra = new PutExtra();
			File uploadFile = saveImage();
			// The object key sent is the file's bare name, without its directory, and the success
			// callback reads the stored key back from ret.
			IO.putFile(mQiniuAuth, uploadFile.getName(), uploadFile, extra,
					new CallBack() {
						@Override
						public void onProcess(long current, long total) {

						}

						@Override
						public void onSuccess(UploadCallRet ret) {
							uploading = false;
							String key = ret.getKey();
							Log.e(TAG, "kbg, upload key:" + key);
							// Builds a relative URI from the returned key and the user id. For key
							// "42_s_x_5731.jpg" and user id 42 it reads
							// appShare/show?from=a&type=1&userId=42&uri=42_s_x_5731.jpg.
							String shareUri = "appShare/show?from=a" + "&type="
									+ 1 + "&userId="
									+ SharedPrefer.getUserId() +
									"&uri=" + key;
							UmengShare
									.getInstance()
									.shareTaskDetailLink(
											PunnaActivity.this,
											SharedPrefer.getUserName()
													+ "的今日功德簿",
											"修行记！修行者的功课表和功德簿！", shareUri, "");
							mProgressDialog.dismiss();
						}

						@Override
						public void onFailure(CallRet ret) {
							Log.e(TAG, "kbg, onFailure:" + ret);
							uploading = false;
							mProgressDialog.dismiss();
						}
					});
		}
	}

	// 保存图片
	public File saveImage() {
		// Renders the current state of the punna_ll layout into a JPEG file and returns that File
		// even if writing failed. Exceptions are only printed.
		LinearLayout shareRl = (LinearLayout) findViewById(R.id.punna_ll);
		// Destroying the old cache before building a new one makes the bitmap reflect the views as
		// they are now, not an earlier drawing.
		shareRl.destroyDrawingCache();
		shareRl.buildDrawingCache();
		Bitmap drawingCacheBm = shareRl.getDrawingCache();
		// The storage path is only logged; the file location comes from getFilePath.
		String path = android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		Log.e(TAG, "kbg, path:" + path);
		String imagePath = getFilePath();
		Log.e(TAG, "kbg, imagePath:" + imagePath);
		File file = new File(imagePath);
		try {
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 80. If compress or close throws, the catch below prints it and the
			// partly written or empty file is still returned.
			drawingCacheBm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * The file name is userId, then "_s_", a yyMMddHHmmss time stamp, "_", a four-digit random
	 * number and ".jpg", prefixed with Constants.SaveAppFilePath. So two saves in the same second
	 * differ only by the random part.
	 */
	private String getFilePath() {
		Date dtNow = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		String strFilePath = String.format("%s_%s_%s",
				SharedPrefer.getUserId() + "_s", format.format(dtNow),
				GetRandom());
		String filename = Constants.SaveAppFilePath + strFilePath + ".jpg";
		return filename;
	}

	/**
	 * Math.random()*10000 truncates to 0..9999, and values below 1000 are redrawn, so the result
	 * is always in 1000..9999. For example, 0.0372 gives 372, which is drawn again.
	 */
	private int GetRandom() {
		int intRandom = (int) (Math.random() * 10000);
		while (intRandom < 1000) {
			intRandom = (int) (Math.random() * 10000);
		}
		return intRandom;
	}

	/**
	 * Forwards activity results to UmengShare so the share flow started in the upload callback can
	 * receive them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UmengShare.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
