/*
 * Thin wrappers around MobclickAgent that report error text and custom events. Event attributes
 * are passed as a map with one entry. reportEvent stores its data under "subname", and the
 * four-argument reportEventWithSubname hands off to reportEventWithKeyValue.
 */
package com.lk.td.pay.utils;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengReportUtil {
    public static  void reportErrorWithActivity(Context context,Activity act,String ex){
        // The activity's toString is placed in front of the message.
        MobclickAgent.reportError(context, act+ex);
    }
    public static void reportEventWithSubname(Context context,String event,String data){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("subname",data);
        MobclickAgent.onEvent(context,event,map);
    }
    public static void reportEventWithKeyValue(Context context,String event,String key,String value){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key,value);
        MobclickAgent.onEvent(context,event,map);
    }
    /**
     * 直接上传字符串形式的错误信息
     * @param context
     * @param error
     * @param msg
     */
    public static void reportErrorMessage(Context context, String error,String msg){
        // error and msg are joined with no separator.
        MobclickAgent.reportError(context,error + msg);
    }

    public static void reportEvent(Context context,String event,String data){
        reportEventWithSubname(context,event,data);
    }
    public static void reportEventWithSubname(Context context,String event,String key,String value){
        reportEventWithKeyValue(context,event,key,value);
    }
}
