package workflow.designer

import com.elixirtech.ui.WebApp
import workflow.designer.panels.HeaderPanel

/** The designer page's start: args are the signed-in user's name and avatar. */
object DesignerPage {
  def main(args: Array[String]): Unit = {
    Global.elx = Global.Elx(Global.Parameters(args(0), args(1)))
    println(HeaderPanel.CSS.mkString("\n"))
    println(new HeaderPanel(new WebApp[Object, ClientState, ClientAction]).div.outerHtml)
  }
}
