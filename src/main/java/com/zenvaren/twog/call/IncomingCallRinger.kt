/*
 * Holds at most one looping ringtone player between start and stop. While a player exists, start
 * returns early, so repeated starts do not stack sounds. Stop releases the player and clears it,
 * so a later start can build a new one.
 */
package com.zenvaren.twog.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager

/** Loops the default system ringtone while the ringer is in normal mode. */
class IncomingCallRinger(context: Context) {
    /**
     * Holding the application context keeps the ringer from retaining an activity.
     */
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(AudioManager::class.java)
    private var player: MediaPlayer? = null

    fun start() {
        if (player != null) return
        // A null audio manager, or silent or vibrate mode, skips ringing. The mode is checked only
        // when start is called.
        if (audioManager?.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // With no default ringtone set this is null and nothing plays.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(
            appContext,
            RingtoneManager.TYPE_RINGTONE,
        ) ?: return
        // Any setup failure releases the player and leaves player null, so nothing rings.
        val created = MediaPlayer()
        player = runCatching {
            created.apply {
                setDataSource(appContext, uri)
                // Audio attributes must be set before prepare for MediaPlayer to apply them.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                isLooping = true
                prepare()
                // Inside apply this is MediaPlayer.start, not this class's start.
                start()
            }
        }.onFailure { created.release() }.getOrNull()
    }

    fun stop() {
        player?.let { mediaPlayer ->
            runCatching { mediaPlayer.stop() }
            runCatching { mediaPlayer.release() }
        }
        player = null
    }
}
