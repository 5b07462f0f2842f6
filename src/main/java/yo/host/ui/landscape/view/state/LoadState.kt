/*
 * The stages of a load: still running, finished, or failed.
 */
package yo.host.ui.landscape.view.state

enum class LoadState {
    PROGRESS,
    SUCCESS,
    ERROR
}
