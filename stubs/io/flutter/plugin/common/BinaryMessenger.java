/*
 * In Flutter, send carries Android-to-Dart messages.
 */
package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's messenger between Dart and Android: calls pass as they are,
 * without the engine's encoding.
 */
public interface BinaryMessenger {
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** The Dart side's call on a channel; the reply comes back through reply. */
  void send(String channel, MethodCall call, MethodChannel.Result reply);
}
