/*
 * Callback that reports integer playback progress and, separately, the end of playback.
 */
package com.cysavo.smeeth.logic.listener

interface PlaybackListener {
    fun onProgress(progress: Int)
    fun onFinished()
}
