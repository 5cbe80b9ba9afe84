package ru.garnetix.listener

/**
 * Events of the time cards: a picked time (date "yyyy-MM-dd", time "HH:mm") for the card at a
 * position, and the card's add, header and delete buttons.
 */
interface TimeChooseListener {
    fun onTimeChoose(date: String, time: String, position: Int)
    fun onAddClicked(adapterPosition: Int)
    fun onHeaderClicked(position: Int)
    fun onDeleteClicked(position: Int)
}
