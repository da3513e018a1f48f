/*
 * Builds the fixed page header: a left-floating title block with translated title and subtitle,
 * and a right-floating sign-in area holding the current username, a sign-out control and the
 * avatar image. The content is set once, when the panel is constructed. The companion CSS list
 * styles these elements by their class names.
 */
package workflow.designer.panels

import com.elixirtech.css.CSS
import com.elixirtech.jquery._
import com.elixirtech.ui.{FixedPanel, WebApp, WebComponent}
import org.querki.jquery._
import workflow.designer.{ClientAction, ClientState, Frame}
import workflow.designer.Global.elx

object HeaderPanel {

  import scala.language.postfixOps
  import com.elixirtech.css.CSS._
  import Frame.Constants._

  /**
   * The sign-out rule nests a hover rule through the & operator, so only that control shows a
   * pointer cursor and highlight colour; the flex layout on .sso centres the text and avatar
   * vertically.
   */
  val CSS = List(
  Rule(".header") +
      height(4 rem) +
      backgroundColor(HeaderColor) +
      padding(0.3 rem),

    Rule(".header .title-block") +
      float.left +
      padding(0.5 rem, 1 rem),

    Rule(".header .title") +
      color(grey3) +
      fontSize(%%(150)),

    Rule(".header .subtitle") +
      color(grey6) +
      fontSize(%%(80)),

    Rule(".sso") +
      float.right +
      padding(0.1 rem, 0.5 rem) +
      color(grey6) +
      display.flex +
      Attr("align-items", "center"),

    Rule(".sso .layers") +
      padding(0 rem, 0.3 rem) +
      textAlign.center,

    Rule(".sso .current-user") +
      padding(0.1 rem, 0.5 rem),

    Rule(".sso .sign-out") +
      padding(0.25 rem, 0.5 rem) +
      fontSize(%%(80)) & (
      Rule(":hover") +
      cursor.pointer +
      backgroundColor(MenuHoverColor)
      )
  )
}

class HeaderPanel(override val webApp: WebApp[Object, ClientState, ClientAction])
    extends FixedPanel("header") with WebComponent[Object, ClientState, ClientAction] {
  import I18N._

  val titleBlock = Div("title-block").appendTo(div)

  Div("title").text(lookup("Workflow.ElixirWorkflow")).appendTo(titleBlock)
  Div("subtitle").text(lookup("Workflow.Workflow")).appendTo(titleBlock)

  val sso = Div("sso").appendTo(div)

  val layers = Div("layers").appendTo(sso)
  // The username and avatar come from elx.parameters and are read only at construction.
  Div("current-user").text(elx.parameters.username).appendTo(layers)
  val signOutButton = Div("sign-out").text(lookup("UI.SignOut")).appendTo(layers)

  Img(elx.parameters.avatar).appendTo(sso)

  // Signing out posts a transient form to the logout endpoint
  signOutButton.click { (e: JQueryEventObject) =>
    // The relative action "logout" resolves against the current page URL, and the form is attached
    // to the page before it is submitted.
    val form = $("<form method='POST' action='logout'></form>").appendTo(sso)
    form.submit()
  }

  /**
   * Client state changes are ignored, so the header never redraws.
   */
  override def setState(cs: ClientState): Unit = {}
}
