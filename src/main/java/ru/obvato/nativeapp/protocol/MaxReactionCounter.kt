/*
 * Pairs a reaction string with the number of times it was counted.
 */
package ru.obvato.nativeapp.protocol

data class MaxReactionCounter(
    val reaction: String,
    val count: Int
)
