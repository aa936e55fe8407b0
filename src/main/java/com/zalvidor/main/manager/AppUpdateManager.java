/*
 * Downloads a newer APK and hands it to the system installer. updateApp checks the requested
 * version against the installed version code on the calling thread. It then starts a new thread
 * that fetches the file into the app's external apk directory. Only after a successful download
 * does it switch to the UI thread, build a FileProvider content URI and start the install. Each
 * call starts its own thread, and nothing is kept between calls.
 */
package com.zalvidor.main.manager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.shentu.commonlib.utils.ApplicationUtil;
import com.shentu.commonlib.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * app 升级: 下载新版本 apk 并调起安装
 */
public class AppUpdateManager {
    private static final AppUpdateManager INSTANCE = new AppUpdateManager();

    public static AppUpdateManager getInstance() {
        return INSTANCE;
    }

    public void updateApp(final Activity activity, final String url, int version, int promoterId) {
        try {
            long installed = PackageInfoCompat.getLongVersionCode(
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
            // Equal versions are skipped too: with version code 2 installed, a request for 2 logs
            // and returns, and only 3 or higher downloads.
            if (version <= installed) {
                LogUtil.print("no upgrade: version " + version + ", installed " + installed);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, the update ends without logging.
            return;
        }
        // 在 FileProvider 的 apk/ 路径下
        final File apk = new File(activity.getExternalFilesDir("apk"), "shentu_" + version + "_" + promoterId + ".apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (download(url, apk)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apk);
                            ApplicationUtil.installApk(activity, uri);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 下载失败时删除不完整的文件
     */
    private static boolean download(String url, File apk) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 becomes an IOException, so the catch below deletes the
            // file and reports false.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // try-with-resources closes both streams before true is returned, so the install step
            // only starts after the file is fully written and closed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            LogUtil.print("app download failed: " + e);
            apk.delete();
            return false;
        }
    }
}
