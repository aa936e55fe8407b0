// Stand-in for Flutter's Android embedding (not served here): no Dart VM, no renderer.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    // where a Flutter build packs the Dart bundle
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
