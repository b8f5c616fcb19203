package com.htc.dnatransfer.legacy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
