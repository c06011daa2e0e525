/*
 * The PinEngine of the Android app: a PIN becomes "salt:hash", PBKDF2-HMAC-SHA256 over a random
 * 16-byte salt, both in Base64. A verifier that doesn't parse never matches.
 */
package ru.obvato.nativeapp

import android.util.Base64
import ru.obvato.nativeapp.protocol.PinEngine
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object AndroidPin : PinEngine {
    private const val ITERATIONS = 100_000

    private fun hash(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)).encoded

    override fun create(pin: String): String? = runCatching {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP)
    }.getOrNull()

    override fun matches(pin: String, verifier: String): Boolean = runCatching {
        val (salt, expected) = verifier.split(':').map { Base64.decode(it, Base64.NO_WRAP) }
        MessageDigest.isEqual(hash(pin, salt), expected)
    }.getOrDefault(false)
}
