package com.norvilio.utils;

import android.os.Environment;

import java.io.File;

public class Constants {

    /**
     * The backend's base address, ending in "/"; the system property norvilio.server points it
     * at another server.
     */
    public static final String ServerUrl = System.getProperty("norvilio.server", "http://203.0.113.10:7878/xx/");

    /**
     * The app's folder on external storage, ending in "/", for captured cards and photos.
     */
    public static final String SaveAppFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/norvilio/";

    static {
        new File(SaveAppFilePath).mkdirs();
    }
}
