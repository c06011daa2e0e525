/*
 * Models each stage of a login flow as a sealed hierarchy, so an exhaustive `when` must handle
 * every stage, and each stage carries only the data it needs.
 */
package ru.obvato.nativeapp.protocol

sealed class AuthStep {
    data object PhoneInput : AuthStep()
    data class CaptchaChallenge(
        val phone: String,
        val captchaUrl: String,
        val isResend: Boolean,
    ) : AuthStep()
    data class CodeInput(
        val phone: String,
        val verifyToken: String,
        val codeLength: Int,
        val resendAvailableAtMs: Long,
    ) : AuthStep()
    data class QrLogin(
        val trackId: String,
        val qrLink: String,
        val expiresAtMs: Long,
        val isLoading: Boolean = false,
    ) : AuthStep()
    /**
     * The hint is nullable, so a password step may come with no hint.
     */
    data class PasswordInput(val trackId: String, val hint: String?) : AuthStep()
    data object Authenticated : AuthStep()
}
