/*
 * Carries a profile id, a name and a Long order value.
 */
package ru.obvato.nativeapp.protocol

data class PublicProfileSummary(
    val id: String,
    val name: String,
    val order: Long,
)
