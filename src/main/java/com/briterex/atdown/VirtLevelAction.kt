/*
 * Stateless callback that forwards a virtualizer level to MusicService.eqSetVirt.
 */
package com.briterex.atdown

internal object VirtLevelAction : (Int) -> Unit {

    override operator fun invoke(p: Int) {
        MusicService.eqSetVirt(p)
    }
}
