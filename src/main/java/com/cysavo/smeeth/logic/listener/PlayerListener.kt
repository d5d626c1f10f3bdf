/*
 * Callback that carries ExoPlayer state changes, as a play-when-ready flag and a state code, and
 * playback errors.
 */
package com.cysavo.smeeth.logic.listener

import com.google.android.exoplayer2.ExoPlaybackException

interface PlayerListener {

    fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)

    fun onPlayerError(error: ExoPlaybackException)
}
