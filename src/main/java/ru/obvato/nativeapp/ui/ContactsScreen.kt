/*
 * The contacts tab: the users the client knows, under a header with their count, each row with
 * its avatar and name; a tap opens that user's profile.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MaxUser

/**
 * Shows the list exactly in the order given, with no sorting or filtering here, and a tap passes
 * only the user's id to onOpenProfile.
 */
@Composable
internal fun ContactsScreen(contacts: List<MaxUser>, onOpenProfile: (Long) -> Unit) {
    Column(Modifier.fillMaxSize().background(MyMaxColors.background)) {
        // The count is the raw list size, so three users read "Контакты (3)". The background is
        // set before statusBarsPadding, so the header colour also fills the area under the status
        // bar.
        Text(
            uiText("Контакты (${contacts.size})"),
            Modifier.fillMaxWidth().background(sectionHeaderBackground()).statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
            color = MyMaxColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        )
        // Weight gives the list all the height left below the header.
        LazyColumn(Modifier.weight(1f)) {
            // With zero contacts the list holds only this note. Otherwise the note is skipped.
            if (contacts.isEmpty()) item { Text(uiText("Контакты не найдены"), Modifier.padding(16.dp), color = MyMaxColors.textSecondary) }
            // Rows are keyed by user id, so each row stays with its user as the list changes.
            // LazyColumn needs these keys to be unique.
            items(contacts, key = { it.id }) { user ->
                Row(Modifier.fillMaxWidth().clickable { onOpenProfile(user.id) }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(user.displayName, user.id, user.avatarUrl)
                    Text(user.displayName, Modifier.padding(start = 12.dp), color = MyMaxColors.textPrimary, fontSize = 16.sp)
                }
            }
        }
    }
}
