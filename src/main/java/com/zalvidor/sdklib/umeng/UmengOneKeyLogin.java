/*
 * Wraps one-key login. The caller first sets the callback function name. getLoginToken then asks
 * the service for a token, and when the listener fires, the token, app key and that name are
 * broadcast inside the app.
 */
package com.zalvidor.sdklib.umeng;

import android.app.Activity;
import android.content.Intent;

import com.shentu.commonlib.utils.LogUtil;
import com.umeng.onekeylogin.OneKeyLoginService;

/**
 * 友盟一键登录, 结果以广播 umengLoginCallBack 发回 STMainActivity
 */
public class UmengOneKeyLogin {
    private final Activity activity;
    private final String appKey;
    private final OneKeyLoginService service;
    private String callBackFunctionName;

    public UmengOneKeyLogin(Activity activity, String appKey) {
        this.activity = activity;
        this.appKey = appKey;
        this.service = new OneKeyLoginService(activity, appKey);
    }

    public void setCallBackFunctionName(String callBackFunctionName) {
        this.callBackFunctionName = callBackFunctionName;
    }

    public void getLoginToken(int timeoutMs) {
        // The name is captured now, so setting a new one before the token arrives does not change
        // where this result is reported.
        final String funcName = callBackFunctionName;
        service.getLoginToken(timeoutMs, new OneKeyLoginService.TokenListener() {
            @Override
            public void onToken(String token) {
                LogUtil.print("umeng one key login token:" + (token != null));
                sendCallBack(funcName, token);
            }
        });
    }

    private void sendCallBack(String funcName, String token) {
        Intent intent = new Intent("umengLoginCallBack");
        intent.setPackage(activity.getPackageName());
        // When no token came, the token extra is left out, so the receiver finds no token key.
        // appKey and the function name are always sent.
        if (token != null) {
            intent.putExtra("token", token);
        }
        intent.putExtra("appKey", appKey);
        intent.putExtra("callbackFunctionName", funcName);
        activity.sendBroadcast(intent);
    }
}
