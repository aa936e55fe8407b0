/*
 * Hosts the Flutter UI and carries out the native side of its requests. Flutter-side code,
 * including the channel handler, sends in-app broadcasts that FlutterToGameReceiver turns into
 * game launches and WeChat, Umeng and update calls. WechatReceiver turns WeChat results into calls
 * back to Dart through AndroidToFlutterMethodCall. onCreate must create the channel handler before
 * either receiver can forward anything to Dart. SDK setup waits until runtime permissions are
 * settled. Both receivers and the EventBus subscription live from onCreate to onDestroy, and the
 * WeChat delegate is created lazily and then shared with the channel handler.
 */
package com.zalvidor.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.shentu.commonlib.event.MainEvent;
import com.shentu.commonlib.manager.STPermissionManager;
import com.shentu.commonlib.utils.LogUtil;
import com.shentu.commonlib.utils.WechatUtil;
import com.zalvidor.main.R;
import com.zalvidor.main.flutter.AndroidToFlutterMethodCall;
import com.zalvidor.main.flutter.FlutterUtil;
import com.zalvidor.main.manager.AppUpdateManager;
import com.zalvidor.sdklib.bangcle.BangcleDelegate;
import com.zalvidor.sdklib.umeng.UmengDelegate;
import com.zalvidor.sdklib.umeng.UmengOneKeyLogin;
import com.zalvidor.sdklib.wechat.WechatDelegate;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class STMainActivity extends FlutterActivity {
    static {
        // Runs when the class is first initialized, so a missing native library fails before any
        // instance or onCreate exists.
        System.loadLibrary("stutils");
    }

    /**
     * True only between starting a permission request and the manager's finish callback; it gates
     * forwarding of onRequestPermissionsResult.
     */
    private boolean inRequestPermission = false;
    private STPermissionManager permissionManager;

    private AndroidToFlutterMethodCall androidToFlutterMethodCall;
    private WechatDelegate wechatDelegate;
    private FlutterToGameReceiver flutterReceiver;
    private WechatReceiver wxReceiver;
    private UmengOneKeyLogin umengOneKeyLogin;
    /**
     * Written by MainEvent type 1 and passed to the game activity on each jumpToGame; it stays
     * false until such an event arrives.
     */
    private boolean isEmulator = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the navigation bar colour needs API 21, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.parseColor("#141414"));
        }

        // 创建注册管道
        GeneratedPluginRegistrant.registerWith(FlutterUtil.buildFlutterEngine(this));
        // requireNonNull makes a missing engine fail here rather than later inside a receiver; the
        // returned handler's channel is what later carries WeChat and Umeng results to Dart.
        this.androidToFlutterMethodCall = AndroidToFlutterMethodCall.registerWith(this, Objects.requireNonNull(getFlutterEngine()).getDartExecutor());

        // flutter 调起 android 的跳转游戏、友盟注册等
        this.flutterReceiver = new FlutterToGameReceiver();
        IntentFilter flutterFilter = new IntentFilter();
        flutterFilter.addAction("jumpToGame");
        flutterFilter.addAction("umengReg");
        flutterFilter.addAction("upgradeApp");
        flutterFilter.addAction("wxShare");
        flutterFilter.addAction("umengOneKeyLogin");
        flutterFilter.addAction("umengLoginCallBack");
        flutterFilter.addAction("initWechat");
        flutterFilter.addAction("wechatLogin");
        flutterFilter.addAction("initUmengOneKeyLogin");
        // Not exported, so only this app's broadcasts arrive. The actions here must match the
        // cases in FlutterToGameReceiver; an action without a case reaches the default branch and
        // does nothing.
        ContextCompat.registerReceiver(this, this.flutterReceiver, flutterFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 监听微信返回跳转额广播
        IntentFilter wxFilter = new IntentFilter();
        wxFilter.addAction("com.zalvidor.shentu.wechat.auth");
        wxFilter.addAction("com.zalvidor.shentu.wechat.share");
        wxFilter.addAction("com.zalvidor.shentu.wechat.pay");
        this.wxReceiver = new WechatReceiver();
        // Receives the WeChat auth, share and pay results, also limited to this app's broadcasts.
        ContextCompat.registerReceiver(this, this.wxReceiver, wxFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        this.permissionManager = new STPermissionManager(this, new STPermissionManager.OnFinishRequestListener() {
            @Override
            public void onFinish() {
                finishRequestPermission();
            }
        });

        // Both branches end in finishRequestPermission: directly when nothing needs asking, or
        // through the listener once the manager is done.
        if (this.permissionManager.hasPermissionsToApply()) {
            inRequestPermission = true;
            this.permissionManager.requestPermissions();
        } else {
            finishRequestPermission();
        }

        // Registered last; from here on handleEvent can receive MainEvent posts until onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, the same thread that runs jumpToGame's runnable and reads
     * isEmulator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(MainEvent event) {
        // 1: 模拟器检测结果
        if (event.getType() == 1) {
            this.isEmulator = event.isEmulator();
            LogUtil.print("isEmulator:"+this.isEmulator);
        }
    }

    /**
     * Runs only after the permission flow settles, so SDK setup sees the final grants. Clearing
     * the flag stops later permission results from reaching the manager.
     */
    private void finishRequestPermission() {
        inRequestPermission = false;
        BangcleDelegate.getInstance().onCreate();
        BangcleDelegate.getInstance().init(this);
        // 友盟统计注册
        UmengDelegate.init(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the three registrations in onCreate, so neither the receivers nor EventBus
        // keep a reference to a destroyed activity.
        unregisterReceiver(this.flutterReceiver);
        unregisterReceiver(this.wxReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded only while this activity's own request is in progress.
        if (inRequestPermission) {
            permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);


    }

    @Override
    public void onUserLeaveHint() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.print("STMainActivity onResume");

    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.print("STMainActivity onPause");
    }


    public void initUmengOneKeyLogin() {
        // With no Umeng app key yet, umengOneKeyLogin stays null, and later umengOneKeyLogin
        // actions are ignored.
        if(UmengDelegate.appKey != null && !UmengDelegate.appKey.isEmpty()){
            umengOneKeyLogin = new UmengOneKeyLogin(this,UmengDelegate.appKey);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Non-static inner class, so each case can call the activity's private methods and fields
     * directly.
     */
    class FlutterToGameReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.print("action = " + action);
            // The intent filter guarantees a non-null action, which a switch on a String requires.
            switch (action) {
                case "jumpToGame":
                    jumpToGame(intent.getStringExtra("jsonData"));
                    break;
                case "umengReg":
                {
                    String userId = intent.getStringExtra("userId");
                    umengReg(userId);
                    break;
                }
                case "upgradeApp":
                {
                    String appDownloadUrl = intent.getStringExtra("url");
                    // Both ints default to 0 when the sender left the extra out.
                    int version = intent.getIntExtra("version", 0);
                    int promoterId = intent.getIntExtra("promoterId", 0);
                    upgradeApp(appDownloadUrl, version, promoterId);
                    break;
                }
                case "wxShare": {
                    String wxShareData = intent.getStringExtra("data");
                    wxShare(wxShareData);
                    break;
                }
                case "umengOneKeyLogin": {
                    // The "data" extra holds the Dart callback name, as put there by the channel
                    // handler's startIntent.
                    String funcName = intent.getStringExtra("data");
                    umengLogin(funcName);
                    break;
                }
                case "initWechat": {
                    String appId = intent.getStringExtra("data");
                    initWechat(appId);
                    break;
                }
                case "initUmengOneKeyLogin":
                    initUmengOneKeyLogin();
                    break;
                case "umengLoginCallBack": {
                    String token = intent.getStringExtra("token");
                    String appKey = intent.getStringExtra("appKey");
                    String funcName = intent.getStringExtra("callbackFunctionName");
                    umengOneKeyLoginCallBack(token, appKey, funcName);
                    break;
                }
                default:
                    break;
            }

        }
    }

    private class WechatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Intents without extras are dropped before the action is checked, so even a pay
            // result needs a bundle to be logged.
            if (extras == null) {
                return;
            }
            String action = intent.getAction();
            LogUtil.print("WechatReceiver  action = " + action);
            if ("com.zalvidor.shentu.wechat.pay".equals(action)) {
                LogUtil.print("WechatDelegate pay");
            } else if ("com.zalvidor.shentu.wechat.auth".equals(action)) {
                LogUtil.print("WechatDelegate wechat_auth");
                wechatAuthLogin(extras);
            } else if ("com.zalvidor.shentu.wechat.share".equals(action)) {
                // Reads false when the wechat_share key is absent.
                boolean success = extras.getBoolean("wechat_share");
                LogUtil.print("wechat share :" + success);
            }
        }
    }

    private void jumpToGame(String jsonData) {
        // 这里的线程对UI的操作是否应该在异步当中，后面再看
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The process name is the prefix of the implicit action; a process named p
                // produces the action p.subprocess.STGameActivity.
                String pkName = getApplicationContext().getApplicationInfo().processName;
                LogUtil.print("gameActivity = " + pkName + ".subprocess.STGameActivity");
                Intent intent = new Intent(pkName + ".subprocess.STGameActivity");
                intent.putExtra("jsonData", jsonData);
                intent.putExtra("isEmulator", isEmulator);
                // Starts the game screen in its own task, carrying the JSON payload and the
                // current emulator flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    private void umengReg(String userId) {
        // Posted to the UI thread because the broadcast caller's thread is not relied on for SDK
        // calls.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UmengDelegate.reg(STMainActivity.this, userId);
            }
        });
    }


    /**
     * 下载新版本app
     */
    private void upgradeApp(String appDownloadUrl, int version, int promoterId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUpdateManager.getInstance().updateApp(STMainActivity.this, appDownloadUrl, version, promoterId);
            }
        });
    }

    private void initWechat(String appId) {
        // Only the first call creates and initializes the delegate; later calls, even with another
        // appId, keep it. The channel handler gets the same instance so its WeChat queries stop
        // answering false.
        if (wechatDelegate == null) {
            wechatDelegate = new WechatDelegate();
            wechatDelegate.init(this, appId);
            WechatUtil.appId = appId;
            androidToFlutterMethodCall.setWechatDelegate(wechatDelegate);
        }
    }

    private void wxShare(String data) {
        // Any JSON error, missing key or delegate exception is caught and only logged, so a
        // malformed payload simply shares nothing.
        try {
            LogUtil.print(data);
            JSONObject jsonObject = new JSONObject(data);
            int type = jsonObject.getInt("type");
            int sceneType = jsonObject.getInt("sceneType");
            // The payload carries wxAppId so sharing works even if initWechat was never broadcast.
            if (wechatDelegate == null) {
                String appId = jsonObject.getString("wxAppId");
                initWechat(appId);
            }
            // Returns silently, with no reply to Flutter, when WeChat is not installed.
            if (!wechatDelegate.isWXAppInstalled()) {
                return;
            }
            // type: 0 网页, 1 文本, 2 图片
            if (type == 0) {
                // A webpage share also passes the wxshare drawable id as its image. Type values
                // other than 0, 1 and 2 match no branch and share nothing.
                String url = jsonObject.getString("url");
                String title = jsonObject.getString("title");
                String desc = jsonObject.getString("desc");
                wechatDelegate.shareWebpage(sceneType, url, title, desc, R.drawable.wxshare);
            } else if (type == 1) {
                String text = jsonObject.getString("text");
                wechatDelegate.shareText(sceneType, text);
            } else if (type == 2) {
                String filePath = jsonObject.getString("path");
                wechatDelegate.shareCapture(sceneType, filePath);
            }
        } catch (Exception e) {
            LogUtil.print(e.toString());
        }
    }

    /**
     * 接原生玩家点击『微信登录』后触发、收集回调参数
     */
    public void wechatAuthLogin(Bundle extras) {
        // The map must contain a numeric "code". A missing value throws from requireNonNull and
        // non-numeric text throws from parseInt, and neither is caught here.
        Map<String, String> result = wechatDelegate.onAuthResponse(extras);
        int code = Integer.parseInt(Objects.requireNonNull(result.get("code")));
        String authCode = result.get("auth");
        Map<String, String> params = new HashMap<>(2);
        // Going through int normalizes the text; for example "007" is sent as "7".
        params.put("code", String.valueOf(code));
        params.put("authCode", authCode);
        // Dart receives the result as the method WechatLoginCallBack with code and authCode
        // arguments.
        androidToFlutterMethodCall.invokeMethod("WechatLoginCallBack", params);
    }

    private void umengLogin(String funcName) {
        // Does nothing until initUmengOneKeyLogin has built the helper; the funcName is stored
        // first so the token result can name its Dart callback.
        if(umengOneKeyLogin != null){
            umengOneKeyLogin.setCallBackFunctionName(funcName);
            umengOneKeyLogin.getLoginToken(5000);
        }
    }

    private void umengOneKeyLoginCallBack(final String token,final String appKey,final String funcName) {
        if(androidToFlutterMethodCall != null){
            // The broadcast's callbackFunctionName becomes the Dart method name. The key is
            // spelled "appkey" here, and the Dart side must match that spelling.
            Map<String, String> params = new HashMap<>(2);
            params.put("token", token);
            params.put("appkey", appKey);
            androidToFlutterMethodCall.invokeMethod(funcName, params);
        }
    }
}
