package com.RalsaRio.colormatching;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
