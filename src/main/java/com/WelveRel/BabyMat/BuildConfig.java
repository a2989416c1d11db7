package com.WelveRel.BabyMat;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
