package dte.com.DTEScanner;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
