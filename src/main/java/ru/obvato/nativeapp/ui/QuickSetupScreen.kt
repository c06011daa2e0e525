/*
 * Shows a first-run quick-setup screen. It copies the current settings into local editable state,
 * lets the user change them across several cards, and reports them to the caller as one
 * QuickSetupSelection only when Continue is pressed. Language is the exception: it goes straight
 * to the caller and is not buffered. A device-setup dialog calls recommendQuickSetup to suggest
 * values, and applying them overwrites four of the local choices. SetupChoices and SetupCard are
 * shared layout helpers used to build the cards.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MyMaxLanguage
import ru.obvato.nativeapp.protocol.MyMaxSettings
import ru.obvato.nativeapp.protocol.QuickSetupRecommendation
import ru.obvato.nativeapp.protocol.SetupPriority
import ru.obvato.nativeapp.protocol.SetupSpacing
import ru.obvato.nativeapp.protocol.recommendQuickSetup
import ru.obvato.nativeapp.quickSetupDevice

@Composable
fun QuickSetupScreen(
    settings: MyMaxSettings,
    language: MyMaxLanguage,
    onSelectLanguage: (MyMaxLanguage) -> Unit,
    onContinue: (QuickSetupSelection) -> Unit,
) {
    // Each value is read from settings only on first composition. rememberSaveable then keeps the
    // user's edits across recomposition and activity recreation, so a later change to settings
    // does not reset these fields.
    val reduceMotion = rememberSaveable { mutableStateOf(settings.reduceMotion) }
    val ghostMode = rememberSaveable { mutableStateOf(settings.ghostMode) }
    val notifications = rememberSaveable { mutableStateOf(settings.notificationsEnabled) }
    val batterySaver = rememberSaveable { mutableStateOf(settings.batterySaver) }
    val chatDensity = rememberSaveable { mutableStateOf(settings.chatDensity) }
    val chatListLayout = rememberSaveable { mutableStateOf(settings.interfaceAppearance.chatListLayout) }
    var showDeviceSetup by rememberSaveable { mutableStateOf(false) }
    // Only ever set to true, never reset here. Once any recommendation is applied, the review hint
    // stays visible for the rest of this screen's life.
    var appliedDeviceSetup by rememberSaveable { mutableStateOf(false) }

    // Applying a suggestion copies reduceMotion, batterySaver, chatDensity and chatListLayout,
    // then closes the dialog. ghostMode and notifications keep whatever the user chose.
    if (showDeviceSetup) {
        DeviceSetupDialog(
            onClose = { showDeviceSetup = false },
            onApply = { suggested ->
                reduceMotion.value = suggested.reduceMotion
                batterySaver.value = suggested.batterySaver
                chatDensity.value = suggested.chatDensity
                chatListLayout.value = suggested.chatListLayout
                appliedDeviceSetup = true
                showDeviceSetup = false
            },
        )
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MyMaxColors.background) {
        // The outer column applies safe-drawing insets before scrolling and padding, so content
        // clears system bars and the 24dp padding sits inside them. Its CenterHorizontally
        // alignment centres the inner column, which is capped at 480dp on wide screens.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "MyMAX",
                    color = MyMaxColors.accentBright,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = uiText("Быстрая настройка"),
                    color = MyMaxColors.textPrimary,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 38.sp,
                )
                Text(
                    text = uiText("Эти параметры можно изменить в настройках MyMAX."),
                    color = MyMaxColors.textSecondary,
                    fontSize = 15.sp,
                )

                // The selected language is passed to onSelectLanguage immediately and is not part
                // of QuickSetupSelection. The screen shows whatever language the caller passes
                // back in.
                SetupCard(title = uiText("Язык приложения")) {
                    QuickSetupLanguageCard(
                        language = language,
                        onSelectLanguage = onSelectLanguage,
                    )
                }

                // Opening the dialog changes no values. The local choices change only if the user
                // presses Apply inside it.
                FilledTonalButton(
                    onClick = { showDeviceSetup = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = MyMaxColors.accent.copy(alpha = 0.21f),
                        contentColor = MyMaxColors.accentBright,
                    ),
                ) {
                    DeviceSetupButtonLabel()
                }

                if (appliedDeviceSetup) {
                    Text(
                        text = uiText("Проверь подобранные настройки перед сохранением."),
                        color = MyMaxColors.textSecondary,
                        fontSize = 13.sp,
                    )
                }

                SetupCard(title = uiText("Оформление")) {
                    QuickSetupDisplayCard(
                        reduceMotion = reduceMotion,
                        chatListLayout = chatListLayout,
                        chatDensity = chatDensity,
                    )
                }

                SetupCard(title = uiText("Уведомления и приватность")) {
                    QuickSetupNotificationsCard(
                        notifications = notifications,
                        ghostMode = ghostMode,
                    )
                }

                SetupCard(title = uiText("Работа приложения")) {
                    BatterySaverSetupRow(batterySaver = batterySaver)
                }

                // Builds the selection from the local state at the moment of the click. Until then
                // the caller sees none of these edits.
                Button(
                    onClick = {
                        onContinue(
                            QuickSetupSelection(
                                reduceMotion = reduceMotion.value,
                                ghostMode = ghostMode.value,
                                notifications = notifications.value,
                                batterySaver = batterySaver.value,
                                chatDensity = chatDensity.value,
                                chatListLayout = chatListLayout.value,
                            ),
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MyMaxColors.accentBright,
                        contentColor = onAccent(MyMaxColors.accentBright),
                    ),
                ) {
                    ContinueButtonLabel()
                }
            }
        }
    }
}

/**
 * Holds its own priority and spacing picks and recomputes a recommendation from them. It gives the
 * result back through onApply, or closes through onClose without changing anything.
 */
