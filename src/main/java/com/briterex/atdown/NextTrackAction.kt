/*
 * Stateless callback that skips playback to the next track through MusicService.
 */
package com.briterex.atdown

internal object NextTrackAction : () -> Unit {

    override operator fun invoke() {
        MusicService.next()
    }
}
