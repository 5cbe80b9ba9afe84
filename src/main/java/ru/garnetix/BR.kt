package ru.garnetix

/** Variable ids of the binding layouts (what the data binding compiler puts in BR). */
object BR {
    const val _all = 0
    const val viewModel = 1
}
