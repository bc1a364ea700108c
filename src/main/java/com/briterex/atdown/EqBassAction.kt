/*
 * Stateless callback that forwards a bass level to MusicService.eqSetBass.
 */
package com.briterex.atdown

internal object EqBassAction : (Int) -> Unit {

    override operator fun invoke(lvl: Int) {
        MusicService.eqSetBass(lvl)
    }
}
