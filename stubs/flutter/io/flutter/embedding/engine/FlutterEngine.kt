// Stand-in for the Flutter engine (no registry serves Flutter).
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    class DartExecutor(val binaryMessenger: BinaryMessenger)

    class Plugins(internal val binding: FlutterPlugin.FlutterPluginBinding) {
        internal val attached = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }
    }

    val dartExecutor = DartExecutor(BinaryMessenger())
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    /**
     * Only detaches plugins; the real engine also shuts down its native side.
     */
    fun destroy() {
        plugins.attached.forEach { it.onDetachedFromEngine(plugins.binding) }
    }
}
