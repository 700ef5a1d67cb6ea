/*
 * Checks the AdMdns plugin against Robolectric's shadow NsdManager and WifiManager. These record
 * the registrations, the discovery and resolve listeners, and the Wi-Fi locks that the plugin
 * leaves behind. Tests call the plugin through WebPage and then act as the network by calling
 * those listeners directly. Advertising and browsing each hold one lock until they are stopped.
 */
package com.prirelia.game

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdMdnsPluginTest {
  private val page = WebPage()
  private val app = RuntimeEnvironment.getApplication()
  private val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
  private val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)

  private fun service(name: String, type: String = "_prirelia._tcp") = NsdServiceInfo().apply { serviceName = name; serviceType = type }

  /**
   * Null when no registration listener matches that name and type.
   */
  private fun registered(name: String, type: String) = nsd.getRegistrationListener(service(name, type))?.let { nsd.getRegisteredServiceInfo(it) }

  private fun resolves(s: NsdServiceInfo) = nsd.getResolveListeners(s).orEmpty()

  @Test fun advertiseRegistersTheServiceAndHoldsTheLockUntilStopped() {
    page.call("AdMdns", "advertise", """{"type":"_duel._tcp","name":"Room 1","port":4242,"txt":{"v":"2","empty":null}}""")
    val info = registered("Room 1", "_duel._tcp")!!
    assertEquals(4242, info.port)
    // A txt value of null is registered as an empty attribute. Attribute values are bytes, so they
    // are read back as strings.
    assertEquals(mapOf("v" to "2", "empty" to ""), info.attributes.mapValues { String(it.value) })
    assertEquals(1, wifi.activeLockCount)
    page.call("AdMdns", "stopAdvertise")
    assertNull(registered("Room 1", "_duel._tcp"))
    assertEquals(0, wifi.activeLockCount)
  }

  @Test fun advertiseTakesTheDefaults() {
    page.call("AdMdns", "advertise")
    // With no options, the service is named Ancient Duel, has type _prirelia._tcp and uses port 0.
    assertEquals(0, registered("Ancient Duel", "_prirelia._tcp")!!.port)
  }

  @Test fun browseResolvesFoundServicesOneAtATimeInOrder() {
    val found = page.listen("AdMdns", "serviceFound")
    val lost = page.listen("AdMdns", "serviceLost")
    page.call("AdMdns", "startBrowse")
    assertEquals(1, wifi.activeLockCount)
    // startBrowse registers exactly one discovery listener, for the default type.
    val network = nsd.getDiscoveryListeners("_prirelia._tcp").orEmpty().single()
    val (a, b, c) = listOf("A", "B", "C").map { service(it).also(network::onServiceFound) }
    // Only A is being resolved, while B and C wait their turn.
    assertEquals(listOf(1, 0, 0), listOf(a, b, c).map { resolves(it).size })

    resolves(a).single().onServiceResolved(a.apply {
      host = InetAddress.getLoopbackAddress(); port = 4242; setAttribute("v", "2"); setAttribute("empty", null as String?)
    })
    val event = page.reply(found).getJSONObject("data")
    assertEquals("""{"name":"A","host":"127.0.0.1","port":4242,"txt":{"v":"2","empty":""}}""", event.toString())
    // B's failure sends no found event but starts C's resolve. The next event is therefore C,
    // resolved with no host or port set.
    resolves(b).single().onResolveFailed(b, NsdManager.FAILURE_INTERNAL_ERROR)
    resolves(c).single().onServiceResolved(c)
    assertEquals("C", page.reply(found).getJSONObject("data").getString("name"))

    network.onServiceLost(a)
    // A lost service is reported by its name alone.
    assertEquals("""{"name":"A"}""", page.reply(lost).getJSONObject("data").toString())
    page.call("AdMdns", "stopBrowse")
    assertTrue(nsd.getDiscoveryListeners("_prirelia._tcp").orEmpty().isEmpty())
    assertEquals(0, wifi.activeLockCount)
  }
}
