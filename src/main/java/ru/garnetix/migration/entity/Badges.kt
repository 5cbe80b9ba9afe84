package ru.garnetix.migration.entity

/** Unread counters: chat messages and journal (entries) events. */
class Badges(
    var chat: Int = 0,
    var journal: Int = 0
)
