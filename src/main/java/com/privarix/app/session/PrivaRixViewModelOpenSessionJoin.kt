package com.privarix.app.session

import com.privarix.app.network.JoinResult

/**
 * A token join sends no cookie, while a join by room id also sends the session cookie.
 */
internal suspend fun PrivaRixViewModel.join(target: PrivaRixViewModel.JoinTarget, name: String): JoinResult =
    when (target) {
        is PrivaRixViewModel.JoinTarget.Token -> hub().join(target.token, deviceId, name)
        is PrivaRixViewModel.JoinTarget.RoomId -> hub().joinRoom(target.id, deviceId, name, deps.sessionCookie())
    }
