/*
 * Exposes two calls over a Flutter method channel: one reports whether the package named in
 * isQQInstalled is present, the other builds an encoded share URI from a page's URL, title,
 * optional description and optional image URL and opens it with a VIEW intent. onAttachedToEngine
 * must run first because it sets both the channel and the context that every later call reads.
 * Each call answers its Result once, with success, a named error or notImplemented.
 */
package com.dratevio.funcompanion

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** QQWebPageSharePlugin */
class QQWebPageSharePlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Application context from the plugin binding, used for package lookups and to start the share
   * activity.
   */
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "qq_webpage_share_plugin")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  /**
   * shareWebPageToQQ needs url and title as non-null strings; description and imageUrl may be
   * missing and become empty query values later.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "isQQInstalled" -> {
        result.success(isQQInstalled())
      }
      "shareWebPageToQQ" -> {
        val url = call.argument<String>("url")
        val title = call.argument<String>("title")
        val description = call.argument<String>("description")
        val imageUrl = call.argument<String>("imageUrl")

        if (url != null && title != null) {
          shareWebPageToQQ(url, title, description, imageUrl, result)
        } else {
          result.error("INVALID_ARGUMENTS", "URL and title are required", null)
        }
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * The package counts as installed whenever the package manager finds it by that exact name; only
   * NameNotFoundException maps to false, and any other exception reaches the caller.
   */
  private fun isQQInstalled(): Boolean {
    return try {
      context.packageManager.getPackageInfo("com.tencent.mobileqq", 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
  }

  private fun shareWebPageToQQ(
    url: String,
    title: String,
    description: String?,
    imageUrl: String?,
    result: Result
  ) {
    try {
      // Checked again here so a share attempt without the app reports QQ_NOT_INSTALLED rather than
      // failing inside startActivity.
      if (!isQQInstalled()) {
        result.error("QQ_NOT_INSTALLED", "QQ is not installed", null)
        return
      }

      // 构建QQ分享的URI
      val shareUrl = buildQQShareUrl(url, title, description, imageUrl)

      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl))
      // Needed because startActivity is called on an application context, not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)

      result.success(true)
    } catch (e: Exception) {
      Log.e("QQWebPageShare", "分享异常: ${e.message}")
      result.error("SHARE_EXCEPTION", "分享异常: ${e.message}", null)
    }
  }

  private fun buildQQShareUrl(
    url: String,
    title: String,
    description: String?,
    imageUrl: String?
  ): String {
    // QQ网页分享的URI scheme
    val encodedUrl = java.net.URLEncoder.encode(url, "UTF-8")
    // URLEncoder applies form encoding, so a title "a b&c" becomes "a+b%26c" and cannot break the
    // query string.
    val encodedTitle = java.net.URLEncoder.encode(title, "UTF-8")
    // Null optional fields encode to empty strings, so the key is still sent, e.g. a null
    // description yields "description=&".
    val encodedDescription = java.net.URLEncoder.encode(description ?: "", "UTF-8")
    val encodedImageUrl = java.net.URLEncoder.encode(imageUrl ?: "", "UTF-8")
    val encodedAppName = java.net.URLEncoder.encode("悦趣伴侣", "UTF-8") // 应用名称

    // The remaining parameters are fixed values; only the four encoded fields and the display name
    // vary.
    return "mqqopensdkapi://bizAgent/qm/qr?" +
            "url=$encodedUrl&" +
            "title=$encodedTitle&" +
            "description=$encodedDescription&" +
            "image_url=$encodedImageUrl&" +
            "share_id=1&" +
            "src_type=app&" +
            "version=1&" +
            "thirdAppDisplayName=$encodedAppName"
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
