/*
 * Immutable tab arrangement, where every change returns a new copy.
 */
package ru.obvato.nativeapp.protocol

/**
 * The user's navigation: tab order, hidden tabs and the glass style.
 * [visible] filters out hidden optional tabs.
 */
data class NavigationLayout(
    val order: List<MainTab> = MainTab.entries.toList(),
    val hidden: Set<MainTab> = emptySet(),
    val glass: GlassStyle = GlassStyle.SOFT,
) {
    /** Tabs actually rendered, in order; non-optional tabs are always present. */
    val visible: List<MainTab>
        get() = order.filterNot { it.optional && it in hidden }

    /** Returns a copy with [tab] moved by [offset] positions, or this layout if the move is out of range. */
    fun move(tab: MainTab, offset: Int): NavigationLayout {
        val index = order.indexOf(tab)
        val target = index + offset
        // An absent tab gives index -1, and a target outside the list is rejected, so bad moves
        // return this same instance unchanged.
        if (index < 0 || target !in order.indices) return this
        val next = order.toMutableList().apply {
            // removeAt runs before add, so target applies to the shortened list: moving A by 2 in
            // A,B,C gives B,C,A.
            add(target, removeAt(index))
        }
        return copy(order = next)
    }
}
