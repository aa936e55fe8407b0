/*
 * Implements both directions of a single method channel. Dart calls arrive in onMethodCall and are
 * either answered here or relayed to the activity as in-app broadcasts named after the method.
 * invokeMethod sends native results back to Dart on the same channel. Instances exist only through
 * registerWith, so the channel is set before invokeMethod can run. The WeChat delegate is injected
 * later by the activity, and until then the WeChat queries report false.
 */
package com.zalvidor.main.flutter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.shentu.commonlib.utils.ApplicationUtil;
import com.shentu.commonlib.utils.LogUtil;
import com.zalvidor.main.jni.JniHelper;
import com.zalvidor.sdklib.wechat.WechatDelegate;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;

/**
 * android 主动调起 flutter 的方法
 */
public class AndroidToFlutterMethodCall implements MethodChannel.MethodCallHandler {
    private FlutterActivity activity;
    private MethodChannel channel;
    /**
     * Null until setWechatDelegate; wechatHasInstalled and wechatLogin answer false meanwhile.
     */
    private WechatDelegate wechatDelegate;

    private AndroidToFlutterMethodCall(FlutterActivity activity) {
        this.activity = activity;
    }

    /**
     * 注册通道参数
     */
    public static AndroidToFlutterMethodCall registerWith(FlutterActivity activity, BinaryMessenger binaryMessenger) {
        AndroidToFlutterMethodCall handler = new AndroidToFlutterMethodCall(activity);
        // The channel name must match the one the Dart side opens, or calls in either direction
        // find no handler.
        handler.channel = new MethodChannel(binaryMessenger, "com.zalvidor.shentu/native.to.flutter");
        handler.channel.setMethodCallHandler(handler);
        return handler;
    }

    public void setWechatDelegate(WechatDelegate delegate) {
        this.wechatDelegate = delegate;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A method name without a case leaves result uncompleted.
        switch (call.method) {
            case "getExternalStorageDirectory":
                result.success(Environment.getExternalStorageDirectory().getAbsolutePath());
                break;
            case "wechatHasInstalled":
                if (wechatDelegate == null) {
                    result.success(false);
                } else {
                    result.success(wechatDelegate.isWXAppInstalled());
                }
                break;
            case "wechatLogin":
                if (wechatDelegate != null) {
                    wechatDelegate.signIn();
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            case "installApp": {
                // 安装app
                String apkPath = call.arguments.toString();
                // The argument is the APK path; call.arguments.toString() throws if Dart passed
                // null.
                File apkFile = new File(apkPath);
                if (apkFile.exists()) {
                    Uri uri;
                    // From API 23 the file is exposed through this app's FileProvider authority
                    // "<package>.provider", which getUriForFile requires to be configured; earlier
                    // versions use a plain file uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", apkFile);
                    } else {
                        uri = Uri.fromFile(apkFile);
                    }
                    ApplicationUtil.installApk(activity, uri);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "notifyMediaToScanFiles": {
                String filePath = call.arguments.toString();
                File file = new File(filePath);
                if (file.exists()) {
                    // Asks the media scanner to index this one file so it appears in galleries.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                    activity.sendBroadcast(intent);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "joinQQGroup": {
                String key = call.arguments.toString();
                boolean res = joinQQGroup(key);
                result.success(res);
                break;
            }
            case "getGameLoginPwd": {
                String pwd = call.arguments.toString();
                try {
                    // Any exception from JniHelper.onDecrypt is answered with an empty string
                    // rather than a channel error.
                    String psw = JniHelper.onDecrypt(pwd);
                    result.success(psw);
                } catch (Exception e) {
                    result.success("");
                }
                break;
            }
            case "initWechat": {
                //初始化微信
                String appId = call.arguments.toString();
                // WeChat setup belongs to the activity's receiver. The empty reply is sent at
                // once, before the broadcast is handled.
                startIntent(activity, "initWechat", "data", appId);
                result.success("");
                break;
            }
            case "umengOneKeyLogin": {
                String funcName = call.arguments.toString();
                startIntent(activity, "umengOneKeyLogin", "data", funcName);
                result.success("");
                break;
            }
            case "initUmengOneKeyLogin": {
                //初始化友盟登录
                startIntent(activity, "initUmengOneKeyLogin", "data", "");
                result.success("");
                break;
            }
        }
    }

    /**
     * Sets only an action and one string extra. The activity's receivers are registered as not
     * exported, which confines delivery to this app.
     */
    private static void startIntent(Context context, String action, String key, String object) {
        Intent intent = new Intent();
        intent.putExtra(key, object);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * Reply callbacks only log, so Dart's return value or error never reaches the caller. The
     * activity's callers run inside broadcast receivers registered on the main thread.
     */
    public void invokeMethod(String method, Map<String, String> arguments) {
        LogUtil.print(method+"|"+arguments.toString());
        channel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                Log.d("flutter", "invokeMethod: success");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Log.d("flutter", "invokeMethod: error");
            }

            @Override
            public void notImplemented() {
                Log.d("flutter", "invokeMethod: notImplemented");
            }
        });
    }

    //加群
    public boolean joinQQGroup(String key) {
        // The key is appended to the end of the fixed uri without escaping.
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            // When no installed app handles the uri, startActivity throws, and the method reports
            // false instead.
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
