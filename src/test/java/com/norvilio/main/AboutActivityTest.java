/*
 * Exercises the profile screen: renaming through a dialog, and replacing the head picture through
 * an album pick followed by a crop. As a guest both changes stay in SharedPrefer and the register
 * button is offered. As a logged-in user, names are checked locally and sent to appUser/modify,
 * and a head is uploaded before the stored URL changes. Helpers replay the dialogs and activity
 * results that Robolectric records in place of real user input. Server call counts taken before
 * each action show whether anything was sent.
 */
package com.norvilio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvilio.ServerTestCase;
import com.norvilio.BackendServer;
import com.norvilio.R;
import com.norvilio.login.FinishZiLiaoActivity;
import com.norvilio.utils.SharedPrefer;
import com.soundcloud.android.crop.CropImageActivity;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class AboutActivityTest extends ServerTestCase {

    /**
     * Opens the rename dialog, types the name and confirms; idle() runs the queued main-thread
     * work so the shown and stored names can be checked right after.
     */
    private static void rename(AboutActivity about, String name) {
        about.findViewById(R.id.name_tv).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_name_et)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String name(Activity about) {
        return ((TextView) about.findViewById(R.id.name_tv)).getText().toString();
    }

    /** Album pick, then crop; answers the crop's output file, written as a 40 px JPEG when asked. */
    private static Uri newHead(AboutActivity about, boolean written) throws Exception {
        about.findViewById(R.id.owner_head_iv).performClick();
        // Item 0 of the chooser dialog is the album choice, so the next recorded request must be a
        // pick intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult pick = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri album = Uri.parse("content://media/external/images/media/7");
        // Robolectric delivers the album result directly, and that album URI must reappear as the
        // crop's input data.
        shadowOf(about).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(album));
        IntentForResult crop = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(album, crop.intent.getData());
        // The screen chooses where the crop writes; the test writes a picture there only when
        // written is true, so a false call leaves that location without a file.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (written) {
            picture(new File(output.getPath()), 40, 40);
        }
        // Returning the same output URI in the crop result is what makes the screen take up the
        // new head.
        shadowOf(about).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        return output;
    }

    @Test
    public void guestRenamesAndChangesHeadLocallyAndMayRegister() throws Exception {
        // No user id is saved in this test, so the screen runs in its guest mode.
        SharedPrefer.saveUserName("小明");
        int modifies = BackendServer.calls("appUser/modify").size();
        int tokens = BackendServer.calls("appInit/uploadToken").size();
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.main_head_civ).performClick();
        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals("小明", name(about));

        // The spaces around the name are trimmed before it is shown and saved.
        rename(about, " 小红 ");
        assertEquals("小红", name(about));
        assertEquals("小红", SharedPrefer.getUserName());

        Uri head = newHead(about, true);
        // For a guest the stored head URL is the crop file's own URI, and the view shows the 40 px
        // picture.
        assertEquals(head.toString(), SharedPrefer.getUserHeadUrl());
        assertEquals(40, pictureWidth(about, R.id.owner_head_iv));
        // After idling, both call counts are unchanged, so neither the rename nor the head change
        // reached the server.
        idle();
        assertEquals(modifies, BackendServer.calls("appUser/modify").size());
        assertEquals(tokens, BackendServer.calls("appInit/uploadToken").size());

        View register = about.findViewById(R.id.register_bt);
        assertEquals(View.VISIBLE, register.getVisibility());
        register.performClick();
        // Register opens FinishZiLiaoActivity and closes the profile screen.
        follow(about, FinishZiLiaoActivity.class);
        assertTrue(about.isFinishing());
    }

    @Test
    public void loggedInRenameIsCheckedAndSentToServer() {
        SharedPrefer.saveUserId("1");
        SharedPrefer.saveUserName("观心");
        AboutActivity about = start(AboutActivity.class);
        assertEquals("观心", name(about));
        // The register button is hidden once a user id is saved.
        assertEquals(View.GONE, about.findViewById(R.id.register_bt).getVisibility());
        int modifies = BackendServer.calls("appUser/modify").size();

        // A blank name and a nine-character name are refused with toasts, which makes 8 characters
        // the limit; neither attempt sends a modify call.
        rename(about, "  ");
        assertEquals("修改失败，昵称不能为空", lastToast());
        rename(about, "一二三四五六七八九");
        assertEquals("修改失败，昵称最大长度为8", lastToast());
        idle();
        assertEquals(modifies, BackendServer.calls("appUser/modify").size());

        // Exactly eight characters is accepted; the wait needs both the stored name and a modify
        // call of type 1, the type this rename sends.
        rename(about, "一二三四五六七八");
        waitFor("the new name", () -> "一二三四五六七八".equals(SharedPrefer.getUserName())
                && lastCall("appUser/modify").contains("\"type\":1"));
        assertEquals("一二三四五六七八", name(about));
        assertTrue(lastCall("appUser/modify").contains("\"userId\":\"1\""));
    }

    @Test
    public void loggedInHeadIsUploadedAndAFailedUploadCanBeRetried() throws Exception {
        SharedPrefer.saveUserId("1");
        AboutActivity about = start(AboutActivity.class);
        // Baseline upload count, so exactly one new upload can be checked below.
        int uploads = BackendServer.uploads();

        // The crop left no file: the upload fails, nothing is changed.
        newHead(about, false);
        waitFor("the failure toast", () -> "你的网络不给力噢".equals(lastToast()));
        // A failed upload leaves the stored head URL at its earlier value of "0".
        assertEquals("0", SharedPrefer.getUserHeadUrl());

        Uri head = newHead(about, true);
        // The stored URL moves to the server's file location only after the upload and a type 2
        // modify call.
        waitFor("the new head", () -> SharedPrefer.getUserHeadUrl().startsWith(BackendServer.FILES)
                && lastCall("appUser/modify").contains("\"type\":2"));
        assertEquals(uploads + 1, BackendServer.uploads());
        String key = SharedPrefer.getUserHeadUrl().substring(BackendServer.FILES.length());
        // The upload key is "1_b_" for user 1, then twelve digits, then ".jpg"; the modify call
        // must send that same key as str.
        assertTrue(key, key.matches("1_b_\\d{12}\\.jpg"));
        String sent = lastCall("appUser/modify");
        assertTrue(sent, sent.contains("\"type\":2") && sent.contains("\"str\":\"" + key + "\""));
        // The test server must serve back exactly the bytes of the cropped file.
        try (InputStream served = new URL(SharedPrefer.getUserHeadUrl()).openStream()) {
            assertTrue(Arrays.equals(Files.readAllBytes(new File(head.getPath()).toPath()), served.readAllBytes()));
        }

        // The main screen fetches the uploaded head and shows it at the head's size.
        MainActivity main = start(MainActivity.class);
        ImageView mainHead = main.findViewById(R.id.main_head_civ);
        // Images load asynchronously; a RoundedDrawable appears only once the image loader has
        // fetched and displayed the head.
        waitFor("the uploaded head", () -> mainHead.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        assertTrue(laidOutWidth(main.getWindow().getDecorView(), mainHead) > 1);
    }
}
