package ru.garnetix.adapter.discount

import ru.garnetix.migration.entity.Deal

/** A list of deals that is filled page by page. */
interface DiscountsAdapter {
    fun setDiscounts(discounts: ArrayList<Deal>)
    fun addDiscounts(discountArrayList: ArrayList<Deal>)
}
