/*
 * Builds the settings index screen as a column of tappable rows: one highlighted row for
 * appearance, then two bordered cards that group the remaining categories. Every row is drawn by
 * SettingsLink, and each tap is passed back up through onSelect as the chosen SettingsCategory, so
 * this code holds no navigation state of its own. SettingsGroup draws the shared rounded card and
 * its dividers, which is why the rows inside it are drawn flat and borderless with inGroup set.
 * Colours come from MyMaxColors, and each row's text comes from its category's title and
 * description via uiText.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsDirectory(
    onSelect: (SettingsCategory) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Appearance stands alone with emphasized set, which gives it the gradient, taller padding
        // and 18sp title. Its badge and border use the accent colour rather than the category's
        // own tint.
        SettingsCategory.APPEARANCE.let { section ->
            SettingsLink(
                title = uiText(section.title),
                subtitle = uiText(section.description),
                onClick = { onSelect(section) },
                icon = section.icon,
                tint = MyMaxColors.accentBright,
                emphasized = true,
            )
        }
        // The order of each list is the order in which the rows appear inside the card.
        SettingsGroup(
            sections = listOf(
                SettingsCategory.ACCOUNT,
                SettingsCategory.CHATS,
                SettingsCategory.PRIVACY,
            ),
            onSelect = onSelect,
        )
        SettingsGroup(
            sections = listOf(
                SettingsCategory.STORAGE,
                SettingsCategory.ABOUT,
            ),
            onSelect = onSelect,
        )
    }
}

@Composable
private fun SettingsGroup(
    sections: List<SettingsCategory>,
    onSelect: (SettingsCategory) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MyMaxColors.surface,
        border = BorderStroke(1.dp, MyMaxColors.divider),
    ) {
        Column {
            // Dividers go only between rows, so none is drawn above the first row. A one-item list
            // gets no divider at all.
            sections.forEachIndexed { index, section ->
                if (index > 0) {
                    // The 66dp start inset equals 14dp of row padding, plus the 40dp badge, plus
                    // 12dp of spacing. This lines the divider up with the text column instead of
                    // the icon.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 66.dp, end = 14.dp),
                        color = MyMaxColors.divider,
                    )
                }
                SettingsLink(
                    title = uiText(section.title),
                    subtitle = uiText(section.description),
                    onClick = { onSelect(section) },
                    icon = section.icon,
                    tint = section.tint,
                    inGroup = true,
                )
            }
        }
    }
}

@Composable
fun SettingsLink(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    tint: Color = MyMaxColors.accentBright,
    emphasized: Boolean = false,
    inGroup: Boolean = false,
) {
    val background = if (emphasized) MyMaxColors.surfaceAlt else MyMaxColors.surface
    // The whole row is the click target. Inside a group the row has square corners and no border,
    // so the outer card supplies both.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        onClick = onClick,
        color = background,
        shape = RoundedCornerShape(if (inGroup) 0.dp else 22.dp),
        border = if (inGroup) null else BorderStroke(
            1.dp,
            if (emphasized) tint.copy(alpha = .30f) else MyMaxColors.divider,
        ),
    ) {
        // The gradient is applied before the padding, so it fills the entire row, padding
        // included. It starts from the surface colour blended 19% toward the tint, then fades
        // through surfaceAlt back to the plain surface across the row's width.
        Row(
            modifier = Modifier
                .then(
                    if (emphasized) Modifier.background(
                        Brush.horizontalGradient(
                            listOf(
                                lerp(MyMaxColors.surface, tint, .19f),
                                MyMaxColors.surfaceAlt,
                                MyMaxColors.surface,
                            ),
                        ),
                    ) else Modifier,
                )
                .padding(horizontal = 14.dp, vertical = if (emphasized) 16.dp else 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null icon no badge is drawn at all, and the text starts at the row's padding
            // edge.
            if (icon != null) {
                Surface(
                    shape = RoundedCornerShape(13.dp),
                    color = tint,
                ) {
                    // The 40dp badge size is part of the sum that the group divider's 66dp inset
                    // depends on.
                    Box(
                        modifier = Modifier.size(40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            // Contrasting glyph colour on the tinted badge
                            tint = if (tint.luminance() > .5f) Color.Black else Color.White,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
            }
            // weight(1f) gives the text column all the width that is left over, which keeps the
            // chevron pinned to the trailing edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = title,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = if (emphasized) 18.sp else 15.sp,
                    color = MyMaxColors.textPrimary,
                )
                Text(
                    text = subtitle,
                    color = MyMaxColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // The auto-mirrored arrow flips to point left in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MyMaxColors.textSecondary.copy(alpha = .65f),
            )
        }
    }
}
