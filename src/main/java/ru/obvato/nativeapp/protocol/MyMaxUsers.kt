/*
 * Pairs a list of identities with a nullable Long named next.
 */
package ru.obvato.nativeapp.protocol

data class MyMaxUsers(
    val users: List<MyMaxIdentity>,
    val next: Long?
)
