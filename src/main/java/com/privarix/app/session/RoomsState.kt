package com.privarix.app.session

/** The state of the rooms list behind sign-in. */
enum class RoomsState { SIGNED_OUT, LOADING, READY, FAILED, EXPIRED }
