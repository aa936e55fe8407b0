/*
 * Checks Umeng end to end. Start-up initializes the SDK with the manifest key, and an umengReg
 * broadcast records the signed-in user. One-key login reports back to Dart only after it has been
 * initialized.
 */
package com.zalvidor.main;

import android.content.Intent;

import com.umeng.commonsdk.UMConfigure;
import com.zalvidor.main.activity.STMainActivity;
import com.zalvidor.sdklib.umeng.UmengDelegate;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class UmengTest extends AppTestBase {
    /** One test: Umeng's worker thread, made once, stops at a test's end. */
    @Test
    public void initRegAndOneKeyLogin() throws Exception {
        STMainActivity activity = start();
        assertEquals("replace_with_umeng_appkey", UmengDelegate.appKey);
        assertTrue(UMConfigure.getInitStatus());
        activity.sendBroadcast(new Intent("umengReg").putExtra("userId", "user77"));
        // The sign-in shows up in the SDK's preferences under au_u; waitFor polls until it
        // appears.
        waitFor(() -> "user77".equals(activity
                .getSharedPreferences("mobclick_agent_user_com.zalvidor.main", 0).getString("au_u", null)));

        call(activity, "umengOneKeyLogin", "onUmengLogin");
        // Before initUmengOneKeyLogin, the login call sends nothing to Dart.
        assertTrue(toDart.isEmpty());
        call(activity, "initUmengOneKeyLogin", null);
        call(activity, "umengOneKeyLogin", "onUmengLogin");
        assertEquals("onUmengLogin", toDart.get(0).method);
        Map<?, ?> params = (Map<?, ?>) toDart.get(0).arguments;
        assertEquals("replace_with_umeng_appkey", params.get("appkey"));
        // No token came, so the callback carries the app key and a null token.
        assertNull(params.get("token"));
    }
}
