/*
 * Holds one SoundPool for short game-style effects. The pool is built with AudioAttributes on
 * Lollipop and newer, and with the legacy constructor before that. Each method plays a stored
 * sound id once at full volume.
 */
package com.rensatec.milki.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundEffects {

    /**
     * At most two effects play at once; a further request competes by priority for a stream.
     */
    final int MAX = 2;
    /**
     * Static, so each new SoundEffects replaces the pool for every instance.
     */
    private static SoundPool sound;
    private AudioAttributes audio;
    private static int collectSound, goldSound, background, unlockSound, loseSound;

    public SoundEffects(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audio = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            sound = new SoundPool.Builder()
                    .setAudioAttributes(audio)
                    .setMaxStreams(MAX)
                    .build();
        } else {
            // maxStreams, streamType, srcQuality
            sound = new SoundPool(MAX, AudioManager.STREAM_MUSIC, 0);
        }
    }

    public void collectSound(){
        sound.play(collectSound, 1.0F, 1.0F, 1, 0, 1.0F);
    }

    public void goldSound(){
        // Priority 2 lets this effect outrank the others when both streams are busy.
        sound.play(goldSound, 1.0F, 1.0F, 2, 0, 1.0F);
    }

    public void unlockSound(){
        sound.play(unlockSound, 1.0F, 1.0F, 1, 0, 1.0F);
    }

    public void backgroundPlay(){
        sound.play(unlockSound, 1.0F, 1.0F, 1, 0, 1.0F);
    }
    public void loseSound(){
        sound.play(loseSound, 1.0F, 1.0F, 1, 0, 1.0F);
    }

}
