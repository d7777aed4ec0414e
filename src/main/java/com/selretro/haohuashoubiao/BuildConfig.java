package com.selretro.haohuashoubiao;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
