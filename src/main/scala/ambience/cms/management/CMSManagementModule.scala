package ambience.cms.management

import com.elixirtech.api.AuditAPI
import com.elixirtech.mongodb.{MongoDB, RichMongoCollection}

/** The CMS management services: pages and templates, audited under one component. */
class CMSManagementModule(val mongoDB: MongoDB) {
  val auditAppender  = new AuditAPI.AuditAppender(new RichMongoCollection(mongoDB.database.getCollection("Audit")))
  val AuditComponent = AuditAPI.Component("CMS")

  lazy val pagesManager     = new PagesManager(this)
  lazy val templatesManager = new TemplatesManager(this)
}
