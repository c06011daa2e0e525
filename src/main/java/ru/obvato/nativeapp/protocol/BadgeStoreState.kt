/*
 * Immutable snapshot of the badge catalogue and the badge ids awarded to each user.
 */
package ru.obvato.nativeapp.protocol

data class BadgeStoreState(
    val badges: List<MaxBadge>,
    val awardsByUser: Map<Long, List<String>>,
) {
    /**
     * A null user gives an empty list. The result follows catalogue order, not award order.
     */
    fun forUser(userId: Long?): List<MaxBadge> {
        if (userId == null) return emptyList()
        val ids = awardsByUser[userId].orEmpty().toSet()
        return badges.filter { it.id in ids }
    }
}
