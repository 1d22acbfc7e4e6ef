package com.privarix.app.session

import io.livekit.android.room.Room

/** Feeds every event of [room] to this view model; only ends by cancellation. */
internal suspend fun PrivaRixViewModel.forwardRoomEvents(room: Room): Nothing =
    room.events.events.collect(RoomEventCollector(this, room))
