package com.prirelia.game

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Plugins must be registered before super.onCreate builds the bridge.
    registerPlugin(AdLanPlugin::class.java)
    registerPlugin(AdMdnsPlugin::class.java)
    registerPlugin(AdBillingPlugin::class.java)
    super.onCreate(savedInstanceState)

    // Allow only passive mixed content (images, media) in the WebView.
    bridge.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

    // No over-scroll edge glow.
    bridge.webView.overScrollMode = View.OVER_SCROLL_NEVER
  }
}
