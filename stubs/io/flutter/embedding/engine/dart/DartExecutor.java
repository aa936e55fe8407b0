// Stand-in for Flutter's Android embedding (not served here): no Dart VM, no renderer.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the entrypoint rather than running Dart code, unlike Flutter's executor, and routes
 * method calls between two in-memory handler maps keyed by channel, so Java code plays the Dart
 * side through setDartMethodCallHandler and sendFromDart.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> androidHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        this.entrypoint = entrypoint;
    }

    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        androidHandlers.put(channel, handler);
    }

    /** Android to Dart: with no Dart handler, notImplemented. */
    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        dispatch(dartHandlers.get(channel), call, result);
    }

    /** The Dart side's handler of Android's calls. */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart to Android. */
    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        dispatch(androidHandlers.get(channel), call, result);
    }

    private static void dispatch(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }
}
