package com.dalvoza.bubutrip;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
