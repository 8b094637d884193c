package ru.tellevan.android.mttphone;

public final class BuildConfig {
    /**
     * Flag denoting a debug build
     */
    public static final boolean DEBUG = false;
    
}
