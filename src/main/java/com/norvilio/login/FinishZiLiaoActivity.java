/*
 * Collects a display name and a cropped avatar before entering the main screen. Tapping either
 * avatar view opens a chooser that starts a gallery pick or a camera capture. onActivityResult
 * sends the returned image to cropImageUri, and the crop library's result comes back to
 * onActivityResult, where handleCrop stores it in mUploadPicUri and shows it. Submit goes ahead
 * only once both a name and mUploadPicUri exist; it saves them through SharedPrefer, starts
 * MainActivity and finishes. The old-user link starts LoginActivity with request code 0, and a
 * matching reply can close this screen.
 */
package com.norvilio.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meg7.widget.CircleImageView;
import com.soundcloud.android.crop.Crop;
import com.norvilio.R;
import com.norvilio.main.MainActivity;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;
import com.norvilio.utils.SystemUtils;

import java.io.File;

public class FinishZiLiaoActivity extends Activity {
	
	private final static String TAG = "FinishZiLiaoActivity";
	
	private EditText mNameEt;
	private CircleImageView mOwnerHeadCiv;
	private ImageView mChangeOwnerHeadIv;
	
	
	/**
	 * Set only by handleCrop after a successful crop; it stays null until then, which blocks
	 * submit.
	 */
	private Uri mUploadPicUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_ziliao);
		
		initFinishZiliaoView();
		
	}
	
	private void initFinishZiliaoView() {
			
		mOwnerHeadCiv = (CircleImageView) findViewById(R.id.owner_head_iv);
		mOwnerHeadCiv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleUploadAvatarBtn();
			}
		});
		mChangeOwnerHeadIv = (ImageView) findViewById(R.id.change_owner_head_iv);
		mChangeOwnerHeadIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleUploadAvatarBtn();
			}
		});		
		
		mNameEt = (EditText) findViewById(R.id.name_et);
		
		TextView oldUserTv = (TextView) findViewById(R.id.old_user_tv);
		oldUserTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		oldUserTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();					
				intent.setClass(FinishZiLiaoActivity.this, LoginActivity.class);
				// onActivityResult checks request code 0 for the login reply, so 0 must stay
				// distinct from the image request codes.
				FinishZiLiaoActivity.this.startActivityForResult(intent, 0);
			}
		});
				
		Button submitBt = (Button) findViewById(R.id.submit_bt);
		submitBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only emptiness is checked and the text is not trimmed, so a name made only of
				// spaces passes.
				if (mNameEt.getText().toString().length() <= 0) {
					Toast.makeText(FinishZiLiaoActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
				} else if (mUploadPicUri == null) {
					Toast.makeText(FinishZiLiaoActivity.this, "请更换头像", Toast.LENGTH_SHORT).show();
				} else {
					SharedPrefer.saveUserName(mNameEt.getText().toString());
					// Stores the URI string of the cropped file or the uncropped fallback, not the
					// image data itself.
					SharedPrefer.saveUserHeadUrl(mUploadPicUri.toString());
					Intent intent = new Intent();					
					intent.setClass(FinishZiLiaoActivity.this, MainActivity.class);
					FinishZiLiaoActivity.this.startActivity(intent);
					FinishZiLiaoActivity.this.finish();
				}

		
			}
		});
	}
	
	
	private boolean ExistSDCard() {
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Request codes 0xaa and 0xbb keep gallery and camera results apart from login request code 0
	 * and from each other.
	 */
	private final int FLAG_IMAGE_PICK = 0xaa;
	private final int FLAG_IMAGE_CAPTURE = 0xbb;
	
	private void handleUploadAvatarBtn() {
		String str[] = { "从相册选择", "拍照上传" };
		AlertDialog uploadDialog = new AlertDialog.Builder(this).setItems(str, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, FLAG_IMAGE_PICK);
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to the fixed temp file only when external storage is
					// mounted. onActivityResult reads that same path back, so both places must
					// build the same file name.
					if (ExistSDCard()) {
						File tempFile = new File(Constants.SaveAppFilePath + "head_temp.jpg");
						Uri uri = Uri.fromFile(tempFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					}
					startActivityForResult(intent, FLAG_IMAGE_CAPTURE);
				}
				return;
			}
		}).setNegativeButton("取消", null).create();
		uploadDialog.show();
		
	}

	private Uri mCropUri;
	
	private void cropImageUri(Uri uri) {
		// The crop edge scales as 127 px per 720 px of screen width. Integer math multiplies
		// first, so a 1080 px screen gives 127*1080/720 = 190.
		int sizeImageHead = 127 * SystemUtils.getScreenWidth(this) / 720;
		// Kept as the fallback that handleCrop uses when the crop result carries no output URI.
		mCropUri = uri;
		long millonSecond = System.currentTimeMillis();
		// The millisecond suffix gives each crop its own cache file name, so a later crop never
		// reuses an earlier output file.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped" + millonSecond));
		Crop.of(uri, outputUri).asSquare().withMaxSize(sizeImageHead,sizeImageHead).start(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == 20) {
			boolean loginStatus = data.getBooleanExtra("loginStatus", false);
			if (loginStatus) {
				FinishZiLiaoActivity.this.finish();
			}
		}
		
		if (requestCode == FLAG_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
			// 如果文件系统可用
			if (ExistSDCard()) {
				File temp = new File(Constants.SaveAppFilePath + "head_temp.jpg");
				cropImageUri(Uri.fromFile(temp));
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
		}
		// Gallery results are handled whatever the resultCode, and a cancelled pick arrives with
		// null data and is skipped. The return stops the crop check below from also running.
		if (requestCode == FLAG_IMAGE_PICK) {
			Log.e(TAG, "kbg, onActivityResult, from album");
			if (data != null) {
				cropImageUri(data.getData());
			}
			return;
		}
		if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, data);
		}
	}
	
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {
			Uri picUri = Crop.getOutput(result);
			// When the crop result yields no output URI, the uncropped source saved in
			// cropImageUri is shown and kept instead.
			if (picUri == null)
				picUri = mCropUri;
			mUploadPicUri = picUri;
			mOwnerHeadCiv.setImageURI(mUploadPicUri);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}	
	}
	
}
