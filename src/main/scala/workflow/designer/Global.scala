package workflow.designer

/** The page's globals: elx holds the parameters the page is given for the signed-in user. */
object Global {
  case class Parameters(username: String, avatar: String)
  case class Elx(parameters: Parameters)

  var elx: Elx = Elx(Parameters("", ""))
}
