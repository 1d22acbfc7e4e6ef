package com.privarix.app.board

import com.privarix.app.network.HubApiException
import java.io.IOException

/** The board-pairing surface the UI depends on. */
interface BoardHub {
    /**
     * Both calls may fail with a hub error or an I/O error.
     */
    @Throws(HubApiException::class, IOException::class)
    fun pairCode(): String
    @Throws(HubApiException::class, IOException::class)
    fun confirm(rigId: String)
}
