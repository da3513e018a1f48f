package ambience

import monix.execution.Scheduler

/** The scheduler system work runs on. */
object SystemScheduler {
  lazy val global: Scheduler = Scheduler.global
}
