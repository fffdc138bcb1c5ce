package com.zalrolor.gba.emulator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrolor.gba.emulator.rom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rom";
  public static final int VERSION_CODE = 160;
  public static final String VERSION_NAME = "1.6.0";
  public static final long BUILD_TIME_STAMP = 1785329936820L;
  public static final int CHANNEL_ID = Integer.parseInt( "FB", 16 );
}
