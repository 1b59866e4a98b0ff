package io.tormera.sdk

/**
 * An event from a web page, handed to the browser's tap callback; a plain tap carries none.
 */
internal class WebEvent
