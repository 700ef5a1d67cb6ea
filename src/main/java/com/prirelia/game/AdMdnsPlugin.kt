/*
 * Lets the web layer advertise one DNS-SD service and browse for one service type at a time,
 * turning each resolved peer into a "serviceFound" event carrying its name, host, port and text
 * attributes. advertise and startBrowse each take the shared multicast lock and replace any
 * earlier listener of their kind. The stop methods drop their listener and release the lock once
 * neither listener is set. Found services are queued and resolved one after another by
 * pumpResolve, guarded by the resolving flag. Each resolve remembers the browse it began under, so
 * its results are dropped once that browse is replaced or stopped.
 */
package com.prirelia.game

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.text.Charsets

/**
 * Local discovery plugin built on Android's NsdManager (DNS-SD).
 * Advertises a service, browses for services of a type and reports
 * resolved services as "serviceFound" / "serviceLost" events.
 */
@CapacitorPlugin(name = "AdMdns")
class AdMdnsPlugin : Plugin() {
  private var discListener: NsdManager.DiscoveryListener? = null
  private var multicastLock: WifiManager.MulticastLock? = null
  private var nsd: NsdManager? = null
  private var regListener: NsdManager.RegistrationListener? = null
  /**
   * True while a resolve is outstanding, and new finds only queue up meanwhile; pumpResolve sets
   * it, and resolve callbacks, startBrowse and stopBrowse clear it.
   */
  @Volatile private var resolving = false
  // Found services waiting to be resolved, handled one at a time.
  private val resolveQueue = ConcurrentLinkedQueue<NsdServiceInfo>()

  /**
   * Fetches the NsdManager on first use and caches it in nsd, so every later call gets the same
   * instance.
   */
  private fun manager(): NsdManager {
    if (nsd == null) {
      nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    }
    return nsd!!
  }

  private fun acquireMulticast() {
    // Advertising and browsing share one lock. This guard keeps it from being acquired twice, so
    // one release drops it. Each stop releases it only when the other one is not running.
    if (multicastLock != null) return
    // Any failure is swallowed and leaves multicastLock null, so advertising or browsing goes
    // ahead without the lock and the next call tries again.
    try {
      val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      val ml = wm.createMulticastLock("ad-mdns")
      ml.setReferenceCounted(true)
      ml.acquire()
      multicastLock = ml
    } catch (_: Exception) {}
  }

