/*
 * Drives the login screen against the test backend. Each test types a phone and password, clicks
 * the login button, and then waits for the activity to finish or for a toast. A successful login
 * is judged by the user id, name and head URL that SharedPrefer returns, by the result code, by
 * the next activity's extra, and by the recorded appUser/login request bodies. One test counts the
 * recorded login calls first, so calls from earlier work do not skew its checks.
 */
package com.norvilio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.database.SongJingDbController;
import com.norvilio.main.MainActivity;
import com.norvilio.model.SongJingEntity;
import com.norvilio.utils.SharedPrefer;
import com.norvilio.utils.Utils;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends ServerTestCase {

    /**
     * Starts a fresh LoginActivity and fills both fields without clicking, so each caller decides
     * when the request goes out.
     */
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
        // Login completes asynchronously, and the activity finishing is the signal that the whole
        // success path has run, so the stored-preference checks must come after this wait.
        waitFor("login", login::isFinishing);
        assertEquals("1", SharedPrefer.getUserId());
        assertEquals("观心", SharedPrefer.getUserName());
        assertEquals(BackendServer.FILES + "head_1.jpg", SharedPrefer.getUserHeadUrl());
        // The screen hands result code 20 back to its caller and starts the next screen with
        // isFromLogin set to true.
        assertEquals(20, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getNextStartedActivity().getBooleanExtra("isFromLogin", false));
        List<String> logins = BackendServer.calls("appUser/login");
        // The newest login body must carry this exact digest string rather than the typed
        // password.
        assertTrue(logins.get(logins.size() - 1).contains("e10adc3949ba59abbe56e057f20f883e"));
    }

    @Test
    public void refusedLoginsStayOnTheScreen() throws Exception {
        // Baseline count, so the checks below see only the requests this test sends.
        int logins = BackendServer.calls("appUser/login").size();
        LoginActivity login = typed("13800000001", " ");
        login.findViewById(R.id.login_bt).performClick();
        // The toast is checked with no wait, so a password of a single space is refused locally
        // before any request is made.
        assertEquals("请输入手机号和密码", lastToast());

        ((EditText) login.findViewById(R.id.password)).setText("000000");
        login.findViewById(R.id.login_bt).performClick();
        // The server refuses the wrong password; afterwards the progress dialog must be closed and
        // exactly one new request recorded.
        waitFor("the 103 answer", () -> "手机号或密码错误".equals(lastToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(logins + 1, BackendServer.calls("appUser/login").size());
        // Index logins is the request just sent, and its digest differs from the successful one
        // because the password differs.
        assertTrue(BackendServer.calls("appUser/login").get(logins).contains("670b14728ad9902aecba32e22fa4f6bd"));

        // With the server stopped the click fails at the network level; the finally block restarts
        // it, so later steps and tests have a backend even if the wait times out.
        BackendServer.stop();
        try {
            login.findViewById(R.id.login_bt).performClick();
            waitFor("the network failure", () -> "你的网络不给力噢".equals(lastToast()));
        } finally {
            BackendServer.start();
        }
        // None of the three refusals closes the screen, so the same activity can still log in.
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login_bt).performClick();
        waitFor("login", login::isFinishing);
        assertEquals("1", SharedPrefer.getUserId());
    }

    @Test
    public void loginRestoresTheBackedUpDatabase() {
        // 明月's plan is backed up at a start, then the phone loses it and the user.
        SongJingEntity plan = new SongJingEntity();
        plan.id = "1";
        plan.beginTime = Utils.getCurrentDate();
        plan.endTime = "2099-12-31";
        plan.nianduCiShu = "300";
        plan.meiriCiShu = "10";
        // The plan is written straight to the local database before MainActivity starts, so the
        // start-up backup for user 2 contains it.
        SongJingDbController plans = SongJingDbController.getInstance(RuntimeEnvironment.getApplication());
        plans.insertSongJing(plan);
        SharedPrefer.saveUserId("2");
        start(MainActivity.class);
        // The upload date is only set once the backup is taken, so the copy exists before the
        // local row is removed.
        waitFor("backup", () -> SharedPrefer.getUploadDbDate() > 0);
        plans.deleteSongJingByUid("1");
        // With the plan deleted and the user id reset to 0, only a restore during login can bring
        // the plan back.
        SharedPrefer.saveUserId("0");

        LoginActivity login = typed("13800000002", "654321");
        login.findViewById(R.id.login_bt).performClick();
        waitFor("login with restore", login::isFinishing);
        assertEquals("2", SharedPrefer.getUserId());
        MainActivity main = follow(login, MainActivity.class);
        // The main screen shows the not-finished status only when a plan covers today, and here
        // that plan can only have come from the restored database.
        assertEquals("未完成", ((TextView) main.findViewById(R.id.gongke_status_tv)).getText().toString());
    }
}
