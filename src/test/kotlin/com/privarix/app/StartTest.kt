package com.privarix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.privarix.app.settings.Prefs
import com.privarix.app.web.Role
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun chooserSavesVoiceAndTheNextStartOpensTheJoinScreen() {
        compose.onNodeWithTag("role-VOICE").performClick()
        compose.onNodeWithTag("role-continue").performClick()
        compose.onNodeWithTag("join-name").assertExists()
        assertEquals(Role.VOICE, Prefs(compose.activity).role)

        compose.activityRule.scenario.recreate()
        compose.onNodeWithTag("join-name").assertExists()
        compose.onNodeWithTag("role-continue").assertDoesNotExist()
    }
}
