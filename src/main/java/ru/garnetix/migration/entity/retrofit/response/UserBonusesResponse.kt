/*
 * Holds the user's bonus cards, one per company: each card's name and images, its background,
 * currency, and the balance with cashback. Every field except id may be null.
 */
package ru.garnetix.migration.entity.retrofit.response

/** The bonus cards per company. */
class UserBonusesResponse : BaseResponse<UserBonusesResponse.Data>() {
    class Data(var bonuses: List<Bonuses>? = null)

    class Bonuses(
        var id: String = "0",
        var name: String? = null,
        var image: String? = null,
        var background: Background? = null,
        var currency: Currency? = null,
        var bonus: Bonus? = null
    )

    /** [color] is hex without the leading '#'. */
    class Background(var image: String? = null, var color: String? = null)

    class Currency(var iso: String? = null)

    /**
     * Both amounts are nullable and have no numeric default, so readers must handle null.
     */
    class Bonus(var balance: Double? = null, var cashback: Double? = null)
}
