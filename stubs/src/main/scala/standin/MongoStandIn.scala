// Stand-in for a MongoDB server: mongo-java-server in memory on the host and port the settings name,
// then the program itself.
package standin

import com.typesafe.config.{Config, ConfigFactory}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoStandIn {
  def start(config: Config): MongoServer = {
    val server = new MongoServer(new MemoryBackend())
    server.bind(config.getString("ambience.mongodb.host"), config.getInt("ambience.mongodb.port"))
    server
  }

  def main(args: Array[String]): Unit = {
    start(ConfigFactory.load())
    ambience.Main.main(args)
  }
}
