package ru.garnetix.migration.entity.retrofit.request

/** Cities by name within a country (ISO 3166 alpha-2). */
class SearchCityRequest(name: String?, iso2: String?) : HashMap<String, String>() {
    init {
        put("name", name ?: "")
        if (iso2 != null) put("country", iso2)
    }
}
