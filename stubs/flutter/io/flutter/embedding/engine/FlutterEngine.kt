/*
 * Stand-in for Flutter's FlutterEngine: it holds only the messenger to the Dart side.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = BinaryMessenger()
}
