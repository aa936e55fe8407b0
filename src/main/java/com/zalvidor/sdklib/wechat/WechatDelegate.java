/*
 * Holds one WeChat API object for login and sharing. init must run first: it stores the
 * application context, then creates and registers the API that every other method uses. Each share
 * method builds a media message of its kind and passes it, with the scene, to send. signIn sends
 * an auth request; WeChat's answer comes back later as a bundle, which onAuthResponse turns into a
 * map with two entries.
 */
package com.zalvidor.sdklib.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 微信登录与分享
 */
public class WechatDelegate {
    private Context context;
    private IWXAPI api;

    public void init(Context context, String appId) {
        // Only the application context is kept, so this object never holds on to the calling
        // activity.
        this.context = context.getApplicationContext();
        api = WXAPIFactory.createWXAPI(this.context, appId, false);
        api.registerApp(appId);
    }

    public boolean isWXAppInstalled() {
        return api.isWXAppInstalled();
    }

    public void shareWebpage(int scene, String url, String title, String desc, int thumbResId) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = desc;
        // The thumbnail is the whole resource image re-encoded as JPEG; it is not scaled down.
        msg.thumbData = toJpeg(BitmapFactory.decodeResource(context.getResources(), thumbResId));
        send("webpage", msg, scene);
    }

    public void shareText(int scene, String text) {
        send("text", new WXMediaMessage(new WXTextObject(text)), scene);
    }

    public void shareCapture(int scene, String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // Only the thumbnail is scaled, to 150 by 150 whatever the source shape, so a 400 by 300
        // capture is squeezed. The full bitmap goes into the image object.
        msg.thumbData = toJpeg(Bitmap.createScaledBitmap(bitmap, 150, 150, true));
        send("img", msg, scene);
    }

    public void signIn() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    /**
     * code: 微信返回的错误码, auth: 授权码
     */
    public Map<String, String> onAuthResponse(Bundle bundle) {
        SendAuth.Resp resp = new SendAuth.Resp(bundle);
        Map<String, String> result = new HashMap<>(2);
        // The error code is stored as text, so 0 becomes "0".
        result.put("code", String.valueOf(resp.errCode));
        result.put("auth", resp.code);
        return result;
    }

    private void send(String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type followed by the current time in milliseconds, so calls
        // made in different milliseconds get different ids.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 80 into memory and returns the bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
