package com.privarix.app.session

/** Where the voice session stands. */
enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