@Composable
private fun DeviceSetupDialog(
    onClose: () -> Unit,
    onApply: (QuickSetupRecommendation) -> Unit,
) {
    // The dialog leaves composition whenever showDeviceSetup turns false. Reopening it therefore
    // queries the device again and resets priority and spacing to AUTOMATIC.
    val device = remember { quickSetupDevice() }
    val priority = rememberSaveable { mutableStateOf(SetupPriority.AUTOMATIC) }
    val spacing = rememberSaveable { mutableStateOf(SetupSpacing.AUTOMATIC) }
    // The system font scale is read from the current density and is one input to the
    // recommendation, so a larger font setting can change the suggestion.
    val fontScale = LocalDensity.current.fontScale
    // Recomputed on every recomposition. After any change to priority or spacing, the preview in
    // DeviceSetupDialogContent and the value that Apply sends always match the current picks.
    val suggested = recommendQuickSetup(
        device = device,
        fontScale = fontScale,
        priority = priority.value,
        spacing = spacing.value,
    )
    // A tap outside the dialog or the back gesture also goes to onClose, so the suggestion is
    // dropped without being applied.
    AlertDialog(
        onDismissRequest = onClose,
        title = { DeviceSetupTitle() },
        text = {
            DeviceSetupDialogContent(
                suggested = suggested,
                priority = priority,
                spacing = spacing,
            )
        },
        confirmButton = {
            TextButton(onClick = { onApply(suggested) }) {
                ApplyButtonLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { CloseButtonLabel() }
        },
        containerColor = MyMaxColors.surface,
    )
}

/**
 * Draws one pill per option in a single row marked as a selectable group. A pill is highlighted
 * when its option equals selected, using ==. If selected is not in options, nothing is
 * highlighted; if options holds equal duplicates, all of them are. Clicking an option that is
 * already selected still calls onSelect. Each label is passed through uiText before display.
 */
@Composable
fun <T> SetupChoices(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) splits the row width equally among options. With many options each pill gets
        // narrower and does not wrap to a new row.
        options.forEach { option ->
            SettingsChoicePill(
                label = uiText(label(option)),
                selected = option == selected,
                onClick = { onSelect(option) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Wraps a titled group of controls in a rounded surface card. The title is drawn in the accent
 * colour above the caller's content.
 */
@Composable
private fun SetupCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MyMaxColors.surface,
        shape = RoundedCornerShape(22.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
        ) {
            Text(
                title,
                modifier = Modifier.padding(bottom = 5.dp),
                color = MyMaxColors.accentBright,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // content runs in this Column's scope, so its children stack vertically under the
            // title and share the card's 16dp horizontal padding.
            content()
        }
    }
}
