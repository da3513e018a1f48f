// Stand-in for the maker's Gravity HTTP server, on the JDK's com.sun.net.httpserver: each handler is
// served under its path prefix.
package com.elixirtech.gravity

import java.net.InetSocketAddress

import scala.jdk.CollectionConverters._

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import monix.execution.Scheduler

import Gravity._

class GravityServer(host: String, port: Int, mounts: List[(String, Handler)])(using scheduler: Scheduler) {
  private val server = HttpServer.create(new InetSocketAddress(host, port), 0)

  mounts.foreach { case (prefix, handler) =>
    server.createContext(prefix, (ex: HttpExchange) => serve(prefix, handler, ex))
  }
  server.start()

  def boundPort: Int = server.getAddress.getPort

  def stop(): Unit = server.stop(0)

  private def serve(prefix: String, handler: Handler, ex: HttpExchange): Unit = {
    val headers = ex.getRequestHeaders.asScala.collect { case (k, v) if !v.isEmpty => k.toLowerCase -> v.get(0) }.toMap
    val path    = ex.getRequestURI.getRawPath.stripPrefix(prefix)
    val request = Request(Method(ex.getRequestMethod), path, headers, ex.getRequestBody.readAllBytes())
    val response = handler(request).onErrorHandle(e => Response.text(500, String.valueOf(e.getMessage))).runSyncUnsafe()
    ex.getResponseHeaders.set("Content-Type", response.contentType)
    ex.sendResponseHeaders(response.status, if (response.body.isEmpty) -1 else response.body.length)
    ex.getResponseBody.write(response.body)
    ex.close()
  }
}
