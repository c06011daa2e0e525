/*
 * Suspends until deferred completes, then returns its frame or rethrows the exception it completed
 * with.
 */
package ru.obvato.nativeapp.protocol

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitFrame(deferred: CompletableDeferred<MaxFrame>): MaxFrame {
    return deferred.await()
}
