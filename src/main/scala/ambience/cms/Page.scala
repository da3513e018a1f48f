package ambience.cms

/** A page as the designer lists it: its version, group, URL and template. */
final case class Page(id: String = "", name: String = "", version: Int = 0, group: String = "",
                      urlMapping: String = "", urlPageName: String = "", template: String = "")

/** A group of pages served under one URL prefix. */
final case class Group(id: String, name: String, urlPrefix: String, pages: List[Page])

final case class Site(id: String, name: String, urlPrefix: String)
