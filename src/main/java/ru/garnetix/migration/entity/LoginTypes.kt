package ru.garnetix.migration.entity

/** The sign-in types offered in a country, e.g. "phone", "google", "yandex_id". */
class LoginTypes(
    var types: ArrayList<String> = ArrayList()
) {
    fun hasYandex(): Boolean = types.contains("yandex_id")
}
