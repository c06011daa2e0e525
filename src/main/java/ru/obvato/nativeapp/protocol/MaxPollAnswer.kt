/*
 * One poll option with its text, vote count and chosen flag.
 */
package ru.obvato.nativeapp.protocol

data class MaxPollAnswer(
    val answerId: Long?,
    val text: String,
    val votes: Int = 0,
    val isChosen: Boolean = false,
)
