package com.norvilio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.utils.SharedPrefer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ForgetPasswordActivityTest extends ServerTestCase {

    /** The phone's SMS inbox, holding one SMS: _id, address, read, body. */
    public static class SmsInbox extends ContentProvider {
        /**
         * The single row as _id, address, read and body, set by the test before the provider is
         * registered.
         */
        static Object[] sms;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "address", "read", "body"});
            // The row is returned only when the first selection argument equals its address and
            // the second equals its read flag; otherwise the cursor is empty.
            if (sms[1].equals(args[0]) && sms[2].equals(args[1])) {
                cursor.addRow(sms);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void type(ForgetPasswordActivity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void click(ForgetPasswordActivity screen, int view) {
        screen.findViewById(view).performClick();
    }

    @Test
    public void resetWithTheSmsCodeThenLogIn() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.forget_password_tv).performClick();
        ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
        type(forget, R.id.username, "13800000002");
        click(forget, R.id.get_yanzhengma_tv);
        TextView countdown = (TextView) forget.findViewById(R.id.countdown_yanzhengma_tv);
        // The countdown shows only after the backend has answered, so the code exists by the time
        // it is read.
        waitFor("the code sent", () -> countdown.getVisibility() == View.VISIBLE);
        assertEquals("30秒后重新获取", countdown.getText().toString());

        String code = BackendServer.lastSmsCode("13800000002");
        SmsInbox.sms = new Object[] {1, "01000000000", "0", "验证码" + code + "，用于重置密码"};
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        // notifyChange wakes the screen's observer on the SMS URI, and idle runs the queued
        // main-thread work before the code field is checked.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
        idle();
        assertEquals(code, ((EditText) forget.findViewById(R.id.yanzhengma_et)).getText().toString());

        type(forget, R.id.input_new_pwd_et, "abc123");
        type(forget, R.id.input_new_pwd_again_et, "abc123");
        click(forget, R.id.finish_bt);
        waitFor("reset", forget::isFinishing);
        assertEquals("重置密码成功", lastToast());
        // The recorded rePassword request must contain this digest string.
        assertTrue(BackendServer.calls("appUser/rePassword").toString().contains("e9a5b934db6905019371cfe0d9a9ede8"));

        ((EditText) login.findViewById(R.id.username)).setText("13800000002");
        ((EditText) login.findViewById(R.id.password)).setText("abc123");
        login.findViewById(R.id.login_bt).performClick();
        waitFor("login", login::isFinishing);
        // Logging in with the new password stores this number's user id, 2.
        assertEquals("2", SharedPrefer.getUserId());
    }

    @Test
    public void checksRefuseBeforeAnyReset() {
        // Counting reset calls first lets the final check prove that none of these attempts
        // reached the backend.
        int resets = BackendServer.calls("appUser/rePassword").size();
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class);
        // A seven-digit number is refused before any code is requested.
        type(forget, R.id.username, "1380000");
        click(forget, R.id.get_yanzhengma_tv);
        assertEquals("请输入手机号码", lastToast());
        type(forget, R.id.username, "");
        // Finishing with an empty number asks for a number and code first; with a number but no
        // code it asks for the code.
        click(forget, R.id.finish_bt);
        assertEquals("请输入手机号获取验证码", lastToast());
        type(forget, R.id.username, "13800000001");
        click(forget, R.id.finish_bt);
        assertEquals("请输入验证码", lastToast());

        type(forget, R.id.username, "13900000000");
        click(forget, R.id.get_yanzhengma_tv);
        // The unregistered-number reply arrives asynchronously, so the test waits for its toast.
        waitFor("the 103 answer", () -> "该手机号未注册".equals(lastToast()));
        type(forget, R.id.username, "13800000001");
        click(forget, R.id.get_yanzhengma_tv);
        waitFor("the code sent", () -> forget.findViewById(R.id.countdown_yanzhengma_tv).getVisibility() == View.VISIBLE);
        String code = BackendServer.lastSmsCode("13800000001");
        // The test picks a four-digit value that can never equal the real code.
        type(forget, R.id.yanzhengma_et, code.equals("1234") ? "4321" : "1234");
        click(forget, R.id.finish_bt);
        assertEquals("请输入正确取验证码", lastToast());

        type(forget, R.id.yanzhengma_et, code);
        click(forget, R.id.finish_bt);
        assertEquals("请输入新密码", lastToast());
        type(forget, R.id.input_new_pwd_et, "abc123");
        click(forget, R.id.finish_bt);
        assertEquals("请再次输入新密码", lastToast());
        // "abc124" differs from "abc123", so the two passwords do not match.
        type(forget, R.id.input_new_pwd_again_et, "abc124");
        click(forget, R.id.finish_bt);
        assertEquals("两次输入密码不相同", lastToast());
        // None of the refused attempts may send a reset request.
        assertEquals(resets, BackendServer.calls("appUser/rePassword").size());
    }
}
