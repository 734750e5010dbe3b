/*
 * Stores each widget's URL and refresh period in one private preferences file, under keys made of
 * a prefix plus the widget id, e.g. url_7 and period_7 for widget 7.
 */
package com.prirotec.PingWidget;

import android.content.Context;
import android.content.SharedPreferences;

public class MemoryProvider {


    public static void setUrl(Context context, int widgetID, String url){
        SharedPreferences sp = context.getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the next getter call reads the new value.
        sp.edit().putString(AppConfig.SP_URL + widgetID, url).commit();
    }

    public static String getUrl(Context context, int widgetID){
        SharedPreferences sp = context.getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A widget with no stored URL gets an empty string.
        return sp.getString(AppConfig.SP_URL + widgetID, "");
    }

    public static void setPeriod(Context context, int widgetID, int period){
        SharedPreferences sp = context.getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(AppConfig.SP_PERIOD + widgetID, period).commit();
    }

    public static int getPeriod(Context context, int widgetID){
        SharedPreferences sp = context.getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The period is in minutes; an unset widget gets 1, which the service turns into 60000 ms.
        return sp.getInt(AppConfig.SP_PERIOD + widgetID, 1);
    }
}
