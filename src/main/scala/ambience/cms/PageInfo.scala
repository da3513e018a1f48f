package ambience.cms

import io.circe.Json

final case class GroupId(value: String)

final case class TemplateName(value: String)

/** What a body must hold to be saved as a page. */
final case class PageInfo(_id: Option[String], name: String, group: Option[String], urlMapping: Option[String],
                          urlPageName: Option[String], template: Option[String], content: Option[Json])

object PageInfo {
  /** A renamed page is saved as a new version when more than its name changed. */
  def newVersionRequired(oldVersion: PageInfo, page: PageInfo): Boolean =
    oldVersion.copy(_id = page._id, name = page.name) != page
}

/** What a body must hold to be saved as a template. */
final case class TemplateInfo(_id: Option[String], name: String, content: Option[Json])

object TemplateInfo {
  /** A renamed template is saved as a new version when more than its name changed. */
  def newVersionRequired(oldVersion: TemplateInfo, template: TemplateInfo): Boolean =
    oldVersion.copy(_id = template._id, name = template.name) != template
}
