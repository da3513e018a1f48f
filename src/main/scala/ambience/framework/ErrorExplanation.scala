package ambience.framework

import com.elixirtech.arch.LogMessage

/** An error message that says what failed and why. */
object ErrorExplanation {
  def apply(msg: String, ex: Throwable): LogMessage = LogMessage.Error(s"$msg: ${Option(ex.getMessage).getOrElse(ex.toString)}")
}
