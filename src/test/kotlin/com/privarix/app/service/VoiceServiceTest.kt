/*
 * Tests VoiceService under Robolectric, where starting a service only records its Intent. The test
 * takes that Intent from nextStartedService and runs it through a ServiceController. Notification
 * actions are delivered the same way, using the Intent saved inside each action's PendingIntent.
 * The first test checks that actions reach only the SessionControls currently attached to
 * ActiveSession. The second connects a PrivaRixViewModel, whose state changes queue a refresh
 * Intent that rebuilds the notification.
 */
package com.privarix.app.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.privarix.app.network.HubClient
import com.privarix.app.network.JoinResult
import com.privarix.app.session.PrivaRixViewModel
import com.privarix.app.session.SessionDeps
import com.privarix.app.session.mockRoom
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class VoiceServiceTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun startService(room: String): ServiceController<VoiceService> {
        VoiceService.start(app, room)
        // Flags 0 and start id 1 for the first command; later deliveries use start id 2.
        return Robolectric.buildService(VoiceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun notification(): Notification =
        app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification

    /** Delivers what a tap on the notification action [label] sends to the service. */
    private fun ServiceController<VoiceService>.tap(label: String) {
        // Finds the action by its visible title; fails if that label is missing or appears twice.
        val action = notification().actions.single { it.title == label }
        withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
    }

    @Test
    fun notificationShowsTheRoomAndItsActionsReachOnlyTheAttachedSession() {
        val service = startService("Oak Room")
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Oak Room"))

        val done = mutableListOf<String>()
        val controls = object : SessionControls {
            override fun toggleMic() { done += "mic" }
            override fun leave() { done += "leave" }
            override fun stepVoiceVolume(direction: Int) { done += "step $direction" }
        }
        ActiveSession.attach(controls)
        // The four taps arrive as toggleMic, a step of -1, a step of +1 and leave, in that order.
        listOf("Mute mic", "Quieter", "Louder", "Leave").forEach { service.tap(it) }
        assertEquals(listOf("mic", "step -1", "step 1", "leave"), done)

        // The delegating object is a different instance, so detaching it leaves controls attached,
        // and this Leave tap still counts as the fifth call.
        ActiveSession.detach(object : SessionControls by controls {})
        service.tap("Leave")
        assertEquals(5, done.size)
        // Detaching the attached instance clears it, so later taps reach nothing and the count
        // stays at 5.
        ActiveSession.detach(controls)
        service.tap("Leave")
        assertEquals(5, done.size)
    }

    @Test
    fun connectedStateReachesTheNotificationWithMuteAndPercent() {
        val hub = object : HubClient {
            override fun join(token: String, deviceId: String, name: String) = JoinResult("ws://lk", "t", "r-oak", "Oak Room")
            override fun leaveAsync(roomId: String, deviceId: String) = Unit
            override fun fetchRadioStreams(roomId: String) = emptyList<com.privarix.app.network.RadioStream>()
        }
        val room = mockRoom()
        val vm = PrivaRixViewModel(app, SessionDeps(hub = { hub }, createRoom = { _, _ -> room },
            hasMicPermission = { true }, deviceId = { "dev-1" }, io = Dispatchers.Main.immediate))
        vm.connect("AB12CD", "Ann")
        // connect started the service; this controller runs that recorded start Intent.
        val service = Robolectric.buildService(VoiceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        vm.toggleMic()
        // Advances the main looper by one second so work posted after toggleMic runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Drains every recorded start until null and keeps the newest, which must be the refresh.
        val refresh = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(VoiceService.ACTION_REFRESH, refresh.action)
        service.withIntent(refresh).startCommand(0, 2)
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Voice 150%"))
        // The mic is muted now, so the action is offered as its opposite.
        assertTrue(notification().actions.any { it.title == "Unmute mic" })
    }
}
