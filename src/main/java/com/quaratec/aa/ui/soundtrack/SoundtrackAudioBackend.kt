/*
 * Looping-audio operations the soundtrack controller drives; startLooping and resume report
 * success as booleans.
 */
package com.quaratec.aa.ui.soundtrack

interface SoundtrackAudioBackend {
    fun startLooping(rawResId: Int, initialVolume: Float): Boolean
    fun setVolume(volume: Float)
    fun pause()
    fun resume(): Boolean
    fun stopAndRelease()
}
