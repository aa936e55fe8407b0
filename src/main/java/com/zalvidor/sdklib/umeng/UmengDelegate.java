/*
 * Static entry points for Umeng analytics: init reads the app key and channel from the manifest
 * and starts the SDK, and reg records a sign-in under a user id.
 */
package com.zalvidor.sdklib.umeng;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.shentu.commonlib.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟统计
 */
public class UmengDelegate {
    /**
     * Set as a side effect of init and read by other code; stays unchanged when the package lookup
     * fails.
     */
    public static String appKey;

    /**
     * appKey 与渠道取自 manifest 的 UMENG_APPKEY / UMENG_CHANNEL
     */
    public static void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The manifest must declare a meta-data block, because metaData is read directly here.
            appKey = info.metaData.getString("UMENG_APPKEY");
            String channel = info.metaData.getString("UMENG_CHANNEL");
            UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.print(e.toString());
        }
    }

    // 用户登录统计
    public static void reg(Context context, String userId) {
        MobclickAgent.onProfileSignIn(userId);
    }
}
