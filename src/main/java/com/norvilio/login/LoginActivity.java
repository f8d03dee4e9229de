/*
 * Collects a phone number and password, hashes the password into a lowercase hex MD5 string, and
 * posts both as JSON in the "requestData" form field to the server's appUser/login endpoint. A
 * success result either goes straight to MainActivity or first downloads a database file named in
 * the response and copies it to the app's database path. Either way, the user fields go to
 * SharedPrefer, MainActivity starts, a result is set and the activity finishes. The mRequesting
 * flag and the shared mProgressDialog link the steps: login sets both, and the callbacks clear the
 * flag and dismiss the dialog.
 */
package com.norvilio.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norvilio.R;
import com.norvilio.main.MainActivity;
import com.norvilio.utils.Constants;
import com.norvilio.utils.SharedPrefer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";
    private EditText mPhoneNumEt;
    private EditText mPwdEt;
    private ProgressDialog mProgressDialog;
    /**
     * Set true just before the login request is posted and cleared in either of its callbacks, so
     * a second tap while a request is pending is ignored.
     */
    volatile boolean mRequesting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initLoginView();
    }

    // 登录窗口
    private void initLoginView() {
        // Tapping empty space in the root layout hides the keyboard.
        RelativeLayout loginRL = (RelativeLayout) findViewById(R.id.login_rl);
        loginRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseSoftInputMethod();
            }
        });

        TextView registerTv = (TextView) findViewById(R.id.register_tv);
        registerTv.setOnClickListener(this);

        TextView forgetPwdTv = (TextView) findViewById(R.id.forget_password_tv);
        forgetPwdTv.setOnClickListener(this);

        mPhoneNumEt = (EditText) this.findViewById(R.id.username);
        mPwdEt = (EditText) this.findViewById(R.id.password);
    }

    // 隐藏软键盘
    private void collapseSoftInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_iv: // 返回
                finish();
                break;

            case R.id.register_tv: // 点击“注册”后的跳转
                register();
                break;

            case R.id.forget_password_tv: // 忘记密码
                forgetPwd();
                break;

            default:
                break;
        }
    }

    // 点击“注册”监听器
    public void register() {
        // Registration does nothing here beyond closing this screen.
        finish();
    }

    // 跳转到忘记密码页面
    public void forgetPwd() {
        Intent intent = new Intent();
        intent.setClass(this, ForgetPasswordActivity.class);
        startActivity(intent);
    }

    // 登录事件响应
    public void login(View view) throws NoSuchAlgorithmException {
        String phoneNum = mPhoneNumEt.getText().toString();
        final String pwd = mPwdEt.getText().toString();

        // The trimmed lengths only reject blank or whitespace-only input; the untrimmed text is
        // what gets sent, so a phone field of " 5 " is posted with its spaces.
        if (phoneNum.trim().length() > 0 && pwd.trim().length() > 0) {
            // 防止快速点击登录按钮
            if (!mRequesting) {
                // 创建对话框
                mProgressDialog = ProgressDialog.show(this, null, "正在登录...");
                // The dialog and flag are set before the request exists; the callbacks below rely
                // on mProgressDialog being non-null.
                mRequesting = true;

                // 生成JSON数据
                try {
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("phoneNum", phoneNum);
                    // md5加密
                    jsonObject.put("password", stringToMD5(pwd));

                    RequestParams params = new RequestParams();
                    // The whole JSON object travels as one string inside a single form parameter,
                    // not as a JSON request body.
                    params.put("requestData", jsonObject.toString());
                    AsyncHttpClient client = new AsyncHttpClient();
                    // Timeout is in milliseconds, so 10000 means 10 seconds.
                    client.setTimeout(10000);

                    // ServerUrl is concatenated directly with the path, so it must already end
                    // with a separator.
                    client.post(Constants.ServerUrl + "appUser/login", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            Log.i(TAG, "kbg, onFailure");
                            // Clearing the flag lets the user tap login again after a network
                            // failure.
                            mRequesting = false;

                            Toast.makeText(LoginActivity.this, "你的网络不给力噢", Toast.LENGTH_SHORT).show();
                            mProgressDialog.dismiss();

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.i(TAG, "kbg, onSuccess, response:" + response);
                            mRequesting = false;

                            // Result 100 hands off to downloadLatestDb and leaves the dialog open
                            // for it to dismiss. Result 103 shows the server's errorMessage. Any
                            // other value, including a missing field that optInt reads as 0, shows
                            // a generic toast.
                            if (response.optInt("result") == 100) {
                                downloadLatestDb(response);
                            } else if (response.optInt("result") == 103) {
                                String errMsg = response.optString("errorMessage");
                                Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                                mProgressDialog.dismiss();
                            } else {
                                Toast.makeText(LoginActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                                mProgressDialog.dismiss();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Shown when either field is blank; no request is made and the flag is untouched.
            Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
        }
    }

    // md5加密
    public static String stringToMD5(String plainText) {
        byte[] secretBytes = null;
        try {
            // MD5 yields 16 bytes from the UTF-8 encoding of the password.
            secretBytes = MessageDigest.getInstance("MD5").digest(
                    plainText.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // On either exception the caller receives null instead of a hex string.
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // Two hex characters per byte gives a capacity of 32.
        StringBuilder md5code = new StringBuilder(2 * secretBytes.length);
        for (byte secretByte : secretBytes) {
            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and
            // prints "ff" rather than a negative value.
            int tmp = 0xFF & secretByte;
            // toHexString drops leading zeros, so 0x0a would print "a"; the extra "0" keeps every
            // byte at two characters and the result at exactly 32.
            if (tmp < 0x10) {
                md5code.append("0");
            }
            md5code.append(Integer.toHexString(tmp));
        }

        return md5code.toString();
    }

    // 登录成功后，将登录状态返回给主界面，等待后续处理
    private void sendDataTo() {
        Intent intent = new Intent();
        intent.putExtra("loginStatus", true);
        // Result code 20 with loginStatus=true goes to whichever activity started this one for a
        // result. It must be set before finish() to be delivered.
        setResult(20, intent);
    }

    // 登录成功后，从服务器下载最新的db
    private void downloadLatestDb(final JSONObject response) {
        Log.i(TAG, "kbg, downloadLatestDb");

        // A missing or empty dbUri skips the download, and the user is logged in at once.
        if (response.optString("dbUri") == null || response.optString("dbUri").length() <= 0) {
            // 登录完后，保存用户Id，头像和用户名
            SharedPrefer.saveUserId(response.optString("userId"));
            SharedPrefer.saveUserName(response.optString("nickName"));
            // The avatar URL is the server prefix preUserUri joined directly to photoUri.
            SharedPrefer.saveUserHeadUrl(response.optString("preUserUri") + response.optString("photoUri"));

            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.putExtra("isFromLogin", true);
            startActivity(intent);
            mProgressDialog.dismiss();
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            // The result is set after MainActivity is started and before this activity finishes.
            sendDataTo();
            finish();
        } else {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10000);
            // The download URL is preUserUri + dbUri. FileAsyncHttpResponseHandler writes the
            // response body into a temporary file that onSuccess receives.
            client.post(response.optString("preUserUri") + response.optString("dbUri"), new FileAsyncHttpResponseHandler(this) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    Log.i(TAG, "kbg, onFailure");
                    // On download failure no user data is saved and this screen stays open;
                    // mRequesting was already cleared by the login callback, so the user can
                    // retry.
                    mProgressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    mProgressDialog.dismiss();
                    Log.i(TAG, "kbg, onSuccess, file:" + file.length());


                    // 登录完后，保存用户Id，头像和用户名
                    SharedPrefer.saveUserId(response.optString("userId"));
                    SharedPrefer.saveUserName(response.optString("nickName"));
                    SharedPrefer.saveUserHeadUrl(response.optString("preUserUri") + response.optString("photoUri"));

                    // The databases directory is created first so createNewFile below has a parent
                    // to create the file in.
                    String dbPath = "/data/data/com.norvilio/databases";
                    File destFile = new File(dbPath);
                    if (!destFile.exists()) {
                        Log.e(TAG, "kbg, db dir create");
                        destFile.mkdirs();
                    }
                    Log.e(TAG, "kbg, xxxxxxxxxxxxxxxx :" + LoginActivity.this.getDatabasePath("norvilio.db").toString());

                    // getDatabasePath resolves norvilio.db inside the app's database directory;
                    // this is the file the download replaces.
                    destFile = new File(LoginActivity.this.getDatabasePath("norvilio.db").toString());
                    Log.e(TAG, "kbg, db file path:" + LoginActivity.this.getDatabasePath("norvilio.db").toString());

                    // An empty target file is created when absent. Any IOException is only logged,
                    // and the copy is still attempted.
                    if (!destFile.exists()) {
                        try {
                            Log.e(TAG, "kbg, db file create");
                            destFile.createNewFile();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // 将下载的db拷贝到系统路径去
                    copy(file, destFile);
                    mProgressDialog.dismiss();

                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    intent.putExtra("isFromLogin", true);
                    startActivity(intent);
                    sendDataTo();
                    finish();
                }
            });
        }
    }

    //复制文件可复写
    public void copy(File source, File target) {
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            try {
                // Opening a FileOutputStream truncates an existing target, so old database content
                // is replaced, not appended to.
                fileInputStream = new FileInputStream(source);
                fileOutputStream = new FileOutputStream(target);

                inputChannel = fileInputStream.getChannel();
                outputChannel = fileOutputStream.getChannel();

                // Copies from position 0 for the source's full size straight between the two file
                // channels.
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                // Null checks cover an exception thrown before a stream or channel was opened. A
                // failing close skips the remaining closes, and its error is only logged.
                if (fileInputStream != null) fileInputStream.close();
                if (inputChannel != null) inputChannel.close();
                if (fileOutputStream != null) fileOutputStream.close();
                if (outputChannel != null) outputChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
