package com.soldetra.syncapp;

public final class BuildConfig {
  public static final String directory_url = System.getProperty("syncapp.directory_url");
  public static final String api_url = System.getProperty("syncapp.api_url");
  public static final String accounts_url = System.getProperty("syncapp.accounts_url");
  public static final String default_user = null;
  public static final String default_password = null;
}
