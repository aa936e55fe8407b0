/*
 * Receives WeChat's callback intent and lets the WeChat SDK route it to onReq or onResp. Login and
 * share results go out as broadcasts inside the app, and then the activity closes itself.
 * WechatUtil.appId must already be set when WeChat calls back, because the API object is created
 * from it here.
 */
package com.zalvidor.main.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.shentu.commonlib.utils.WechatUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调, 结果以广播转给 STMainActivity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, WechatUtil.appId, false);
        // Only onReq and onResp call finish, so an intent the SDK rejects would otherwise leave
        // this activity open.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent();
        // setPackage limits both broadcasts to this app.
        intent.setPackage(getPackageName());
        // An auth response carries its whole bundle, so the receiver can rebuild a SendAuth.Resp.
        // A share response carries only a success flag. Any other response type broadcasts nothing
        // but still finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            intent.setAction("com.zalvidor.shentu.wechat.auth");
            intent.putExtras(bundle);
            sendBroadcast(intent);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            intent.setAction("com.zalvidor.shentu.wechat.share");
            intent.putExtra("wechat_share", resp.errCode == BaseResp.ErrCode.ERR_OK);
            sendBroadcast(intent);
        }
        finish();
    }
}
