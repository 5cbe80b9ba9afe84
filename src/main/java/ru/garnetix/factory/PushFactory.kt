/*
 * Checks a push type string against two fixed sets; null or any other string is neither bonus nor
 * chat.
 */
package ru.garnetix.factory

/**
 * What a push's "type" is about.
 */
object PushFactory {

    private val BONUS_TYPES = setOf("bonus", "bonus_add", "bonus_remove")
    private val CHAT_TYPES = setOf("chat", "message", "new_message")

    @JvmStatic
    fun isBonus(type: String?): Boolean = type in BONUS_TYPES

    @JvmStatic
    fun isChat(type: String?): Boolean = type in CHAT_TYPES
}
