// Stand-in for Flutter's Android embedding (not served here): no Dart VM, no renderer.
// Flutter's tool writes it from the Dart project, which is not here: no plugin to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
