// Stand-in for Umeng's one-key-login (carrier sign-in) SDK, which is not served here. These
// machines have no SIM card or carrier network, so every request answers that no token came.
package com.umeng.onekeylogin;

import android.content.Context;
import android.os.Handler;

public class OneKeyLoginService {
    private final Handler handler;

    public OneKeyLoginService(Context context, String appKey) {
        this.handler = new Handler(context.getMainLooper());
    }

    /** The listener gets the token, or null when none came within the time. */
    public void getLoginToken(int timeoutMs, final TokenListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onToken(null);
            }
        });
    }

    public interface TokenListener {
        void onToken(String token);
    }
}
