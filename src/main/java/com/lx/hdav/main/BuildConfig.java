package com.lx.hdav.main;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
