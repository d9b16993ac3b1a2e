/*
 * Lists the three lifecycle stages BackgroundTask checks before starting work.
 */
package app.background

enum class State {
    PENDING, RUNNING, FINISHED
}
