/*
 * Drives the broadcast-started jobs end to end. Each test starts the activity through AppTestBase,
 * sends the broadcast that Dart's side would cause, and checks what Android then starts or sends.
 * The jobs are the game launch with its emulator verdict, the APK download from a local HTTP
 * server followed by the install intent, and WeChat login and share. For WeChat, the test also
 * plays WeChat: it sends the response through the SDK's message channel into WXEntryActivity.
 */
package com.zalvidor.main;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.shentu.commonlib.event.MainEvent;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.zalvidor.main.activity.STMainActivity;
import com.zalvidor.main.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs that Dart starts: the game, the update, and WeChat's, with the test playing WeChat. */
public class BroadcastJobsTest extends AppTestBase {
    /**
     * Public so EventBus can deliver MainEvent through onEvent while this test is registered.
     */
    public final List<MainEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(MainEvent event) {
        events.add(event);
    }

    @Test
    public void jumpToGameCarriesTheEmulatorVerdict() throws Exception {
        // The first launch uses the default build properties, which the check reads as not an
        // emulator. The default of true makes a missing extra fail.
        assertFalse(jumpToGame().getBooleanExtra("isEmulator", true));
        // A fingerprint starting with generic matches one of BangcleDelegate's markers, so the
        // second launch must report an emulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:14/1/1:user/dev-keys");
        Intent game = jumpToGame();
        assertTrue(game.getBooleanExtra("isEmulator", false));
        // jsonData passes unchanged from the broadcast into the game intent.
        assertEquals("{\"server\":1}", game.getStringExtra("jsonData"));
        assertEquals("com.zalvidor.main.subprocess.STGameActivity", game.getAction());
    }

    private Intent jumpToGame() throws Exception {
        events.clear();
        EventBus.getDefault().register(this);
        STMainActivity activity = start();
        // Waiting for the MainEvent means the background check has finished before the game is
        // requested, so the launch carries a settled verdict.
        waitFor(() -> !events.isEmpty());
        EventBus.getDefault().unregister(this);
        activity.sendBroadcast(new Intent("jumpToGame").putExtra("jsonData", "{\"server\":1}"));
        idle();
        return app.getNextStartedActivity();
    }

    @Test
    public void upgradeDownloadsANewerApkAndInstallsIt() throws Exception {
        byte[] served = "apk of version 2".getBytes();
        // Port 0 lets the system choose a free port; the URL below reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.apk", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        STMainActivity activity = start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.apk";
        File dir = activity.getExternalFilesDir("apk");
        // Version 1 is not above the installed version code, so nothing is downloaded and the apk
        // directory stays empty.
        activity.sendBroadcast(new Intent("upgradeApp").putExtra("url", url).putExtra("version", 1));
        idle();
        assertEquals(0, dir.list().length);

        // Version 2 with promoterId 7 names the file shentu_2_7.apk. waitFor covers both the
        // download thread and the UI-thread post that starts the install.
        activity.sendBroadcast(new Intent("upgradeApp").putExtra("url", url).putExtra("version", 2).putExtra("promoterId", 7));
        waitFor(() -> app.peekNextStartedActivity() != null);
        server.stop(0);
        // The content URI combines the package's .provider authority, the apk/ path and the file
        // name.
        assertEquals("content://com.zalvidor.main.provider/apk/shentu_2_7.apk", app.getNextStartedActivity().getDataString());
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "shentu_2_7.apk").toPath()));
    }

    private STMainActivity startWithWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registers a package named com.tencent.mm so that WeChat can be reported as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        return start();
    }

    private void wechatAnswers(BaseResp resp) {
        // Builds the message WeChat would send back: the response serialized into a bundle
        // addressed to this app, sent from a context whose package name claims to be WeChat.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.zalvidor.main";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The SDK's send starts an activity. The test takes that intent, adds the token extra and
        // launches WXEntryActivity with it, which decodes the response and broadcasts the result.
        Intent answer = app.getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        idle();
    }

    @Test
    public void initThenLoginGoesToWechatAndBackToDart() {
        STMainActivity activity = startWithWechat();
        // With WeChat installed both times, the same question answers false before initWechat and
        // true after it.
        assertEquals(false, call(activity, "wechatHasInstalled", null));
        call(activity, "initWechat", "wxAppId1");
        assertEquals(true, call(activity, "wechatHasInstalled", null));

        assertEquals(true, call(activity, "wechatLogin", null));
        // The login request reaches WeChat as a started activity whose extras rebuild into a
        // SendAuth.Req with the userinfo scope.
        assertEquals("snsapi_userinfo", new SendAuth.Req(app.getNextStartedActivity().getExtras()).scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "authCode42";
        wechatAnswers(resp);
        // The auth broadcast ends as a WechatLoginCallBack call to Dart: code is the error code as
        // text, and authCode is the code from WeChat's response.
        assertEquals("WechatLoginCallBack", toDart.get(0).method);
        Map<?, ?> params = (Map<?, ?>) toDart.get(0).arguments;
        assertEquals("0", params.get("code"));
        assertEquals("authCode42", params.get("authCode"));
    }

    private SendMessageToWX.Req share(STMainActivity activity, String json) {
        activity.sendBroadcast(new Intent("wxShare").putExtra("data", json));
        idle();
        Intent sent = app.getNextStartedActivity();
        // null means no activity was started, so nothing was sent to WeChat.
        return sent == null ? null : new SendMessageToWX.Req(sent.getExtras());
    }

    @Test
    public void shareOfEachTypeGoesToWechat() throws Exception {
        STMainActivity activity = startWithWechat();
        SendMessageToWX.Req web = share(activity, "{type:0,sceneType:1,wxAppId:wx1,url:'https://e.com/s',title:T,desc:D}");
        assertEquals("https://e.com/s", ((WXWebpageObject) web.message.mediaObject).webpageUrl);
        assertTrue(web.message.thumbData.length > 0);
        // JSON without a type sends nothing.
        assertNull(share(activity, "{sceneType:0,text:hi}"));
        assertEquals("hi", ((WXTextObject) share(activity, "{type:1,sceneType:0,text:hi}").message.mediaObject).text);
        File png = new File(activity.getCacheDir(), "capture.png");
        // A 400 by 300 PNG in the cache directory serves as the capture to share.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        SendMessageToWX.Req image = share(activity, "{type:2,sceneType:0,path:'" + png + "'}");
        assertTrue(((WXImageObject) image.message.mediaObject).imageData.length > 0);

        // A default SendMessageToWX.Resp counts as success, as the wechat_share assertion below
        // shows.
        wechatAnswers(new SendMessageToWX.Resp());
        assertEquals("com.zalvidor.shentu.wechat.share", lastBroadcast().getAction());
        assertTrue(lastBroadcast().getBooleanExtra("wechat_share", false));
    }
}
