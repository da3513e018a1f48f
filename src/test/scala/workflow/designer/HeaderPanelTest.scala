/*
 * Checks the designer header's HTML, sign-out form and CSS in the in-memory page tree, and a JSON
 * round trip of the property sheet holder.
 */
package workflow.designer

import com.elixirtech.ui.WebApp
import io.circe.syntax._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.querki.jquery.$
import workflow.designer.panels.HeaderPanel
import workflow.designer.panels.propertysheet.{Holder, Node}
import workflow.model.Start

class HeaderPanelTest {
  @Test def headerShowsTheUserAndSignsOut(): Unit = {
    // Set first; the expected HTML takes the user name and picture from these parameters.
    Global.elx = Global.Elx(Global.Parameters("Ann", "ann.png"))
    val header = new HeaderPanel(new WebApp[Object, ClientState, ClientAction])
    assertEquals("""<div class="header"><div class="title-block"><div class="title">Workflow Designer</div><div class="subtitle">Workflow</div></div><div class="sso"><div class="layers"><div class="current-user">Ann</div><div class="sign-out">Sign out</div></div><img src="ann.png"></div></div>""", header.div.outerHtml)
    header.signOutButton.click()
    // $.submitted spans the whole page, so the new form is its last entry, which must also sit
    // under the sso element.
    assertEquals("""<form method="POST" action="logout"></form>""", $.submitted.last.outerHtml)
    assertSame($.submitted.last, header.sso.children.last)
    assertEquals(".sso .sign-out { padding: 0.25rem 0.5rem; font-size: 80%; }\n.sso .sign-out:hover { cursor: pointer; background-color: #d0dae4; }", HeaderPanel.CSS.last.toString)
  }

  @Test def propertySheetGoesThroughJsonAndBack(): Unit = {
    val holder = Holder(List(Node(1, Some(Start)), Node(2, None)))
    // None encodes as null, and Start as its name over an empty object.
    assertEquals("""{"nodes":[{"id":1,"stateType":{"Start":{}}},{"id":2,"stateType":null}]}""", holder.asJson.noSpaces)
    assertEquals(Right(holder), holder.asJson.as[Holder])
  }
}
