package com.ralrerio.Shatoetry;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
