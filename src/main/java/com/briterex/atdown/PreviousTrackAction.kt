/*
 * Stateless callback that steps playback back to the previous track through MusicService.
 */
package com.briterex.atdown

internal object PreviousTrackAction : () -> Unit {

    override operator fun invoke() {
        MusicService.previous()
    }
}
