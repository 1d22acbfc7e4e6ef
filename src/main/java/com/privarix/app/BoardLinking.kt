package com.privarix.app

import com.privarix.app.board.BoardHello
import com.privarix.app.board.LinkState
import com.privarix.app.board.Onboarding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Searches for boards off the main thread and hands the resulting state on. */
suspend fun runSearch(onboarding: Onboarding, onState: (LinkState) -> Unit) {
    onState(withContext(Dispatchers.IO) { onboarding.search() })
}

/** Links [board] off the main thread and hands the resulting state on. */
suspend fun runPick(onboarding: Onboarding, board: BoardHello, onState: (LinkState) -> Unit) {
    onState(withContext(Dispatchers.IO) { onboarding.link(board) })
}
