/*
 * Draws the inside of one chat message bubble with Jetpack Compose, stacking in one Column a
 * sender header, forward and deleted marks, a reply preview, every attachment, the text, older
 * edits, post buttons, a comments button, reactions and a status and time footer. Blocks are
 * emitted top to bottom, so their order in invoke() is their order on screen. Nothing here changes
 * the message; each tap goes to a callback such as onPhotoClick, onToggleAudio or onVotePoll. The
 * only state written is the caller-owned showReadBy flag. Padding and text size follow
 * chatDensity, messageFontScale and look.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.obvato.nativeapp.PlatformSticker
import ru.obvato.nativeapp.archivedMediaExists
import ru.obvato.nativeapp.formatTimeHHmm
import ru.obvato.nativeapp.protocol.ChatDensity
import ru.obvato.nativeapp.protocol.DeletedMessageAppearance
import ru.obvato.nativeapp.protocol.MaxAttachment
import ru.obvato.nativeapp.protocol.MaxBadge
import ru.obvato.nativeapp.protocol.MaxMessage
import ru.obvato.nativeapp.protocol.MaxPostButton
import ru.obvato.nativeapp.protocol.MessageLook
import ru.obvato.nativeapp.protocol.normalizeReaction

/**
 * Takes the message, its display flags and all callbacks as read-only constructor values, so each
 * recomposition builds the bubble from scratch. showReadBy is the one mutable input; the caller
 * owns it, and this class only ever sets it to true.
 */
