package ambience.cms.designer.runtime.item

// The item types whose images a page's resources include.

object Column {
  val itemType = "Column"
}

object Image {
  val itemType = "Image"
}

object TextImage {
  val itemType = "TextImage"
}

object TogglePanel {
  val itemType = "TogglePanel"
}
