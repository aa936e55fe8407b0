/*
 * Singleton that runs an emulator check on build properties in a worker thread. It posts the
 * result on the main thread as MainEvent type 1 through the default EventBus. onCreate must run
 * before init, because init's worker thread posts through the handler that onCreate creates.
 */
package com.zalvidor.sdklib.bangcle;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.shentu.commonlib.event.MainEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 安全检测: 模拟器检测结果以 MainEvent type 1 发出
 */
public class BangcleDelegate {
    private static final BangcleDelegate INSTANCE = new BangcleDelegate();
    /**
     * Null until onCreate runs; shared by every init call.
     */
    private Handler mainHandler;

    public static BangcleDelegate getInstance() {
        return INSTANCE;
    }

    public void onCreate() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 在子线程检测, 结果回到主线程发出
     */
    public void init(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The check runs off the main thread; only the EventBus post is sent back to it.
                final boolean emulator = isEmulator();
                // 此时 STMainActivity 的 onCreate 已结束并注册了 EventBus
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new MainEvent(1, emulator));
                    }
                });
            }
        }).start();
    }

    private static boolean isEmulator() {
        // A single marker is enough for true. For example, a fingerprint starting with generic
        // makes this return true, whatever the other fields hold.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("sdk") || Build.MODEL.contains("Emulator")
                || Build.PRODUCT.contains("sdk") || Build.MANUFACTURER.contains("Genymotion");
    }
}
