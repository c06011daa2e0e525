/*
 * Plain exception carrying only a message, with no cause or code.
 */
package ru.obvato.nativeapp.protocol

class MaxApiException(message: String) : Exception(message)
