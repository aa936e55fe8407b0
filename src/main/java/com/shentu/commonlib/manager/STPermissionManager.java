/*
 * Asks for whichever of three runtime permissions the activity still lacks, and calls the listener
 * when the matching answer comes back. Both hasPermissionsToApply and requestPermissions rebuild
 * the missing list at call time, so a permission granted between the two calls is not asked for
 * again. The host activity must pass its own onRequestPermissionsResult on to this class, because
 * that call is the only thing that triggers onFinish.
 */
package com.shentu.commonlib.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请, 结束后 (无论是否授权) 回调一次 onFinish
 */
public class STPermissionManager {
    private static final int REQUEST_CODE = 1001;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private final Activity activity;
    private final OnFinishRequestListener listener;

    public STPermissionManager(Activity activity, OnFinishRequestListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean hasPermissionsToApply() {
        return !missingPermissions().isEmpty();
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(activity, missingPermissions().toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Grant results are not read at all: any answer with REQUEST_CODE ends the flow, even if every
     * permission was denied. Answers with any other code are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            listener.onFinish();
        }
    }

    /**
     * Keeps the order of PERMISSIONS; an empty list means all three are already granted.
     */
    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public interface OnFinishRequestListener {
        void onFinish();
    }
}
