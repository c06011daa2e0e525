/*
 * Draws a row of badge marks after a name: the bundled badge_* image named after the badge id or
 * symbol where there is one, otherwise LocalBadgeIcon with the badge's icon path and symbol. An
 * empty list draws nothing.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import ru.obvato.nativeapp.LocalBadgeIcon
import ru.obvato.nativeapp.protocol.MaxBadge
import ru.obvato.nativeapp.resources.Res
import ru.obvato.nativeapp.resources.allDrawableResources

@Composable
internal fun BadgeMarks(badges: List<MaxBadge>) {
    if (badges.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        badges.forEach { badge ->
            val bundled = Res.allDrawableResources["badge_${badge.id}"] ?: Res.allDrawableResources["badge_${badge.symbol}"]
            if (bundled != null) {
                Image(painterResource(bundled), contentDescription = uiText(badge.title), modifier = Modifier.size(16.dp))
            } else {
                LocalBadgeIcon(badge.iconPath, badge.symbol, Modifier.size(16.dp))
            }
        }
    }
}
