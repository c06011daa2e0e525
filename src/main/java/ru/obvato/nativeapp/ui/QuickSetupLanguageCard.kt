/*
 * Shows every MyMaxLanguage entry as a setup choice, with the current language marked as selected.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.obvato.nativeapp.protocol.MyMaxLanguage

@Composable
internal fun ColumnScope.QuickSetupLanguageCard(
    language: MyMaxLanguage,
    onSelectLanguage: (MyMaxLanguage) -> Unit
) {
    // The card keeps no state, so the caller must store the picked language from onSelectLanguage.
    SetupChoices(MyMaxLanguage.entries, language, MyMaxLanguage::label, onSelectLanguage)
}
