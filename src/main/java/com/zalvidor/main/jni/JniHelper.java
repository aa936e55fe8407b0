package com.zalvidor.main.jni;

/**
 * native 库 stutils (src/main/c/stutils.c), 由 STMainActivity 加载
 */
public class JniHelper {
    // 解密游戏登录密码; 不是 Base64 时抛出 IllegalArgumentException
    public static native String onDecrypt(String encrypted);
}
