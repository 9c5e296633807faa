package com.quasano.pictwitter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
