package com.elvetra.goautomobilehelp;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
