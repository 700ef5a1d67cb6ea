package com.prirelia.game

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * On-device WebSocket host for same-network multiplayer.
 * Other devices on the local network connect to it by local IP.
 */
@CapacitorPlugin(name = "AdLan")
class AdLanPlugin : Plugin() {

    private var server: WsServer? = null
    /**
     * Holds only the most recently opened connection, and send writes to that one alone.
     */
    @Volatile private var current: WebSocket? = null

    @PluginMethod
    fun startServer(call: PluginCall) {
        try {
            // The server is created once. Later calls return the same address and port without
            // restarting it.
            if (server == null) {
                // Port 0 = let the OS pick a free one, read it back after start.
                val s = WsServer(InetSocketAddress(0))
                s.isReuseAddr = true
                s.start()
                // Waits up to 4 seconds for onStart. On timeout the server is not stored, so the
                // next call builds a new one.
                if (!s.started.await(4, TimeUnit.SECONDS)) {
                    call.reject("WebSocket server failed to start")
                    return
                }
                server = s
            }
            val out = JSObject()
            out.put("ip", localIpAddress() ?: "0.0.0.0")
            out.put("port", server!!.boundPort)
            call.resolve(out)
        } catch (e: Exception) {
            call.reject("startServer failed: " + e.message, e)
        }
    }

    @PluginMethod
    fun send(call: PluginCall) {
        val data = call.getString("data") ?: ""
        try {
            // With no client connected, the data is dropped and the call still resolves.
            current?.send(data)
            call.resolve()
        } catch (e: Exception) {
            call.reject("send failed: " + e.message, e)
        }
    }

    @PluginMethod
    fun localIp(call: PluginCall) {
        val out = JSObject()
        out.put("ip", localIpAddress() ?: "")
        call.resolve(out)
    }

    @PluginMethod
    fun close(call: PluginCall) {
        // Errors while stopping are ignored so the state is always cleared and the call resolves.
        try { server?.stop(0) } catch (e: Exception) {}
        server = null
        current = null
        call.resolve()
    }

    override fun handleOnDestroy() {
        try { server?.stop(0) } catch (e: Exception) {}
        server = null
        current = null
    }

    // Prefers a site-local IPv4 address on a wlan/ap interface, else the first site-local one found.
    private fun localIpAddress(): String? {
        var fallback: String? = null
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (iface in ifaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (addr in iface.inetAddresses) {
                    if (addr is Inet4Address && addr.isSiteLocalAddress) {
                        val ip = addr.hostAddress ?: continue
                        val n = (iface.name ?: "").lowercase()
                        // A wlan or ap interface wins at once. Any other site-local address is
                        // kept only as the fallback.
                        if (n.startsWith("wlan") || n.startsWith("ap")) return ip
                        if (fallback == null) fallback = ip
                    }
                }
            }
        } catch (e: Exception) {}
        return fallback
    }

    /**
     * WebSocket server whose connection and message events are forwarded
     * to the web app as Capacitor events.
     */
    private inner class WsServer(addr: InetSocketAddress) : WebSocketServer(addr) {
        val started = CountDownLatch(1)
        /**
         * Written on the server thread and read from the plugin call after the latch is released.
         */
        @Volatile var boundPort = 0

        override fun onStart() {
            // Read after binding, so with port 0 this is the port the OS chose.
            boundPort = port
            started.countDown()
        }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake?) {
            current = conn
            notifyListeners("clientConnected", JSObject())
        }
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            // Only clears the slot and tells the page if the closing connection is the current
            // one, so an older client closing does not drop a newer client.
            if (conn == current) {
                current = null
                notifyListeners("clientDisconnected", JSObject())
            }
        }
        override fun onMessage(conn: WebSocket, message: String) {
            val ev = JSObject()
            ev.put("data", message)
            notifyListeners("message", ev)
        }
        override fun onError(conn: WebSocket?, ex: Exception?) {}
    }
}
