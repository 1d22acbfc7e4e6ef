package com.privarix.app.board

/** Discover boards on the local network. Returns whoever it finds (0..N). */
interface Finder { fun find(): FindResult }
