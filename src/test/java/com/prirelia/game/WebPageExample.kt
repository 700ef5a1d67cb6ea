/*
 * Drives MainActivity under Robolectric from the web page's side. WebPage hands JSON calls to the
 * bridge's androidBridge interface and runs the main looper one task at a time. It takes each
 * fromNative script that the bridge evaluates as a reply. Replies to other callback ids are kept
 * in unread, so tests can wait for them in any order.
 */
package com.prirelia.game

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the game's web page: `mvn -q test -Dtest=WebPageExample -Dcalls=FILE`. Each line of FILE is
 * one call as the page's Capacitor JS posts it; every reply and event the app sends back is printed,
 * one a line. A blank line only waits. At the end the activity is destroyed.
 */
@RunWith(RobolectricTestRunner::class)
class WebPageExample {
  @Test fun play() {
    // Without -Dcalls the test passes doing nothing.
    val calls = System.getProperty("calls") ?: return
    val page = WebPage()
    File(calls).readLines().forEachIndexed { i, line ->
      if (line.isNotBlank()) page.post(JSONObject(line), "${i + 1}")
      page.readFor(1000).forEach(::println)
    }
    page.app.pause().stop().destroy()
    page.readFor(1000).forEach(::println)
  }
}

/**
 * For window.Capacitor.fromNative({...}), step gives just {...}, the JSON argument.
 */
private const val FROM_NATIVE = "window.Capacitor.fromNative("

/** MainActivity launched as Android launches it, and the web page's side of its bridge. */
class WebPage {
  val app = run {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" })
    // setup takes the activity through create, start and resume. app stays the controller, so
    // tests can pause, stop and destroy the activity.
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }
  val bridge: Bridge = app.get().bridge
  private val view = shadowOf(bridge.webView)
  private val looper = shadowOf(Looper.getMainLooper())
  /**
   * Compared by identity, so a script still showing after a task that evaluated nothing is not
   * reported twice.
   */
  private var lastScript: String? = null
  private val unread = ArrayList<JSONObject>()
  /**
   * send numbers its ids from 1, while callers of post choose their own.
   */
  private var lastId = 0

  /** Posts a call to the "androidBridge" interface as the page's Capacitor JS does. */
  fun post(call: JSONObject, callbackId: String) {
    call.put("type", "message").put("callbackId", callbackId)
    (view.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(call.toString())
  }

  /** Runs the main looper a task at a time for ms milliseconds; gives what reached the page. */
  fun readFor(ms: Long): List<String> {
    val out = ArrayList<String>()
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) step()?.let { out += it }
    return out
  }

  private fun step(): String? {
    // Sleeps 5 ms while idle, so time passes for other threads to post work.
    if (looper.isIdle) { Thread.sleep(5); return null }
    looper.runOneTask()
    val s = view.lastEvaluatedJavascript
    if (s === lastScript || s?.startsWith(FROM_NATIVE) != true) return null
    lastScript = s
    return s.removePrefix(FROM_NATIVE).removeSuffix(")")
  }

  /** Posts plugin.method(options) with a new callbackId and gives that id. */
  fun send(plugin: String, method: String, options: String = "{}"): String {
    val id = "${++lastId}"
    post(JSONObject().put("pluginId", plugin).put("methodName", method).put("options", JSONObject(options)), id)
    return id
  }

  /** Calls plugin.method(options) and gives its reply. */
  fun call(plugin: String, method: String, options: String = "{}") = reply(send(plugin, method, options))

  /** Subscribes to an event; its events come as replies to the id this gives. */
  fun listen(plugin: String, event: String) = send(plugin, "addListener", """{"eventName":"$event"}""")

  /** The next reply to callbackId that reached the page, waited for up to 5 s. */
  fun reply(callbackId: String): JSONObject {
    val end = System.currentTimeMillis() + 5000
    while (true) {
      // The match is removed, so repeated calls for one listen id give its events in arrival
      // order.
      unread.firstOrNull { it.getString("callbackId") == callbackId }?.let { unread.remove(it); return it }
      check(System.currentTimeMillis() < end) { "no reply to $callbackId" }
      // Every caught reply is queued, whatever its id.
      step()?.let { unread += JSONObject(it) }
    }
  }
}
