/*
 * Shared Robolectric harness. It launches STMainActivity with its three permissions already
 * granted and records every call Android sends to Dart on the method channel. It also lets a test
 * act as Dart by sending a call and reading back the answer. Work posted to the main looper only
 * runs when idle is called, which is why call, waitFor and the tests idle after each step.
 */
package com.zalvidor.main;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.zalvidor.main.activity.STMainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, permissions granted, and plays Dart. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CHANNEL = "com.zalvidor.shentu/native.to.flutter";
    final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Filled by the Dart-side handler that start installs; each test instance gets a new list.
     */
    final List<MethodCall> toDart = new ArrayList<>();

    STMainActivity start() {
        // Granted before setup, so start-up finds no missing permissions to ask for.
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        STMainActivity activity = Robolectric.buildActivity(STMainActivity.class).setup().get();
        // The handler is installed after setup, so calls sent to Dart during start-up are not
        // recorded.
        activity.getFlutterEngine().getDartExecutor().setDartMethodCallHandler(CHANNEL, (c, r) -> toDart.add(c));
        return activity;
    }

    /** Dart's call; returns Android's answer. */
    static Object call(STMainActivity activity, String method, Object arguments) {
        // Stays "none" if Android answers with error, notImplemented or not at all, so tests can
        // tell no answer apart from a null success.
        final Object[] answer = {"none"};
        activity.getFlutterEngine().getDartExecutor().sendFromDart(CHANNEL, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    public void error(String code, String message, Object details) {
                    }

                    public void notImplemented() {
                    }
                });
        // Runs any main-looper work the call queued before the answer is read.
        idle();
        return answer[0];
    }

    Intent lastBroadcast() {
        // Throws if nothing has been broadcast yet.
        return app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until background work makes the condition true. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms, at most 500 times (about five seconds). It idles each round so
        // main-thread posts from worker threads can run, and the assertion fails the test on
        // timeout.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            idle();
        }
    }
}
