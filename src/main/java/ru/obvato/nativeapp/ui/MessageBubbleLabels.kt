/*
 * Small labels of MessageBubbleContent: the duration badge on a video preview, the title of a post
 * button, the comments button text and one reaction chip.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MaxAttachment
import ru.obvato.nativeapp.protocol.MaxPostButton
import ru.obvato.nativeapp.protocol.MaxReactionCounter

/**
 * Sits on a dark translucent badge over the thumbnail, so the text is white.
 */
@Composable
internal fun VideoDurationLabel(video: MaxAttachment.VideoAttach) {
    Text(
        text = formatGalleryDuration(video.durationMs),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
internal fun PostButtonLabel(button: MaxPostButton) {
    Text(
        text = button.title,
        color = MyMaxColors.accentBright,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * A count of 0 shows the plain label; any other count follows it in brackets, e.g. "Комментарии (5)".
 */
@Composable
internal fun CommentsCountLabel(count: Int) {
    Text(
        text = uiText(if (count > 0) "Комментарии ($count)" else "Комментарии"),
        color = MyMaxColors.accentBright,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The reaction followed by its count; the count takes the accent colour when the reaction is mine.
 */
@Composable
internal fun ReactionChip(counter: MaxReactionCounter, isMine: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = counter.reaction, fontSize = 14.sp)
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = counter.count.toString(),
            color = if (isMine) MyMaxColors.accentBright else MyMaxColors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
