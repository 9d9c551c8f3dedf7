package com.teltemex.android.token;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
