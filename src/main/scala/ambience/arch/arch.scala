package ambience.arch

import com.elixirtech.arch.LogMessage
import monix.eval.Task

/** A task answering success or the error. */
type TELMU = Task[Either[LogMessage, Unit]]

val RUnit: Either[LogMessage, Unit] = Right(())
