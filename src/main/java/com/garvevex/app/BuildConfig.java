package com.garvevex.app;

/**
 * Compile-time build configuration.
 *
 *   - BASE_URL          full https:// URL of the site
 *   - SITE_HOST         host-only form of BASE_URL
 *   - UA_SUFFIX         user agent suffix identifying the app
 *   - APPLICATION_ID    Android application id
 *   - VERSION_CODE / VERSION_NAME
 *   - DEBUG             true on debug builds
 *   - GOOGLE_WEB_CLIENT_ID  OAuth 2.0 Web Client ID for Google Sign-In
 */
public final class BuildConfig {
    public static final String  APPLICATION_ID         = "com.garvevex.app";
    public static final String  BUILD_TYPE             = "debug";
    public static final int     VERSION_CODE           = 1;
    public static final String  VERSION_NAME           = "1.0.0";
    public static final boolean DEBUG                  = Boolean.parseBoolean("true");

    public static final String  BASE_URL        = "https://app.example/";
    public static final String  SITE_HOST       = "app.example";
    public static final String  UA_SUFFIX       = " ShopApp/1.0";
    public static final String  GOOGLE_WEB_CLIENT_ID =
        "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
