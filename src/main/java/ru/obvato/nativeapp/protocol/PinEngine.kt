/*
 * Separates PIN hashing from its callers through two operations.
 */
package ru.obvato.nativeapp.protocol

/**
 * Port for the PIN hasher: [create] turns a PIN into a verifier,
 * [matches] checks a PIN against a stored verifier.
 */
interface PinEngine {
    /**
     * A null result means no verifier was produced.
     */
    fun create(pin: String): String?
    fun matches(pin: String, verifier: String): Boolean
}
