package com.torvotor.ujkhataapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torvotor.ujkhataapp";
  public static final String BUILD_TYPE = "release";
  public static final String PAYMENT_ACCOUNT = "1";
  public static final int CLOUD_PRICE = Integer.parseInt("100");
  public static final int PHONE_PRICE = Integer.parseInt("50");
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  public static final boolean DEMO = false;
}
