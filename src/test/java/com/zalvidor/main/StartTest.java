/*
 * Checks the activity's start-up and tear-down wiring, that SDK setup waits for the permission
 * answer, and the method-channel jobs Dart calls directly. Tests act as Dart through AppTestBase's
 * call and read the intents and broadcasts that app records.
 */
package com.zalvidor.main;

import android.content.Intent;
import android.os.Environment;

import com.zalvidor.main.activity.STMainActivity;
import com.zalvidor.sdklib.umeng.UmengDelegate;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import java.io.File;
import java.util.Base64;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    /**
     * The manifest's UMENG_APPKEY value, which UmengDelegate.init copies into appKey.
     */
    private static final String KEY = "replace_with_umeng_appkey";

    @Test
    public void startWarmsEngineOpensChannelAndDestroyUndoesIt() {
        int receivers = app.getRegisteredReceivers().size();
        ActivityController<STMainActivity> controller = Robolectric.buildActivity(STMainActivity.class).setup();
        STMainActivity activity = controller.get();
        // The engine is found in the cache by id, so start-up must have created and cached it with
        // the warmVM entrypoint and the homePage route.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("shentu_engine_id");
        assertEquals("warmVM", engine.getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        assertEquals("homePage", engine.getNavigationChannel().getInitialRoute());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), call(activity, "getExternalStorageDirectory", null));
        // Start-up registers exactly two receivers, counted from the total taken before setup.
        assertEquals(receivers + 2, app.getRegisteredReceivers().size());
        assertTrue(EventBus.getDefault().isRegistered(activity));

        // Destroy must unregister both receivers and the EventBus subscription, bringing both
        // counts back to their values before start-up.
        controller.pause().stop().destroy();
        assertEquals(receivers, app.getRegisteredReceivers().size());
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void sdkInitWaitsForThePermissionAnswer() {
        // Cleared first because appKey is static and may still hold a value from another test.
        UmengDelegate.appKey = null;
        STMainActivity activity = Robolectric.buildActivity(STMainActivity.class).setup().get();
        // Without pre-granted permissions, the activity asks for all three, and Umeng stays unset
        // until the answer is passed on.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        assertNull(UmengDelegate.appKey);
        // new int[3] holds three zeros, which equals PERMISSION_GRANTED. STPermissionManager only
        // checks the request code anyway.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        assertEquals(KEY, UmengDelegate.appKey);

        UmengDelegate.appKey = null;
        // With the permissions already granted, start-up sets up Umeng without a request round
        // trip.
        start();
        assertEquals(KEY, UmengDelegate.appKey);
    }

    @Test
    public void channelJobs() throws Exception {
        STMainActivity activity = start();
        File apk = new File(Environment.getExternalStorageDirectory(), "shentu.apk");
        // The file must exist; the path with .missing appended is used for the failure cases.
        assertTrue(apk.createNewFile());
        String missing = apk.getPath() + ".missing";

        assertEquals(true, call(activity, "installApp", apk.getPath()));
        Intent install = app.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A file on external storage is exposed under the provider's external path.
        assertEquals("content://com.zalvidor.main.provider/external/shentu.apk", install.getDataString());
        assertEquals(false, call(activity, "installApp", missing));

        assertEquals(true, call(activity, "notifyMediaToScanFiles", apk.getPath()));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lastBroadcast().getAction());
        assertEquals(false, call(activity, "notifyMediaToScanFiles", missing));

        assertEquals(true, call(activity, "joinQQGroup", "groupKey42"));
        // The group key ends the URI in percent-encoded form, so &k=groupKey42 appears as
        // %26k%3DgroupKey42.
        assertTrue(app.getNextStartedActivity().getDataString().endsWith("%26k%3DgroupKey42"));
        // checkActivities(true) makes starting an activity that nothing resolves fail, so the
        // second join reports false and starts nothing.
        app.checkActivities(true);
        assertEquals(false, call(activity, "joinQQGroup", "groupKey42"));
        assertNull(app.getNextStartedActivity());

        byte[] bytes = "Secret-password-123".getBytes();
        byte[] key = "zalvidor.shentu".getBytes();
        // Each password byte is XORed with the key, which wraps around through i % key.length, so
        // index 15 uses key[0] again. The result is then Base64-encoded, and getGameLoginPwd must
        // undo both steps.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        assertEquals("Secret-password-123", call(activity, "getGameLoginPwd", Base64.getEncoder().encodeToString(bytes)));
        // '*' is outside the Base64 alphabet, so decoding fails and Dart gets an empty string.
        assertEquals("", call(activity, "getGameLoginPwd", "QUJD=*"));
    }
}
