/*
 * Renders a modal form for creating a group or a channel, then hands the trimmed title, the type
 * and the chosen member ids to the caller through onCreate. The caller owns the network side: it
 * passes isCreating while a request runs and actionError when one fails, and the dialog reacts to
 * both. Everything local (title, type, selection and whether Create was pressed) lives in
 * remembered Compose state. That state persists across recompositions and is rebuilt only if the
 * dialog leaves composition.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.MyMaxLanguage

/**
 * The caller must drive isCreating and actionError from the result of onCreate, because the dialog
 * never clears them itself.
 */
@Composable
fun CreateChatDialog(
    contacts: Map<Long, MaxUser>,
    selfUserId: Long?,
    language: MyMaxLanguage,
    actionError: String?,
    isCreating: Boolean,
    onDismiss: () -> Unit,
    onCreate: (title: String, isChannel: Boolean, participantIds: List<Long>) -> Unit,
) {
    // Only ENGLISH selects English strings, and every other MyMaxLanguage value falls back to the
    // Russian texts.
    val en = language == MyMaxLanguage.ENGLISH
    var title by remember { mutableStateOf("") }
    var isChannel by remember { mutableStateOf(false) }
    // The set is immutable and is replaced on every toggle. Assigning a new set is what makes the
    // state change visible to Compose, which would not happen if a mutable set were changed in
    // place.
    var selectedIds by remember { mutableStateOf(setOf<Long>()) }
    // This flag is set on the first press and never cleared here. It gates the error text below so
    // that an actionError already present when the dialog opens is not shown.
    var attemptedCreate by remember { mutableStateOf(false) }
    // The list is recomputed only when contacts or selfUserId change, not on every keystroke. The
    // current user is dropped unless selfUserId is null, and names are compared in lower case, so
    // "bob" sorts before "Carol".
    val contactList = remember(contacts, selfUserId) {
        contacts.values
            .filter { selfUserId == null || it.id != selfUserId }
            .sortedBy { it.displayName.lowercase() }
    }
    // Each case works out as follows: a title of "  " is blank and gives false, and a group titled
    // "Team" with no one ticked gives false. A channel titled "News" gives true, and any case
    // gives false while isCreating is true. isNotBlank here guarantees the trimmed title sent on
    // click is non-empty.
    val canCreate = title.isNotBlank() && (isChannel || selectedIds.isNotEmpty()) && !isCreating

    // AlertDialog fills its confirm, dismiss, title and text slots from the lambdas below.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    attemptedCreate = true
                    onCreate(title.trim(), isChannel, selectedIds.toList())
                },
                enabled = canCreate,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MyMaxColors.accent),
            ) {
                // The label receives isCreating, so it can differ while a request is in flight.
                createButtonLabel(isCreating = isCreating, en = en)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isCreating,
            ) {
                // The dismiss button is disabled while isCreating is true, but onDismissRequest
                // still goes straight to onDismiss.
                dismissButtonLabel(en = en)
            }
        },
        title = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = if (en) "New space" else "Новое пространство",
                    color = MyMaxColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (en) "A MyMAX room with a blue-glass accent" else "Комната MyMAX с фирменным ледяным акцентом",
                    color = MyMaxColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Selector: group vs channel
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(15.dp))
                        .background(MyMaxColors.surfaceAlt)
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // false is the group option and comes first, and true is the channel option on
                    // the right. Each half takes equal width via weight(1f), and tapping a half
                    // writes that value into isChannel.
                    listOf(false, true).forEach { channelType ->
                        val active = isChannel == channelType
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { isChannel = channelType },
                            shape = RoundedCornerShape(12.dp),
                            color = if (active) MyMaxColors.accent else MyMaxColors.surfaceAlt,
                        ) {
                            // The active flag is passed on so the label can match the accent
                            // background of the selected half.
                            channelOptionLabel(channelType, en, active)
                        }
                    }
                }

                // Title input
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { nameFieldLabel(en = en) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MyMaxColors.textPrimary,
                        unfocusedTextColor = MyMaxColors.textPrimary,
                        cursorColor = MyMaxColors.accentBright,
                        focusedBorderColor = MyMaxColors.accentBright,
                        unfocusedBorderColor = MyMaxColors.divider,
                        focusedLabelColor = MyMaxColors.accentBright,
                        unfocusedLabelColor = MyMaxColors.textSecondary,
                    ),
                )

                // Participants are chosen only for groups, because canCreate does not require a
                // selection for channels.
                if (!isChannel) {
                    Text(
                        text = if (en) "Choose participants" else "Участники",
                        color = MyMaxColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The list is also empty when contacts holds nothing but the current user,
                    // since that entry is filtered out above.
                    if (contactList.isEmpty()) {
                        Text(
                            text = if (en)
                                "Your contacts have not loaded yet. Try again after syncing."
                            else
                                "Контакты ещё не загрузились. Дождитесь синхронизации и повторите.",
                            color = MyMaxColors.textSecondary,
                            fontSize = 12.sp,
                        )
                    } else {
                        // The fixed 170 dp height makes long contact lists scroll inside the
                        // dialog instead of stretching it.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(170.dp),
                        ) {
                            // Keying items by user id lets Compose keep each row's identity when
                            // the sorted list changes.
                            items(contactList, key = { it.id }) { contact ->
                                val checked = contact.id in selectedIds
                                // The whole row is the click target, so tapping either the name or
                                // the box toggles membership.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // checked is read when the row composes. Tapping a
                                            // ticked contact with id 7 turns {3, 7} into {3}, and
                                            // tapping it again restores {3, 7}.
                                            selectedIds = if (checked) {
                                                selectedIds - contact.id
                                            } else {
                                                selectedIds + contact.id
                                            }
                                        }
                                        .padding(vertical = 6.dp, horizontal = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // With onCheckedChange set to null, the checkbox only displays
                                    // state and leaves toggling to the row. This avoids handling
                                    // the same tap twice.
                                    Checkbox(
                                        checked = checked,
                                        onCheckedChange = null,
                                        colors = CheckboxDefaults.colors(
                                            checkedColor = MyMaxColors.accent,
                                            uncheckedColor = MyMaxColors.textSecondary,
                                            checkmarkColor = Color.White,
                                        ),
                                    )
                                    // weight(1f) lets long names take the remaining width and end
                                    // with an ellipsis on one line.
                                    Text(
                                        text = contact.displayName,
                                        color = MyMaxColors.textPrimary,
                                        fontSize = 14.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                        // The counter reads selectedIds.size, so it updates on the same
                        // recomposition as the checkboxes.
                        Text(
                            text = if (en) "${selectedIds.size} selected" else "Выбрано: ${selectedIds.size}",
                            color = MyMaxColors.textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                } else {
                    // Hint for channels
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = MyMaxColors.surfaceAlt,
                    ) {
                        // This text takes the place of the participant picker when the channel
                        // option is active.
                        channelInfoContent(en = en)
                    }
                }

                // The error appears only after Create has been pressed at least once and the
                // caller reports a non-blank message. It then stays visible for as long as
                // actionError stays set.
                if (attemptedCreate && !actionError.isNullOrBlank()) {
                    Text(
                        text = actionError,
                        color = MyMaxColors.danger,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        containerColor = MyMaxColors.surface,
        titleContentColor = MyMaxColors.textPrimary,
        textContentColor = MyMaxColors.textSecondary,
    )
}
