package ambience.developer.`export`

import io.circe.derivation.Configuration

/** The key naming of this package's configured codecs: field names as written. */
given Configuration = Configuration.default
