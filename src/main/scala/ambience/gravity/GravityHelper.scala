package ambience.gravity

import java.nio.charset.StandardCharsets.UTF_8

import com.elixirtech.gravity.Gravity.{BadRequestResponseT, Handler}
import io.circe.Json
import io.circe.parser.parse

object GravityHelper {

  /** Parses the request body as JSON for the handler; a body that isn't JSON is a bad request. */
  def withJsonBody(f: Json => Handler): Handler = req =>
    parse(new String(req.body, UTF_8)) match {
      case Right(json) => f(json)(req)
      case Left(error) => BadRequestResponseT(s"Invalid JSON: ${error.message}")
    }
}
