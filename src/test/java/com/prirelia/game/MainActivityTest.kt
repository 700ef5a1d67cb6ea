/*
 * Launches MainActivity through WebPage and checks three things: its Capacitor bridge holds the
 * three plugins under their ids, the WebView allows mixed content in compatibility mode and never
 * over-scrolls, and the WebView loaded the bridge's app URL.
 */
package com.prirelia.game

import android.view.View
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test fun startRegistersThePluginsAndLoadsThePage() {
    val bridge = WebPage().bridge
    for (id in listOf("AdLan", "AdMdns", "AdBilling")) assertNotNull(id, bridge.getPlugin(id))
    val webView = bridge.webView
    assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
    assertEquals(View.OVER_SCROLL_NEVER, webView.overScrollMode)
    assertEquals(bridge.appUrl, shadowOf(webView).lastLoadedUrl)
  }
}
