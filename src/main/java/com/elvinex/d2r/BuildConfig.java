package com.elvinex.d2r;

/** Build constants: this is the release build. */
public final class BuildConfig {
    private BuildConfig() {}

    public static final boolean DEBUG = false;
}
