// Stand-in for the maker's logging mix-in: a named slf4j logger and a Task-returning logInfo.
package com.elixirtech.arch

import monix.eval.Task
import org.slf4j.{Logger, LoggerFactory}

final class Log(logger: Logger) {
  def info(msg: String): Unit = logger.info(msg)
  def warn(msg: String): Unit = logger.warn(msg)
  def debug(msg: String): Unit = logger.debug(msg)
  def error(msg: String): Unit = logger.error(msg)
  def error(msg: String, ex: Throwable): Unit = logger.error(msg, ex)
  def error(ex: Throwable): Unit = logger.error(String.valueOf(ex.getMessage), ex)

  def infoElapsedTime[A](msg: String, body: => A): A = {
    val start = System.nanoTime
    try body finally logger.info(s"$msg took ${(System.nanoTime - start) / 1000000} ms")
  }
}

trait LoggingHelper2 {
  lazy val log: Log = new Log(LoggerFactory.getLogger(getClass.getName.stripSuffix("$")))

  def logInfo(msg: String): Task[Unit] = Task(log.info(msg))
}
