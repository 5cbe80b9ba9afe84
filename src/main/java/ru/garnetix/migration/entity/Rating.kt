/*
 * Updates the average without storing each star: the total, value times count, is adjusted and
 * divided by the new count.
 */
package ru.garnetix.migration.entity

import java.util.Locale

/** An average of review stars ([value]) over [count] reviews. */
class Rating(
    var value: Float = 0f,
    var count: Int = 0
) {
    val formatRating: CharSequence
        get() = String.format(Locale.US, "%.1f", value)

    fun addRating(stars: Int?) {
        if (stars == null) return
        // For example, 4.0 over 2 reviews plus 5 stars gives (8 + 5) / 3 ≈ 4.33.
        value = (value * count + stars) / (count + 1)
        count++
    }

    fun removeRating(stars: Int?) {
        if (stars == null) return
        // Avoids dividing by zero when the last review is removed.
        if (count <= 1) {
            value = 0f
            count = 0
            return
        }
        value = (value * count - stars) / (count - 1)
        count--
    }
}