  private fun releaseMulticast() {
    // Releases only a lock that is still held, then clears the field so the next acquire builds a
    // fresh one.
    try { multicastLock?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
    multicastLock = null
  }

  @PluginMethod
  fun advertise(call: PluginCall) {
    val type = call.getString("type") ?: "_prirelia._tcp"
    val name = call.getString("name") ?: "Ancient Duel"
    // Missing options fall back to defaults; a missing port becomes 0.
    val port = call.getInt("port") ?: 0
    val txt = call.getObject("txt")

    val info = NsdServiceInfo()
    info.serviceName = name
    info.serviceType = type
    info.port = port
    if (txt != null) {
      for (k in txt.keys()) {
        // A null from getString is stored as an empty attribute value.
        info.setAttribute(k, txt.getString(k) ?: "")
      }
    }
    acquireMulticast()

    // A new advertisement replaces the one before it.
    try { regListener?.let { manager().unregisterService(it) } } catch (_: Exception) {}
    // The outcome callbacks are empty, so the call resolves as soon as registerService accepts the
    // request and nothing later is reported.
    regListener = object : NsdManager.RegistrationListener {
      override fun onRegistrationFailed(s: NsdServiceInfo, errorCode: Int) {}
      override fun onServiceRegistered(s: NsdServiceInfo) {}
      override fun onServiceUnregistered(s: NsdServiceInfo) {}
      override fun onUnregistrationFailed(s: NsdServiceInfo, errorCode: Int) {}
    }
    try {
      manager().registerService(info, NsdManager.PROTOCOL_DNS_SD, regListener)
      call.resolve()
    } catch (e: Exception) {
      call.reject("advertise failed: " + e.message, e)
    }
  }

  @PluginMethod
  fun stopAdvertise(call: PluginCall) {
    try { regListener?.let { manager().unregisterService(it) } } catch (_: Exception) {}
    regListener = null
    // The lock stays held while a browse is still running.
    if (discListener == null) releaseMulticast()
    call.resolve()
  }

  @PluginMethod
  fun startBrowse(call: PluginCall) {
    val type = call.getString("type") ?: "_prirelia._tcp"
    acquireMulticast()

    // A new browse replaces the one before it, as stopBrowse would.
    try { discListener?.let { manager().stopServiceDiscovery(it) } } catch (_: Exception) {}
    // Drops finds still queued from the previous browse so they are never resolved under the new
    // one.
    resolveQueue.clear()
    resolving = false
    discListener = object : NsdManager.DiscoveryListener {
      override fun onServiceFound(service: NsdServiceInfo) {
        // Three quick finds start one resolve now; the other two wait in the queue until it
        // reports back.
        resolveQueue.add(service)
        pumpResolve()
      }

      override fun onServiceLost(service: NsdServiceInfo) {
        // Lost services are reported straight away by name only, with no resolve, even if their
        // find is still queued.
        val payload = JSObject()
        payload.put("name", service.serviceName)
        notifyListeners("serviceLost", payload)
      }

      override fun onDiscoveryStarted(serviceType: String) {}
      override fun onDiscoveryStopped(serviceType: String) {}
      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }
    try {
      manager().discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discListener)
      call.resolve()
    } catch (e: Exception) {
      call.reject("startBrowse failed: " + e.message, e)
    }
  }

  @PluginMethod
  fun stopBrowse(call: PluginCall) {
    try { discListener?.let { manager().stopServiceDiscovery(it) } } catch (_: Exception) {}
    discListener = null
    resolveQueue.clear()
    // Clearing the flag lets the next browse start resolving at once, even if a resolve from this
    // browse has not reported back; that resolve's result is then ignored.
    resolving = false
    if (regListener == null) releaseMulticast()
    call.resolve()
  }

  /**
   * Stops both listeners and releases the lock regardless of which one was running.
   */
  override fun handleOnDestroy() {
    try { discListener?.let { manager().stopServiceDiscovery(it) } } catch (_: Exception) {}
    try { regListener?.let { manager().unregisterService(it) } } catch (_: Exception) {}
    releaseMulticast()
  }

  private fun pumpResolve() {
    if (resolving) return
    // An empty queue ends the chain with resolving still false.
    val info = resolveQueue.poll() ?: return
    resolving = true
    // Captures the browse this resolve belongs to, compared by identity in both callbacks.
    val browse = discListener
    manager().resolveService(info, object : NsdManager.ResolveListener {
      override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        // A stale result leaves resolving untouched, because startBrowse or stopBrowse has already
        // reset it for the current browse.
        if (browse !== discListener) return
        resolving = false
        pumpResolve()
      }

      override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        if (browse !== discListener) return
        val payload = JSObject()
        payload.put("name", serviceInfo.serviceName)
        // A missing host is sent as an empty string.
        payload.put("host", serviceInfo.host?.hostAddress ?: "")
        payload.put("port", serviceInfo.port)
        val txtOut = JSObject()
        val attributes: Map<String, ByteArray?>? = serviceInfo.attributes
        if (attributes != null) {
          for ((k, v) in attributes) {
            // Attribute bytes are decoded as UTF-8; a null value becomes an empty string.
            txtOut.put(k, if (v != null) String(v, Charsets.UTF_8) else "")
          }
        }
        payload.put("txt", txtOut)
        notifyListeners("serviceFound", payload)
        // Clearing the flag and pumping again resolves the next queued find, and this repeats
        // until the queue is empty.
        resolving = false
        pumpResolve()
      }
    })
  }
}
