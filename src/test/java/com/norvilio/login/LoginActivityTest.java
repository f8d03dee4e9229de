package com.norvilio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.norvilio.AppTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.main.MainActivity;
import com.norvilio.utils.SharedPrefer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginActivityTest extends AppTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        BackendServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        BackendServer.stop();
    }

    private static LoginActivity typed(String phone, String password) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    @Test
    public void rightPasswordLogsInAndOpensMain() {
        LoginActivity login = typed("13800000001", "123456");
        login.findViewById(R.id.login_bt).performClick();
        waitFor("login", login::isFinishing);
        assertEquals("1", SharedPrefer.getUserId());
        assertEquals("观心", SharedPrefer.getUserName());
        assertEquals(BackendServer.FILES + "head_1.jpg", SharedPrefer.getUserHeadUrl());
        assertEquals(20, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getNextStartedActivity().getBooleanExtra("isFromLogin", false));
        assertTrue(BackendServer.calls("appUser/login").get(0).contains("e10adc3949ba59abbe56e057f20f883e"));
    }
}
