package com.dranevex.ailisi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
