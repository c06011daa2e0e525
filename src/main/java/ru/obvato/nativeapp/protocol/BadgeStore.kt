/*
 * Keeps the badge catalogue and each user's awarded badge ids in a StateFlow and persists them to
 * key-value storage. The constructor loads both keys once. Every change replaces the whole state
 * value and then rewrites the affected key. The built-in badges are never stored. Loading always
 * puts them first, ahead of the custom badges that were saved as rows of separator-joined fields.
 */
package ru.obvato.nativeapp.protocol

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.obvato.nativeapp.KeyValueStorage
import ru.obvato.nativeapp.PickedFile
import ru.obvato.nativeapp.randomUuid
import ru.obvato.nativeapp.saveBadgeIcon
import ru.obvato.nativeapp.clearBadgeIcon

class BadgeStore(private val storage: KeyValueStorage) {
    private val _state = MutableStateFlow(loadState())
    val state: StateFlow<BadgeStoreState> = _state.asStateFlow()

    fun createBadge(title: String, icon: PickedFile): Boolean {
        // The title has its separators blanked, is cut to 32 characters, then trimmed. A
        // 40-character title keeps its first 32.
        val cleanTitle = title.clean().take(32).trim()
        // The icon must have an image MIME type and between 1 and 2,000,000 bytes.
        if (cleanTitle.isBlank() || !icon.mimeType.startsWith("image/") || icon.bytes.size !in 1..2_000_000) return false
        // The icon is saved before any state changes. A null result leaves the store untouched.
        val iconPath = saveBadgeIcon(icon) ?: return false
        val badge = MaxBadge(randomUuid(), cleanTitle, "rosette", iconPath)
        _state.value = _state.value.copy(badges = _state.value.badges + badge)
        saveBadges()
        return true
    }

    fun deleteBadge(badgeId: String) {
        // An unknown id, or a built-in badge, makes this a no-op.
        val badge = _state.value.badges.firstOrNull { it.id == badgeId } ?: return
        if (badge.isBuiltIn) return
        clearBadgeIcon(badge.iconPath)
        // The badge id is also stripped from every user's awards, and users left with no awards
        // are dropped, so both keys are rewritten.
        _state.value = _state.value.copy(
            badges = _state.value.badges.filterNot { it.id == badgeId },
            awardsByUser = _state.value.awardsByUser.mapValues { (_, values) -> values.filterNot { it == badgeId } }.filterValues { it.isNotEmpty() },
        )
        saveBadges(); saveAwards()
    }

    fun award(userId: Long, badgeId: String) {
        // Non-positive user ids are rejected, as are badges that are unknown or coming soon, such
        // as "plus".
        if (userId <= 0L || _state.value.badges.none { it.id == badgeId && !it.isComingSoon }) return
        val current = _state.value.awardsByUser[userId].orEmpty()
        // Awarding the same badge twice does nothing.
        if (badgeId in current) return
        _state.value = _state.value.copy(awardsByUser = _state.value.awardsByUser + (userId to (current + badgeId)))
        saveAwards()
    }

    fun revoke(userId: Long, badgeId: String) {
        // A user with no awards is a no-op. When the last id is removed, the user entry is
        // dropped.
        val current = _state.value.awardsByUser[userId] ?: return
        val next = current.filterNot { it == badgeId }
        _state.value = _state.value.copy(awardsByUser = if (next.isEmpty()) _state.value.awardsByUser - userId else _state.value.awardsByUser + (userId to next))
        saveAwards()
    }

    private fun loadState(): BadgeStoreState {
        // Rows must have exactly 4 fields with a non-blank id and title. An empty stored value
        // splits into one empty row, which is dropped. A blank symbol becomes "✦" and a blank icon
        // path becomes null.
        val custom = storage.getString(KEY_BADGES).orEmpty().split(ROW_SEP).mapNotNull { row ->
            val parts = row.split(FIELD_SEP)
            if (parts.size != 4 || parts[0].isBlank() || parts[1].isBlank()) null else MaxBadge(parts[0], parts[1], parts[2].ifBlank { "✦" }, parts[3].ifBlank { null })
        }
        // Rows without a numeric user id are skipped. Ids are split on commas with blanks removed,
        // and users with no ids are dropped.
        val awards = storage.getString(KEY_AWARDS).orEmpty().split(ROW_SEP).mapNotNull { row ->
            val parts = row.split(FIELD_SEP)
            val userId = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            userId to parts.getOrNull(1).orEmpty().split(",").filter { it.isNotBlank() }
        }.filter { it.second.isNotEmpty() }.toMap()
        return BadgeStoreState(cloudBadges + custom, awards)
    }

    /**
     * Only custom badges are written. A null icon path is written as empty, which loads back as
     * null.
     */
    private fun saveBadges() = storage.putString(KEY_BADGES, _state.value.badges.filterNot { it.isBuiltIn }.joinToString(ROW_SEP) { listOf(it.id, it.title, it.symbol, it.iconPath.orEmpty()).joinToString(FIELD_SEP) { part -> part.clean() } })

    /**
     * Each user becomes one row, with the id, a field separator, then the distinct badge ids
     * joined by commas.
     */
    private fun saveAwards() = storage.putString(KEY_AWARDS, _state.value.awardsByUser.entries.joinToString(ROW_SEP) { (userId, ids) -> "$userId$FIELD_SEP${ids.distinct().joinToString(",")}" })

    // Separator characters would break the stored row/field layout, so they are blanked out.
    private fun String.clean(): String = replace(ROW_SEP, " ").replace(FIELD_SEP, " ")

    companion object {
        private const val KEY_BADGES = "mymax_badges_v1"
        private const val KEY_AWARDS = "mymax_badge_awards_v1"
        private const val ROW_SEP = "\u001e"
        private const val FIELD_SEP = "\u001f"

        // Built-in badges are prepended on every load and filtered out on every save, so they
        // cannot be deleted.
        val cloudBadges = listOf(
            MaxBadge("founder", "Создатель", "crown", isBuiltIn = true),
            MaxBadge("verified", "Проверенный", "check", isBuiltIn = true),
            MaxBadge("ice", "Снежинка", "snowflake", isBuiltIn = true),
            MaxBadge("tester", "Тестер", "flask", isBuiltIn = true),
            MaxBadge("supporter", "Друг проекта", "diamond", isBuiltIn = true),
            MaxBadge("builder", "Собиратель", "spark", isBuiltIn = true),
            MaxBadge("plus", "MAX Plus", "plus", isBuiltIn = true, isComingSoon = true),
        )
    }
}
