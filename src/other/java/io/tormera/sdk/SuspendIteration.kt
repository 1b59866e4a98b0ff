/*
 * Sends each string to accept in list order, suspending per call; an empty list sends nothing.
 */
package io.tormera.sdk

internal suspend fun StringConsumer.sendAllStrings(strings: List<String>) {
    for (string in strings) {
        accept(string)
    }
}
