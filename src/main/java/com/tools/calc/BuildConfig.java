package com.tools.calc;

/** Build constants, as a release build has them. */
public final class BuildConfig {
    private BuildConfig() {}

    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0";
}