internal class MessageBubbleContent(
    private val chatDensity: ChatDensity,
    private val senderName: String?,
    private val message: MaxMessage,
    private val deletedStyle: DeletedMessageAppearance?,
    private val onPhotoClick: (String) -> Unit,
    private val animateStickers: Boolean,
    private val onFileClick: (Long) -> Unit,
    private val playingAudioUrl: String?,
    private val onToggleAudio: (String) -> Unit,
    private val onVideoClick: (MaxAttachment.VideoAttach) -> Unit,
    private val onVotePoll: (MaxAttachment.PollAttach, List<Long>) -> Unit,
    private val look: MessageLook,
    private val messageFontScale: Float,
    private val hasPreservedContent: Boolean,
    private val showEditHistory: Boolean,
    private val isSelected: Boolean,
    private val commentsCount: Int?,
    private val onOpenComments: () -> Unit,
    private val senderBadges: List<MaxBadge>,
    private val replySenderName: String?,
    private val onOpenPostButton: (MaxPostButton) -> Unit,
    private val onShowReactionUsers: (String, Int) -> Unit,
    private val hasReadBy: Boolean,
    private val isRead: Boolean,
    private val showReadBy: MutableState<Boolean>,
    private val showTimestamp: Boolean
) {
    @Composable
    operator fun invoke() {
        // COMPACT density gives 10 dp horizontal by 6 dp vertical padding; every other density
        // gives 12 by 8 dp.
        Column(modifier = Modifier.padding(horizontal = if (chatDensity == ChatDensity.COMPACT) 10.dp else 12.dp, vertical = if (chatDensity == ChatDensity.COMPACT) 6.dp else 8.dp)) {
                // The header is skipped for a null, empty or whitespace-only name. The name takes
                // weight(1f), so a long name is cut with an ellipsis and the badges after it stay
                // visible.
                if (!senderName.isNullOrBlank()) {
                    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(text = senderName, modifier = Modifier.weight(1f), color = MyMaxColors.accentBright, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        BadgeMarks(senderBadges)
                    }
                }
                // Only the presence of forwardedFromSenderId matters here; its value is never
                // read.
                if (message.forwardedFromSenderId != null) {
                    Text(
                        text = uiText("\u041f\u0435\u0440\u0435\u0441\u043b\u0430\u043d\u043e"),
                        modifier = Modifier.padding(bottom = 3.dp),
                        color = MyMaxColors.accentBright,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // A null deletedStyle shows no mark at all; a non-null one shows the mark, and
                // showLabel decides whether its label appears.
                if (deletedStyle != null) {
                    DeletedMessageMark(deletedStyle.showLabel)
                }
                // Copied to a local so that, after the null check, it is smart-cast to non-null
                // for the whole preview block.
                val reply = message.replyPreview
                if (reply != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.18f)).padding(horizontal = 8.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A 2.5 dp by 26 dp accent bar on the left edge marks the row as a quote.
                        Box(modifier = Modifier.width(2.5.dp).height(26.dp).background(MyMaxColors.accentBright, RoundedCornerShape(2.dp)))
                        Spacer(modifier = Modifier.width(8.dp))
                        Column {
                            // A forwarded preview always shows the forward label, even when
                            // replySenderName is known. Otherwise the reply sender's name is
                            // shown, with a generic label when it is null.
                            Text(
                                text = if (reply.isForward) uiText("\u041f\u0435\u0440\u0435\u0441\u043b\u0430\u043d\u043e") else replySenderName ?: uiText("\u041e\u0442\u0432\u0435\u0442"),
                                color = MyMaxColors.accentBright,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                            Text(text = reply.text, color = MyMaxColors.textSecondary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
                // Each attachment is drawn in list order, with one branch per attachment type.
                // attachSummary is used only when the list is empty, so a message never shows
                // both.
                if (message.attachments.isNotEmpty()) {
                    message.attachments.forEach { attach ->
                        when (attach) {
                            is MaxAttachment.Photo -> {
                                // The local copy is used only when archivedMediaExists confirms
                                // it; otherwise the remote url is used. The same chosen url goes
                                // to onPhotoClick, so the viewer opens what the bubble showed.
                                // Height is held between 120 and 260 dp, and Crop fills the box.
                                val photoUrl = attach.localUrl?.takeIf { archivedMediaExists(it) } ?: attach.url
                                AsyncImage(model = photoUrl, contentDescription = uiText("\u0424\u043e\u0442\u043e"), modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 260.dp).padding(bottom = 6.dp).clip(RoundedCornerShape(10.dp)).background(MyMaxColors.surfaceAlt).clickable { onPhotoClick(photoUrl) }, contentScale = ContentScale.Crop)
                            }

                            is MaxAttachment.Sticker -> PlatformSticker(attach.url, attach.animationUrl, animateStickers, Modifier.size(150.dp).padding(5.dp))
                            is MaxAttachment.FileAttach -> {
                                // The click is disabled when fileId is 0, so onFileClick never
                                // gets 0 from this row.
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.18f)).clickable(enabled = attach.fileId != 0L) { onFileClick(attach.fileId) }.padding(horizontal = 10.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    Icon(imageVector = Icons.Filled.Description, contentDescription = uiText("\u0424\u0430\u0439\u043b"), modifier = Modifier.size(24.dp), tint = MyMaxColors.accentBright)
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Column {
                                        Text(text = attach.name, color = MyMaxColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                        // The size line is left out when sizeBytes is zero or
                                        // negative.
                                        if (attach.sizeBytes > 0L) Text(text = formatGalleryFileSize(attach.sizeBytes), color = MyMaxColors.textSecondary, fontSize = 11.sp)
                                    }
                                }
                            }

                            is MaxAttachment.AudioAttach -> {
                                val audioUrl = attach.url
                                // An attachment counts as playing only when its url is non-blank
                                // and equals playingAudioUrl. Two attachments with the same url
                                // both show as playing.
                                val isPlaying = !audioUrl.isNullOrBlank() && playingAudioUrl == audioUrl
                                // Clicking is disabled for a null or blank url. The check is
                                // repeated inside the lambda because that check is what
                                // smart-casts audioUrl to String for onToggleAudio.
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.22f)).clickable(enabled = !audioUrl.isNullOrBlank()) { if (!audioUrl.isNullOrBlank()) onToggleAudio(audioUrl) }.padding(horizontal = 10.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    Box(modifier = Modifier.size(34.dp).clip(CircleShape).background(MyMaxColors.accent), contentAlignment = Alignment.Center) {
                                        Icon(imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (isPlaying) "\u041f\u0430\u0443\u0437\u0430" else "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0441\u0442\u0438", modifier = Modifier.size(20.dp), tint = Color.White)
                                    }
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Column {
                                        // Both the label and the play/pause icon switch together
                                        // on isPlaying; the second line shows formatGalleryDuration of
                                        // durationMs.
                                        Text(text = uiText(if (isPlaying) "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435..." else "\u0413\u043e\u043b\u043e\u0441\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"), color = MyMaxColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                                        Text(text = formatGalleryDuration(attach.durationMs), color = MyMaxColors.textSecondary, fontSize = 11.sp)
                                    }
                                }
                            }

                            is MaxAttachment.VideoAttach -> {
                                // A tap anywhere on the preview passes the whole attachment to
                                // onVideoClick, not just a url. Height is held between 140 and 240
                                // dp.
                                Box(
                                        modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp, max = 240.dp).padding(bottom = 6.dp).clip(RoundedCornerShape(10.dp)).background(MyMaxColors.surfaceAlt).clickable { onVideoClick(attach) },
                                        contentAlignment = Alignment.Center
                                ) {
                                    // Same fallback as photos: the archived local thumbnail if it
                                    // exists, else thumbnailUrl. If the result is null or blank,
                                    // no image is drawn and only the surfaceAlt background and
                                    // play button remain.
                                    val thumbnail = attach.localThumbnailUrl?.takeIf { archivedMediaExists(it) } ?: attach.thumbnailUrl
                                    if (!thumbnail.isNullOrBlank()) AsyncImage(model = thumbnail, contentDescription = uiText("\u0412\u0438\u0434\u0435\u043e"), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                    // Box stacks its children in order, so this play circle is
                                    // drawn over the thumbnail.
                                    Box(modifier = Modifier.size(52.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
                                        Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = uiText("\u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0432\u0438\u0434\u0435\u043e"), modifier = Modifier.size(32.dp), tint = Color.White)
                                    }
                                    // The duration badge appears only for a positive durationMs
                                    // and sits in the bottom-right corner, over the thumbnail.
                                    if (attach.durationMs > 0L) Surface(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp), shape = RoundedCornerShape(8.dp), color = Color.Black.copy(alpha = 0.65f)) { VideoDurationLabel(attach) }
                                }
                            }

                            is MaxAttachment.PollAttach -> PollCard(attach) { answerIds -> onVotePoll(attach, answerIds) }
                            is MaxAttachment.Other -> Text(text = attach.label, modifier = Modifier.padding(bottom = 4.dp), color = MyMaxColors.accentBright, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                } else {
                    // Reached only when there are no attachments; a null or blank summary draws
                    // nothing.
                    val attachSummary = message.attachSummary
                    if (!attachSummary.isNullOrBlank()) {
                        Text(text = attachSummary, modifier = Modifier.padding(bottom = 4.dp), color = MyMaxColors.accentBright, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
                // Only one of three body branches runs. Non-blank text always wins. With blank
                // text, a deleted message without preserved content shows the deleted notice, and
                // any other message without preserved content shows the system placeholder. When
                // hasPreservedContent is true and the text is blank, no body line is drawn.
                if (message.text.isNotBlank()) {
                    // The linked text is rebuilt only when message.text changes, not on every
                    // recomposition. Size and line height scale together: a messageFontScale of
                    // 1.2 gives 18 sp text on 24 sp lines.
                    val linkedText = remember(message.text) { buildLinkedMessageText(message.text, MyMaxColors.accentBright) }
                    Text(text = linkedText, color = MyMaxColors.textPrimary, fontSize = (15f * messageFontScale).sp, fontFamily = look.family, lineHeight = (20f * messageFontScale).sp)
                } else if (message.isDeleted && !hasPreservedContent) {
                    Text(text = uiText("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0431\u044b\u043b\u043e \u0443\u0434\u0430\u043b\u0435\u043d\u043e"), color = MyMaxColors.danger, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                } else if (!hasPreservedContent) {
                    Text(text = uiText("\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435"), color = MyMaxColors.textSecondary, fontSize = 13.sp)
                }
                // Older versions show only when showEditHistory is set and the history is
                // non-empty. takeLast(3) keeps the last three entries in list order, so five
                // entries show the third through fifth.
                if (showEditHistory && message.editHistory.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(5.dp))
                    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.22f)).padding(horizontal = 8.dp, vertical = 5.dp)) {
                        Text(text = uiText("\u0411\u044b\u043b\u043e \u0434\u043e \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f:"), color = MyMaxColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        message.editHistory.takeLast(3).forEach { oldText ->
                            Text(
                                text = oldText,
                                color = MyMaxColors.textSecondary,
                                fontSize = 12.sp,
                                lineHeight = 16.sp
                            )
                        }
                    }
                }
                // Post buttons are hidden for deleted messages and while the bubble is selected.
                // Each one is full width and passes its own button to onOpenPostButton.
                if (!message.isDeleted && !isSelected) {
                    message.postButtons.forEach { button -> OutlinedButton(onClick = { onOpenPostButton(button) }, modifier = Modifier.fillMaxWidth()) { PostButtonLabel(button) } }
                }
                // A post button that already leads to a discussion hides the separate comments button
                val hasDiscussionButton = message.postButtons.any(::isDiscussionButton)
                // A count of 0 still shows the button; only null hides it. The button is also
                // hidden while selected, or when a discussion post button already exists.
                if (commentsCount != null && !isSelected && !hasDiscussionButton) TextButton(onClick = onOpenComments) { CommentsCountLabel(commentsCount) }
                // The chips sit in a horizontally scrolling row, so many reactions scroll instead
                // of wrapping or being cut off.
                if (message.reactions.isNotEmpty()) {
                    Row(modifier = Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A chip is marked as mine when both reactions normalize to the same
                        // value; a null yourReaction marks none. Tapping a chip passes its
                        // reaction and count to onShowReactionUsers.
                        message.reactions.forEach { counter ->
                            val isMine = message.yourReaction != null && normalizeReaction(message.yourReaction) == normalizeReaction(counter.reaction)
                            Surface(
                                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { onShowReactionUsers(counter.reaction, counter.count) },
                                shape = RoundedCornerShape(12.dp),
                                color = if (isMine) MyMaxColors.accent.copy(alpha = 0.35f) else Color.Black.copy(alpha = 0.22f)
                            ) {
                                ReactionChip(counter, isMine)
                            }
                        }
                    }
                }
                // The footer is aligned to the end of the column, so it sits at the bubble's right
                // edge whatever width the body takes.
                Row(modifier = Modifier.align(Alignment.End).padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    if (message.isOutgoing) {
                        // The checks run in order, so pending beats failed, failed beats read-by,
                        // and only a message that is none of these gets the single sent tick.
                        when {
                            message.isPending -> CircularProgressIndicator(modifier = Modifier.size(12.dp), color = MyMaxColors.textSecondary, strokeWidth = 1.5.dp)
                            message.isFailed -> Icon(imageVector = Icons.Filled.ErrorOutline, contentDescription = uiText("\u041d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e"), modifier = Modifier.size(14.dp), tint = MyMaxColors.danger)
                            // The double tick is accent-coloured when isRead and grey otherwise.
                            // Tapping it sets showReadBy to true; nothing here sets it back to
                            // false.
                            hasReadBy -> Icon(imageVector = Icons.Filled.DoneAll, contentDescription = uiText("\u041f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043e \u00b7 \u043a\u0442\u043e \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043b"), modifier = Modifier.size(14.dp).clickable { showReadBy.value = true }, tint = if (isRead) MyMaxColors.accentBright else MyMaxColors.textSecondary)
                            else -> Icon(imageVector = Icons.Filled.Done, contentDescription = uiText("\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e"), modifier = Modifier.size(14.dp), tint = MyMaxColors.textSecondary)
                        }
                        // The 4 dp gap exists only when a status icon was drawn, so incoming
                        // messages have no leading space.
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    // The edit marker is put before the formatted time, so an edited message reads
                    // as the marker followed by the time.
                    val meta = buildString {
                        if (message.isEdited) append("\u0438\u0437\u043c. ")
                        append(formatTimeHHmm(message.timeMs))
                    }
                    // With showTimestamp off, the time and the edit marker are both hidden, but an
                    // outgoing message's status icon still shows.
                    if (showTimestamp) Text(text = meta, color = MyMaxColors.textSecondary, fontSize = 11.sp)
                }
            }
    }
}

/** A post button that leads to a discussion rather than to a plain link. */
internal fun isDiscussionButton(btn: MaxPostButton): Boolean {
    val title = btn.title.lowercase()
    // webApp and url are joined, with null treated as an empty string, so a single
    // contains check covers both fields. Only the title is lowercased; this joined
    // string is matched as it is.
    val link = (btn.webApp ?: "") + (btn.url ?: "")
    // A button counts as a discussion button if the joined link contains that
    // fixed id, or its lowercased title contains any of the keyword substrings. It
    // also counts if it is a mini app or a startapp link whose title holds either
    // of the two escaped characters. The check runs over all postButtons, even
    // when they are hidden.
    return link.contains("id302500195328_2_bot") || (
        listOf("коммент", "обсуд", "обсуж", "чат", "comment", "discuss").any { title.contains(it) } ||
        ((btn.isMiniApp || link.contains("startapp")) && (title.contains("\uD83D\uDCAC") || title.contains("\uD83D\uDDE8")))
    )
}
