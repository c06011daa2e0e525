/*
 * Runs ProfileAppearanceStore and BadgeStore over a HashMap-backed KeyValueStorage. A fresh store
 * is built on the same map to show that state is read back from storage under keys such as
 * mymax_profile_appearance_7_nickname_color and mymax_badges_v1. Values are also written straight
 * into the map to show how the stores fall back when stored data is invalid.
 */
package ru.obvato.nativeapp.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ru.obvato.nativeapp.KeyValueStorage
import ru.obvato.nativeapp.PickedFile

/** The rules of ProfileAppearanceStore and BadgeStore over a storage in memory. */
class ProfileStoresTest {
    /**
     * Strings and booleans share this one map; the getters cast with as?, so a key holding the
     * other type reads as missing or as the default.
     */
    private val values = HashMap<String, Any?>()
    private val storage = object : KeyValueStorage {
        override fun getString(key: String) = values[key] as? String
        override fun putString(key: String, value: String?) { values[key] = value }
        override fun getBoolean(key: String, default: Boolean) = values[key] as? Boolean ?: default
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    }

    @Test
    fun appearanceKeepsValidValuesPerUserAndFallsBackOnInvalidOnes() {
        val store = ProfileAppearanceStore(storage)
        // Lowercase hex is stored and returned in uppercase.
        assertEquals("#ABCDEF", store.setNicknameColor(7, "#abcdef", false).nicknameColorHex)
        assertEquals("#ABCDEF", values["mymax_profile_appearance_7_nickname_color"])
        // "#abc" is rejected and the earlier color is kept.
        assertEquals("#ABCDEF", store.setNicknameColor(7, "#abc", false).nicknameColorHex)
        // An invalid second color gives a fallback instead of failing.
        assertEquals("#67DCF5", store.setNicknameColor(7, "red", true).nicknameSecondHex)
        val cover = ProfileCoverStyle(BannerFade.NONE, BannerHeight.TALL, ProfileFrame.FIRE, playVideo = false)
        store.setCoverStyle(7, cover)
        store.setNicknameStyle(7, NicknameStyle.GRADIENT)
        assertEquals(ProfileAppearance(nicknameStyle = NicknameStyle.GRADIENT, nicknameColorHex = "#ABCDEF", cover = cover), ProfileAppearanceStore(storage).get(7))
        assertEquals(ProfileAppearance(), store.get(8))
        // User id 0 gets the default appearance even straight after a set.
        assertEquals(ProfileAppearance(), store.setNicknameStyle(0, NicknameStyle.RAINBOW))
        values["mymax_profile_appearance_7_nickname_color"] = "#12345G"
        values["mymax_profile_appearance_7_frame"] = "GOLD"
        values["mymax_profile_appearance_7_nickname_style"] = "sparkle"
        // Bad stored values ("#12345G", frame "GOLD", style "sparkle") each fall back to a default
        // instead of failing the whole read.
        store.get(7).let {
            assertEquals("#8B78FF", it.nicknameColorHex)
            assertEquals(ProfileFrame.ACCENT, it.cover.frame)
            assertEquals(NicknameStyle.THEME, it.nicknameStyle)
        }
    }

    @Test
    fun badgesAreAwardedOnceWhenTheyExistAndRevokedOrDeletedAway() {
        // A custom badge with id own is stored in advance so that award can find it.
        values["mymax_badges_v1"] = "own\u001fСвой\u001f\u001f"
        val store = BadgeStore(storage)
        // The repeated "verified" is awarded once, and "plus" and "nope" do not appear in the
        // result.
        listOf("verified", "verified", "plus", "nope", "tester", "own").forEach { store.award(5, it) }
        // User id 0 receives no awards.
        store.award(0, "tester")
        assertEquals(mapOf(5L to listOf("verified", "tester", "own")), BadgeStore(storage).state.value.awardsByUser)
        assertEquals(listOf("verified", "tester", "own"), store.state.value.forUser(5).map { it.id })
        store.deleteBadge("verified")
        store.deleteBadge("own")
        // Deleting "verified" keeps it awarded, while deleting the custom "own" removes it from
        // the user.
        assertEquals(listOf("verified", "tester"), BadgeStore(storage).state.value.forUser(5).map { it.id })
        store.revoke(5, "verified")
        store.revoke(5, "tester")
        // Once every badge is revoked, user 5's key is gone rather than left with an empty list.
        assertEquals(emptyMap<Long, List<String>>(), BadgeStore(storage).state.value.awardsByUser)
        // createBadge returns false for a non-image file and for a blank name.
        assertFalse(store.createBadge("Текст", PickedFile("a.txt", "text/plain", byteArrayOf(1))))
        assertFalse(store.createBadge("  ", PickedFile("a.png", "image/png", byteArrayOf(1))))
    }
}
