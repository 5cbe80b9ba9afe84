package ru.garnetix.migration.entity

/** A certificate template of a company. */
class CertificateTemplate(
    var id: Int? = null,
    var name: String? = null,
    var background: String? = null,
    var price: String? = null
)
