package com.soldetra.syncapp;

public final class BuildConfig {
  public static final String directory_url = null;
  public static final String api_url = null;
  public static final String accounts_url = null;
  public static final String default_user = null;
  public static final String default_password = null;
}
