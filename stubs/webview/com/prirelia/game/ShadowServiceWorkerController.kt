// Stand-in for the WebView provider, which Robolectric lacks: Capacitor's Bridge asks it for the
// ServiceWorkerController and sets a client on it; this one takes the client and does nothing.
package com.prirelia.game

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
  companion object {
    @JvmStatic @Implementation fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
      // Throws, where Android's controller returns the service worker's web settings.
      override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
      override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }
  }
}
