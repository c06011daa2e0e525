/*
 * Reports a profile sync failure as a server status or a locally chosen one.
 */
package ru.obvato.nativeapp.protocol

class ProfileSyncException(val status: Int) : Exception()
