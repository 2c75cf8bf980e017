package com.dorvara.fbrowser;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
