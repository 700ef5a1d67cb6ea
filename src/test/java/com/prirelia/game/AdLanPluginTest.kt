/*
 * Checks the AdLan plugin's WebSocket server using real java-websocket clients on the loopback
 * address. startServer gives the port, and listen ids collect the clientConnected, message and
 * clientDisconnected events. Client queues what the server sends, so a test can wait for it with a
 * timeout. The server must go down when the plugin is closed or the activity is destroyed.
 */
package com.prirelia.game

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdLanPluginTest {
  private val page = WebPage()

  private class Client(port: Int) : WebSocketClient(URI("ws://127.0.0.1:$port")) {
    val got = LinkedBlockingQueue<String>()
    override fun onOpen(handshake: ServerHandshake?) {}
    override fun onMessage(message: String) { got += message }
    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
    override fun onError(ex: Exception?) {}
  }

  private fun startServer() = page.call("AdLan", "startServer").getJSONObject("data").getInt("port")

  private fun connect(port: Int) = Client(port).also { assertTrue(it.connectBlocking(5, SECONDS)) }

  /**
   * data is pasted into the JSON unescaped, so it must hold no quotes or backslashes.
   */
  private fun send(data: String) = page.call("AdLan", "send", """{"data":"$data"}""")

  @Test fun hostsOneServerAndTellsThePageOfItsClients() {
    val port = startServer()
    // A second startServer gives the running server's port rather than opening another server.
    assertEquals(port, startServer())
    val (connected, message, disconnected) = listOf("clientConnected", "message", "clientDisconnected").map { page.listen("AdLan", it) }
    val client = connect(port)
    assertTrue(page.reply(connected).getBoolean("save"))
    client.send("move e2e4")
    assertEquals("move e2e4", page.reply(message).getJSONObject("data").getString("data"))
    client.closeBlocking()
    assertTrue(page.reply(disconnected).getBoolean("success"))
  }

  @Test fun sendReachesTheNewestClientOnlyAndResolvesWithNone() {
    val port = startServer()
    assertTrue(send("nobody").getBoolean("success"))
    val connected = page.listen("AdLan", "clientConnected")
    // Each reply(connected) waits for that client's event, so the plugin has seen both clients
    // before send.
    val older = connect(port).also { page.reply(connected) }
    val newer = connect(port).also { page.reply(connected) }
    assertTrue(send("your turn").getBoolean("success"))
    assertEquals("your turn", newer.got.poll(5, SECONDS))
    // Absence is only checked for 300 ms.
    assertNull(older.got.poll(300, MILLISECONDS))
  }

  @Test fun localIpIsASiteLocalAddressOfThisMachineOrEmpty() {
    val ip = page.call("AdLan", "localIp").getJSONObject("data").getString("ip")
    val mine = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
      .flatMap { it.inetAddresses.toList() }.filter { it is Inet4Address && it.isSiteLocalAddress }.map { it.hostAddress }
    // mine is every site-local IPv4 address on an interface that is up and not loopback. The ip
    // also serves as the assertion message.
    assertTrue(ip, if (mine.isEmpty()) ip == "" else ip in mine)
  }

  @Test fun closeAndDestroyStopTheServer() {
    val port = startServer()
    page.call("AdLan", "close")
    assertFalse(Client(port).connectBlocking(2, SECONDS))
    // After close the plugin can start a server again, and destroying the activity then closes
    // that one too.
    val again = startServer()
    connect(again).closeBlocking()
    page.app.pause().stop().destroy()
    assertFalse(Client(again).connectBlocking(2, SECONDS))
  }
}
