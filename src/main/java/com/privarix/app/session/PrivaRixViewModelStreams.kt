package com.privarix.app.session

import com.privarix.app.network.JoinResult
import com.privarix.app.network.RadioStream

/**
 * Looks up the radio streams for the room id returned by the join.
 */
internal suspend fun PrivaRixViewModel.fetchStreams(join: JoinResult): List<RadioStream> =
    hub().fetchRadioStreams(join.roomId)
