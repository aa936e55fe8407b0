/*
 * Returns one Flutter engine shared through FlutterEngineCache under a fixed id, creating it on
 * first use. The initial route is set before the warmVM entrypoint starts, and the engine is
 * cached afterwards so later calls reuse the running engine.
 */
package com.zalvidor.main.flutter;

import android.content.Context;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;

public class FlutterUtil {
    /**
     * 创建一个缓存的FlutterEngine
     */
    public static FlutterEngine buildFlutterEngine(Context context) {
        // The same id is used for lookup and for storing, so every call after the first returns
        // the cached engine.
        FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get("shentu_engine_id");
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(context);
            // Must come before executeDartEntrypoint, because the route is read when Dart starts.
            flutterEngine.getNavigationChannel().setInitialRoute("homePage");

            FlutterLoader flutterLoader = FlutterInjector.instance().flutterLoader();

            // Starts the Dart function warmVM from the app bundle instead of the default main
            // entrypoint.
            flutterEngine.getDartExecutor().executeDartEntrypoint(
                    new DartExecutor.DartEntrypoint(
                            flutterLoader.findAppBundlePath(),
                            "warmVM"));

            FlutterEngineCache.getInstance().put("shentu_engine_id", flutterEngine);
        }
        return flutterEngine;
    }
}
