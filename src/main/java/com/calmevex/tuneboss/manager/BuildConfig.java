package com.calmevex.tuneboss.manager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
