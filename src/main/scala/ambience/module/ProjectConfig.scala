package ambience.module

import com.typesafe.config.Config

/** The program's settings: config is the whole of them, pc the "ambience" block the modules read. */
class ProjectConfig(val config: Config) {
  val pc: Config = config.getConfig("ambience")
}
