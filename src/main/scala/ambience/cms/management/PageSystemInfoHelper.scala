/*
 * Turns stored page and template JSON records into page systems, each page merged with its
 * template. getMergedPageInfoList keeps only the highest content version per name, loads every
 * page into a PageSystem and finds its template by name. It then writes the augmented items and
 * next index back into the page JSON and loads that again. A page that fails to load fails the
 * whole call, while a template that fails to load is treated as absent.
 */
package ambience.cms.management

import com.elixirtech.arch.LoggingHelper2
import ambience.cms._
import ambience.cms.designer.runtime.PageSystem
import io.circe.Json
import Lenses._

final case class PageSystemInfo(page: PageSystem, json: Json)

final case class MergedPageSystemInfo(pageSystem: PageSystem, templateOpt: Option[PageSystem],
                                      pageInfo: Page, pageJson: Json)

object PageSystemInfoHelper extends LoggingHelper2 {

  def getMergedPageInfoList(pages: List[Json],
                            templates: List[Json]): Either[String, List[MergedPageSystemInfo]] = {
    buildPageSystemList(getLatestItems(pages).values.toList).map { ps =>
      val pMap = getLatestItems(templates)
      ps.map { info =>
        // A page with no template field is looked up under the empty name, which is also where
        // getLatestItems files unnamed templates.
        val tName = Template.getOption(info.json).getOrElse("")
        // TODO: This method only handles one level of template
        val tOpt = getPageSystemInfo(tName, pMap)
        MergedPageSystemInfo(info.page, tOpt.map(_.page), toPage(info.json), info.json)
      }
    } match {
      case Left(msg)       => Left(msg)
      case Right(infoList) =>
        val mergedPages  = infoList.map(i => mergePageAndTemplate(i.pageJson, i.pageSystem, i.templateOpt))
        buildPageSystemList(mergedPages) match {
          case Left(msg)       =>
            log.warn("Problem merging template and page")
            Left(msg)
          case Right(systems)  =>
            val withMergedPages = infoList.flatMap { info =>
              // Results are paired by page id; if no merged system has a matching id, the page is
              // dropped, and with duplicate ids the first match wins.
              systems.find(_.page.id == info.pageSystem.id).map(mp => info.copy(pageSystem=mp.page))
            }
            Right(withMergedPages)
        }

    }

  }

  def getPageSystemInfo(name: String, templates: Map[String, Json]): Option[PageSystemInfo] =
    templates.get(name).flatMap { j =>
      loadPageSystem(_Id.getOption(j).getOrElse(""), j).toOption.map(PageSystemInfo(_, j))
    }

  def toPage(json: Json): Page =
    (for {
      id         <- _Id.getOption(json)
      name       <- Name.getOption(json)
      urlMapping <- UrlMapping.getOption(json)
      pageName   <- UrlPageName.getOption(json)
    } yield Page(id, name, 0, "", urlMapping, pageName, "")).getOrElse(Page())

  private def buildPageSystemList(list: List[Json]): Either[String, List[PageSystemInfo]] = {

    // Keeps input order by appending, and stops at the first page that fails to load.
    def build(list: List[Json], pageList: List[PageSystemInfo]): Either[String, List[PageSystemInfo]] =
      list match {
        case json :: rest =>
          loadPageSystem(_Id.getOption(json).getOrElse(""), json) match {
            case Left(msg) => Left(msg)
            case Right(ps) => build(rest, pageList ++ List(PageSystemInfo(ps, json)))
          }
        case Nil          => Right(pageList)
      }

    build(list, Nil)
  }

  private def mergePageAndTemplate(pageJson: Json, page: PageSystem, templateOpt: Option[PageSystem]): Json = {
    val mergedSystem = PageSystemAugmenter.augment(page, templateOpt)
    val updatedItems = mergedSystem.items.map(j => j.json).toVector
    // Only the items and next index are replaced; every other field of the page JSON is kept as
    // is.
    NextIndex.replace(mergedSystem.nextIndex)(Items.replace(updatedItems)(pageJson))
  }

  private def loadPageSystem(id: String, json: Json): Either[String, PageSystem] = {
    PageSystem.load(id, json) match {
      case Left(msg)   =>
        // The log includes the full JSON, but the returned message leaves it out.
        log.warn(s"Can't load page PageSystem id=$id $msg from $json")
        Left(s"Can't load page id=$id PageSystem $msg")
      case Right(pSys) => Right(pSys)
    }
  }

  def getLatestItems(items: List[Json]): Map[String, Json] =
    items.groupBy(j => Name.getOption(j).getOrElse(""))
      .flatMap {
        case (g, l) =>
          // A record with no content version counts as -1, so for versions {missing, 1, 3} under
          // one name, version 3 is kept.
          l.maxByOption(j => ContentVersion.getOption(j).getOrElse(-1)).map(j => g -> j)
      }

}
