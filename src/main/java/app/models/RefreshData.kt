package app.models

import com.tech.analytics.models.InstagramResourceIdentifier

/** What a refresh loads again: these identifiers, each with its parameter (null for none). */
class RefreshData(val identifiers: List<InstagramResourceIdentifier>, val params: String? = null)
