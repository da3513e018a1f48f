// Stand-in for the sign-in service, which is not rebuilt: a request names its user's id in the
// X-User header.
package com.elixirtech.gravity

object SignIn {
  val Header = "X-User"

  def userId(request: Gravity.Request): Option[String] = request.header(Header)
}
