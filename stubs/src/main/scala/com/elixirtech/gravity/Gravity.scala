// Stand-in for the maker's Gravity web framework: requests, responses and handlers as monix Tasks.
package com.elixirtech.gravity

import java.nio.charset.StandardCharsets.UTF_8

import monix.eval.Task

object Gravity {
  type Handler = Request => Task[Response]

  final case class Method(name: String)
  val GET: Method  = Method("GET")
  val POST: Method = Method("POST")

  /** path is what follows the prefix the handler is served under; header names are lower case. */
  final case class Request(method: Method, path: String, headers: Map[String, String], body: Array[Byte]) {
    def header(name: String): Option[String] = headers.get(name.toLowerCase)
  }

  final case class Response(status: Int, body: Array[Byte], contentType: String = "text/plain; charset=utf-8")

  object Response {
    def text(status: Int, msg: String): Response = Response(status, msg.getBytes(UTF_8))
  }

  /** An uploaded file: its name and contents. */
  final case class FileUploadItem(filename: String, data: com.elixirtech.arch.DataBytes)

  val OkResponse: Response = Response.text(200, "OK")

  def BadRequestResponseT(msg: String): Task[Response] = Task.now(Response.text(400, msg))
}

final case class GravityRoute(method: Gravity.Method, path: String, handler: Gravity.Handler)

object GravityRoute {
  def path(method: Gravity.Method, path: String, handler: Gravity.Handler): GravityRoute = GravityRoute(method, path, handler)
}

object GravitySystem {
  import Gravity._

  def fromRoutes(routes: List[GravityRoute]): Handler = req =>
    routes.find(r => r.method == req.method && r.path == req.path.stripPrefix("/")) match {
      case Some(route) => route.handler(req)
      case None        => Task.now(Response.text(404, s"No route for ${req.method.name} ${req.path}"))
    }
}
