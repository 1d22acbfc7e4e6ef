package com.privarix.app.service

/** Holds the controls of the session the notification's actions reach, if any. */
object ActiveSession {
    @Volatile
    var controls: SessionControls? = null
        private set

    fun attach(controls: SessionControls) {
        this.controls = controls
    }

    /** Forgets [controls] only if they are the attached ones. */
    @Synchronized
    fun detach(controls: SessionControls) {
        if (this.controls === controls) this.controls = null
    }
}
