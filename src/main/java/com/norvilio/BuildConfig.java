package com.norvilio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
