/*
 * Tests the profile screen for a new user. The first test enters a name, picks an album picture
 * through dialog item 0 and feeds back the pick result. It then feeds back the crop result after
 * writing a 40-pixel picture at the crop output, submits, and checks the stored name and head
 * picture. It also checks that the 40-pixel picture appears on the main and about screens. The
 * second test checks the submit refusals and the old-user path, where LoginActivity is started for
 * a result and its result finishes this screen only on success.
 */
package com.norvilio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.main.AboutActivity;
import com.norvilio.main.MainActivity;
import com.norvilio.utils.SharedPrefer;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class FinishZiLiaoActivityTest extends ServerTestCase {

    @Test
    public void registerWithNameAndAlbumPicture() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        about.findViewById(R.id.register_bt).performClick();
        FinishZiLiaoActivity register = follow(about, FinishZiLiaoActivity.class);
        ((EditText) register.findViewById(R.id.name_et)).setText("清风");

        register.findViewById(R.id.change_owner_head_iv).performClick();
        // Item 0 of the head-picture dialog leads to an ACTION_PICK request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // receiveResult delivers the picked content URI to the screen as the pick request's
        // RESULT_OK.
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The screen then starts CropImageActivity with the picked URI as data and an output URI
        // in EXTRA_OUTPUT.
        IntentForResult crop = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(picked, crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The cropped file is written at the output path at 40 by 40, which the width checks below
        // expect.
        picture(new File(cropped.getPath()), 40, 40);
        shadowOf(register).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        assertEquals(40, pictureWidth(register, R.id.owner_head_iv));

        register.findViewById(R.id.submit_bt).performClick();
        assertEquals("清风", SharedPrefer.getUserName());
        // The stored head picture is the cropped file's URI string, not the picked one.
        assertEquals(cropped.toString(), SharedPrefer.getUserHeadUrl());
        MainActivity main = follow(register, MainActivity.class);
        // Submitting opens the main screen and finishes this screen.
        assertTrue(register.isFinishing());
        assertEquals(40, pictureWidth(main, R.id.main_head_civ));
        main.findViewById(R.id.main_head_civ).performClick();
        assertEquals(40, pictureWidth(follow(main, AboutActivity.class), R.id.owner_head_iv));
    }

    @Test
    public void checksThenOldUserLogsIn() {
        FinishZiLiaoActivity register = start(FinishZiLiaoActivity.class);
        register.findViewById(R.id.submit_bt).performClick();
        // The name is checked before the head picture, so each refusal shows only after the
        // earlier field is filled.
        assertEquals("请输入姓名", lastToast());
        ((EditText) register.findViewById(R.id.name_et)).setText("清风");
        register.findViewById(R.id.submit_bt).performClick();
        assertEquals("请更换头像", lastToast());

        register.findViewById(R.id.old_user_tv).performClick();
        IntentForResult request = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        // A cancelled login leaves the profile screen open.
        shadowOf(register).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(register.isFinishing());

        // Login is started with the very intent the profile screen requested, so its result
        // matches that request.
        LoginActivity login = start(LoginActivity.class, request.intent);
        ((EditText) login.findViewById(R.id.username)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login_bt).performClick();
        waitFor("login", login::isFinishing);
        // Login's result code and intent are passed back, and a successful login finishes the
        // profile screen.
        shadowOf(register).receiveResult(request.intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        assertTrue(register.isFinishing());
    }
}
