/*
 * Rejects a non-http(s) URL, quoting it in the message.
 */
package com.privarix.app.network

class InvalidHubUrlException(url: String) : IllegalArgumentException("not an http(s) URL: $url")
