/*
 * Preference file name and per-widget key prefixes used by MemoryProvider.
 */
package com.prirotec.PingWidget;

public class AppConfig {
    public static final String PREFERENCES_NAME = "preference_name";
    public static final String SP_URL = "url_";
    public static final String SP_PERIOD = "period_";
}
