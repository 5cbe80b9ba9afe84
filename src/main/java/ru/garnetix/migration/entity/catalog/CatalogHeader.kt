package ru.garnetix.migration.entity.catalog

/** A section header of the catalog list. */
class CatalogHeader(var title: String? = null)
