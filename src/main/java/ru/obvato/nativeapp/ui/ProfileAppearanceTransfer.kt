/*
 * Lets the owner pick another saved account and copy its profile appearance. The picked account,
 * the running copy and a failed result are remembered here; the copy itself is the caller's
 * suspend onCopy, which reports success as true.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.protocol.SavedAccount

/**
 * pickedId is not keyed to sources, so if the picked account leaves the list, its id stays picked
 * and the copy still runs with it. No message is shown on success. The failure text appears only
 * after onCopy returns false.
 */
@Composable
internal fun ProfileAppearanceTransfer(sources: List<SavedAccount>, onCopy: suspend (Long) -> Boolean) {
    val scope = rememberCoroutineScope()
    // Stays null until an account is tapped, and the copy button is disabled while it is null.
    var pickedId by remember { mutableStateOf<Long?>(null) }
    var copying by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MyMaxColors.surface
    ) {
        Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(uiText("Взять оформление с другого аккаунта"), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(uiText("Баннер и цвет ника выбранного аккаунта заменят оформление текущего профиля."), color = MyMaxColors.textSecondary, fontSize = 13.sp)
            sources.forEach { account ->
                TextButton(onClick = { pickedId = account.userId; failed = false }, enabled = !copying) {
                    // The picked account is highlighted by comparing userId, so two entries with
                    // the same userId would both light up.
                    Text(account.displayName, color = if (account.userId == pickedId) MyMaxColors.accentBright else MyMaxColors.textSecondary)
                }
            }
            // The early return covers a null pickedId even though the button is already disabled
            // in that case.
            TextButton(
                onClick = {
                    val sourceId = pickedId ?: return@TextButton
                    copying = true
                    failed = false
                    scope.launch {
                        // finally resets copying even if onCopy throws or the coroutine is
                        // cancelled, for example when this composable leaves composition and its
                        // remembered scope is cancelled.
                        try {
                            // A true result leaves failed false. Only false shows the failure
                            // text.
                            failed = !onCopy(sourceId)
                        } finally {
                            copying = false
                        }
                    }
                },
                enabled = pickedId != null && !copying,
            ) {
                // The label changes while copying, and the disabled state blocks a second tap.
                Text(uiText(if (copying) "Копируем оформление…" else "Скопировать оформление"), color = MyMaxColors.accentBright)
            }
            // The failure stays visible until another account is tapped or a new copy starts.
            if (failed) Text(uiText("Не удалось скопировать оформление."), color = MyMaxColors.danger, fontSize = 13.sp)
        }
    }
}
