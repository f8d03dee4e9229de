package com.norvilio.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Sharing of cards and posts. The social sharing SDK can't be had, so this opens the system share
 * sheet: the title as subject, the content with the full link (and the picture link when there
 * is one) as text.
 */
public class UmengShare {
    private static UmengShare mInstance;

    public static synchronized UmengShare getInstance() {
        if (mInstance == null) {
            mInstance = new UmengShare();
        }
        return mInstance;
    }

    /**
     * shareUri is relative to the server, e.g. "appShare/show?...".
     */
    public void shareTaskDetailLink(Activity activity, String title, String content, String shareUri, String picUrl) {
        share(activity, title, content, shareUri, picUrl);
    }

    public void shareBaoLiaoDetail(Activity activity, String title, String content, String shareUri, String picUrl) {
        share(activity, title, content, shareUri, picUrl);
    }

    /**
     * The share sheet gives no result back, so there is nothing to finish here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void share(Activity activity, String title, String content, String shareUri, String picUrl) {
        String text = content + " " + Constants.ServerUrl + shareUri;
        if (picUrl != null && picUrl.length() > 0) {
            text = text + " " + picUrl;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
