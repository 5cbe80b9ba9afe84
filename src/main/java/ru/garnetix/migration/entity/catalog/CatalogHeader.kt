package ru.garnetix.migration.entity.catalog

/**
 * A title row in the catalog list; it spans the whole row.
 */
class CatalogHeader(val title: String)
