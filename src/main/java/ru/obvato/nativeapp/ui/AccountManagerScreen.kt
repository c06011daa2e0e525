/*
 * Renders the saved-profiles screen. All data and every action belong to the caller: switching
 * reports a userId through `onSwitch` at once, while forgetting goes through a confirmation dialog
 * before `onForget` fires. The only local state is the account waiting for that confirmation.
 * `isBusy` disables every action button and replaces the error line with a progress message, so
 * the caller must recompose with fresh values after each callback.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MyMaxLanguage
import ru.obvato.nativeapp.protocol.SavedAccount

/**
 * Takes the accounts, language, error text and busy flag as plain parameters and reports every
 * user choice by `userId`. The caller therefore decides which stored account a `Long` refers to
 * and how the list changes afterwards.
 */
@Composable
fun AccountManagerScreen(
    accounts: List<SavedAccount>,
    language: MyMaxLanguage,
    actionError: String?,
    isBusy: Boolean,
    onBack: () -> Unit,
    onSwitch: (Long) -> Unit,
    onAddAccount: () -> Unit,
    onForget: (Long) -> Unit,
) {
    // Any language other than ENGLISH falls back to the Russian strings; every visible label
    // branches on this one flag.
    val english = language == MyMaxLanguage.ENGLISH
    // Holds the account whose removal awaits confirmation, with null meaning no dialog. `remember`
    // keeps it across recompositions only, so it is dropped when this composable leaves
    // composition.
    var pendingForget by remember { mutableStateOf<SavedAccount?>(null) }
    Column(Modifier.fillMaxSize().background(MyMaxColors.background)) {
        // `statusBarsPadding` comes before the fixed padding, so the 14.dp top gap is added below
        // the status-bar inset rather than overlapping it.
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 8.dp, end = 16.dp, top = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, if (english) "Back" else "Назад", tint = MyMaxColors.textPrimary)
            }
            Column {
                Text(
                    if (english) "Profiles & security" else "Профили и защита",
                    color = MyMaxColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    if (english) "Your MyMAX space" else "Ваше пространство MyMAX",
                    color = MyMaxColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }

        // `spacedBy` only spaces children that are actually emitted, so the conditional
        // empty-state card and status text add no gap when they are absent.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MyMaxColors.surface,
                shape = RoundedCornerShape(24.dp),
            ) {
                // The background is applied before padding so the gradient fills the whole card
                // including the 18.dp inset. The three colours are spread evenly, so the accent
                // tint fades to plain surface by the midpoint and stays flat to the far corner.
                Row(
                    modifier = Modifier
                        .background(
                            Brush.linearGradient(
                                listOf(MyMaxColors.accent.copy(alpha = 0.30f), MyMaxColors.surface, MyMaxColors.surface),
                            ),
                        )
                        .padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // A 48.dp circle with 8.dp padding leaves 32.dp for the 24.sp glyph.
                    Surface(shape = CircleShape, color = MyMaxColors.accent.copy(alpha = 0.22f), modifier = Modifier.size(48.dp)) {
                        Text("🌌", Modifier.fillMaxSize().padding(8.dp), fontSize = 24.sp)
                    }
                    Column {
                        Text(
                            if (english) "Private by design" else "Личное пространство",
                            color = MyMaxColors.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            if (english) {
                                "Session tokens stay on this device and are encrypted on Android. Phone numbers are not shown here."
                            } else {
                                "Сессии хранятся на устройстве; на Android токены защищены шифрованием. Номера телефонов здесь не показываются."
                            },
                            color = MyMaxColors.textSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                        )
                    }
                }
            }

            // The count comes straight from the list size; for example, three accounts in English
            // read "SAVED PROFILES · 3", and an empty list shows "· 0" above the placeholder card.
            Text(
                "${if (english) "SAVED PROFILES · " else "СОХРАНЁННЫЕ ПРОФИЛИ · "}${accounts.size}",
                color = MyMaxColors.accentBright,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // With an empty list the forEach below emits nothing, so this placeholder is the only
            // list content shown.
            if (accounts.isEmpty()) {
                Surface(Modifier.fillMaxWidth(), color = MyMaxColors.surface, shape = RoundedCornerShape(18.dp)) {
                    Text(
                        if (english) {
                            "No saved profiles yet. Add another profile to keep its session on this device."
                        } else {
                            "Пока сохранённых профилей нет. Добавьте профиль, чтобы оставить его сессию на этом устройстве."
                        },
                        color = MyMaxColors.textSecondary,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(18.dp),
                    )
                }
            }
            // Cards appear in the order the caller supplies; the screen does not sort them or mark
            // duplicates.
            accounts.forEach { account ->
                Surface(Modifier.fillMaxWidth(), color = MyMaxColors.surface, shape = RoundedCornerShape(18.dp)) {
                    Row(
                        Modifier.padding(start = 16.dp, top = 13.dp, end = 10.dp, bottom = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Surface(shape = CircleShape, color = MyMaxColors.accent.copy(alpha = 0.20f), modifier = Modifier.size(42.dp)) {
                            // The avatar uses the first character of the name, so "anna" shows
                            // "A". An empty displayName yields an empty string and a blank circle
                            // rather than an error.
                            Text(
                                account.displayName.take(1).uppercase(),
                                Modifier.padding(12.dp),
                                color = MyMaxColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // `weight(1f)` gives the name column all width left after the avatar and
                        // trailing controls, keeping the buttons at the right edge. `maxLines = 1`
                        // with the default clip cuts off long names.
                        Column(Modifier.weight(1f)) {
                            Text(
                                account.displayName,
                                color = MyMaxColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 15.sp,
                                maxLines = 1,
                            )
                            // Only the numeric userId identifies the profile here, which matches
                            // the privacy card's statement that phone numbers are not shown.
                            Text(
                                "ID ${account.userId} · ${if (english) "saved on this device" else "сессия на устройстве"}",
                                color = MyMaxColors.textSecondary,
                                fontSize = 11.sp,
                            )
                        }
                        // The current account gets only a check mark and no Switch or Forget
                        // controls, so the active session cannot be removed from this screen.
                        if (account.isCurrent) {
                            Icon(
                                Icons.Filled.CheckCircle,
                                contentDescription = if (english) "Active" else "Активен",
                                tint = MyMaxColors.success,
                                modifier = Modifier.size(21.dp),
                            )
                        } else {
                            // While `isBusy` is true both actions are disabled, so no second
                            // switch or forget can start until the caller clears the flag.
                            TextButton(
                                onClick = { onSwitch(account.userId) },
                                enabled = !isBusy,
                            ) { Text(if (english) "Switch" else "Переключить") }
                            // Tapping delete does not remove anything; it stores the account so
                            // the dialog below appears, and `onForget` fires only from that
                            // dialog's confirm button.
                            IconButton(onClick = { pendingForget = account }, enabled = !isBusy) {
                                Icon(
                                    Icons.Filled.Delete,
                                    contentDescription = if (english) "Forget" else "Забыть",
                                    tint = MyMaxColors.textSecondary,
                                )
                            }
                        }
                    }
                }
            }

            // The busy message takes precedence over the error, so a stale error is hidden while a
            // new attempt runs. A null or blank error shows nothing.
            if (isBusy) {
                Text(
                    if (english) "Connecting to MAX…" else "Подключаемся к MAX…",
                    color = MyMaxColors.textSecondary,
                    fontSize = 13.sp,
                )
            } else if (!actionError.isNullOrBlank()) {
                // `isNullOrBlank` carries a Kotlin contract that smart-casts `actionError` to a
                // non-null String here.
                Text(actionError, color = MyMaxColors.danger, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 4.dp))
            }

            // Adding a profile is also blocked while busy, keeping all three actions under the
            // same flag.
            Button(
                onClick = onAddAccount,
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MyMaxColors.accent),
            ) {
                // The description is null because the adjacent text already labels the button for
                // accessibility.
                Icon(Icons.Filled.Add, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text(if (english) "Add another profile" else "Добавить профиль", fontWeight = FontWeight.SemiBold)
            }
            // Leaves 8.dp below the button so it does not sit flush against the screen's bottom
            // edge.
            Spacer(Modifier.height(8.dp))
        }
    }

    // The dialog is emitted after the main column, so it is drawn over it. It uses the account
    // captured at tap time, so confirming forgets that userId even if the list changed since.
    // Confirm calls `onForget` before clearing the state, while dismissing or cancelling only
    // clears it.
    pendingForget?.let { account ->
        AlertDialog(
            onDismissRequest = { pendingForget = null },
            title = { Text(if (english) "Forget profile?" else "Забыть профиль?") },
            text = {
                Text(
                    if (english) {
                        "The saved session for ${account.displayName} will be removed from this device."
                    } else {
                        "Сессия профиля «${account.displayName}» будет удалена с устройства."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = { onForget(account.userId); pendingForget = null }) {
                    // The danger colour marks the destructive choice, matching the colour used for
                    // `actionError`.
                    Text(if (english) "Forget" else "Забыть", color = MyMaxColors.danger)
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { pendingForget = null }) { Text(if (english) "Cancel" else "Отмена") }
            },
            containerColor = MyMaxColors.surface,
            titleContentColor = MyMaxColors.textPrimary,
            textContentColor = MyMaxColors.textSecondary,
        )
    }
}
