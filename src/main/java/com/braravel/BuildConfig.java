package com.braravel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
