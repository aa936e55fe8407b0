package com.shentu.commonlib.utils;

public class WechatUtil {
    // 微信 appId, initWechat 时设置, WXEntryActivity 读取
    public static String appId;
}
