package ru.obvato.nativeapp.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.obvato.nativeapp.MainActivity
import ru.obvato.nativeapp.protocol.MyMaxSettings

@RunWith(RobolectricTestRunner::class)
class SettingsSheetTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun ghostModeSwitchFlips() {
        compose.activityRule.scenario.onActivity { activity ->
            activity.setContent {
                var settings by remember { mutableStateOf(MyMaxSettings()) }
                MyMaxTheme(settings.themePreset) {
                    SettingsSheet(
                        null, settings, 0, { settings = settings.copy(ghostMode = it) }, {}, {}, {}, {}, {}, {}, {}, {}, {},
                    )
                }
            }
        }
        val ghostSwitch = compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Режим невидимки"))).onFirst()
        ghostSwitch.assertIsOff()
        ghostSwitch.performClick()
        ghostSwitch.assertIsOn()
    }
}
