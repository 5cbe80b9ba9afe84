package ru.garnetix.adapter

/**
 * An adapter that takes pages of items: addItems appends a page, setItems replaces the list.
 */
interface LoadingAdapter<T> {
    fun addItems(items: ArrayList<T>)
    fun setItems(items: ArrayList<T>)
}
