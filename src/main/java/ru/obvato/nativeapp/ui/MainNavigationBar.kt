/*
 * The bottom bar of the tabs that NavigationLayout shows, in its order, drawn in the chosen
 * NavigationStyle: a pill behind the active tab, a line under it, or icons alone. The chats tab can
 * carry the number of chats with unread messages.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MainTab
import ru.obvato.nativeapp.protocol.MyMaxSettings
import ru.obvato.nativeapp.protocol.NavigationStyle

/**
 * Draws one equal-width cell for each tab in settings.interfaceAppearance.navigation.visible, in
 * that list's order, so an empty list gives an empty bar. A tap only reports the tab through
 * onSelect. The highlight moves only after the caller passes the new tab back as current.
 */
@Composable
internal fun MainNavigationBar(settings: MyMaxSettings, current: MainTab, unreadChats: Int, onSelect: (MainTab) -> Unit) {
    // The style is read once per composition and makes three choices below: the pill background,
    // an icon or a text label, and the underline.
    val style = settings.navigationStyle
    // Background and glassPanel come before navigationBarsPadding, so the bar's surface extends
    // under the system navigation area while the tabs sit above it with a further 6.dp of padding.
    Row(Modifier.fillMaxWidth().background(MyMaxColors.surface).glassPanel().navigationBarsPadding().padding(6.dp)) {
        settings.interfaceAppearance.navigation.visible.forEach { tab ->
            val active = tab == current
            // The same colour is used for the icon or label and for the LINE underline of the
            // active tab.
            val color = if (active) MyMaxColors.accentBright else MyMaxColors.textSecondary
            // All three conditions must hold: the CHATS tab, the badge setting on, and a positive
            // count. With unreadChats = 0, or a negative value, nothing is shown even when the
            // setting is on. The number is shown as it is, with no upper cap.
            val badge = tab == MainTab.CHATS && settings.interfaceAppearance.showNavigationBadge && unreadChats > 0
            // weight(1f) splits the row evenly, so four visible tabs each get a quarter of the
            // width inside the padding. Clip comes before background and clickable, so both the
            // pill tint and the touch ripple follow the rounded corners. The padding comes after
            // clickable, so it is part of the touch area.
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                    .background(if (active && style == NavigationStyle.PILL) MyMaxColors.accent.copy(alpha = 0.22f) else Color.Transparent)
                    .clickable { onSelect(tab) }.padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In ICONS style the label becomes the icon's content description. The other
                    // styles show the label on one line and cut it with an ellipsis.
                    if (style == NavigationStyle.ICONS) Icon(tab.icon, uiText(tab.label), tint = color) else Text(uiText(tab.label), color = color, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The count follows the icon or label in the same row and keeps the accent
                    // colour whether or not CHATS is active.
                    if (badge) Text("$unreadChats", Modifier.padding(start = 4.dp), color = MyMaxColors.accentBright, fontSize = 11.sp)
                }
                // In LINE style every tab draws the 24×2 dp bar, transparent when inactive, so
                // labels stay at the same height on all tabs.
                if (style == NavigationStyle.LINE) Box(Modifier.padding(top = 3.dp).width(24.dp).height(2.dp).background(if (active) color else Color.Transparent))
            }
        }
    }
}

/**
 * The when is used as an expression, so it must cover every MainTab value, and a new tab will not
 * compile without its own icon here. The icon is read only in ICONS style.
 */
private val MainTab.icon
    get() = when (this) {
        MainTab.CHATS -> Icons.Filled.ChatBubble
        MainTab.CONTACTS -> Icons.Filled.Person
        MainTab.SETTINGS -> Icons.Filled.Settings
        MainTab.PROFILE -> Icons.Filled.AccountCircle
    }
