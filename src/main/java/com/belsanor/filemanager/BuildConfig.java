package com.belsanor.filemanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
