/*
 * Wraps one looping MediaPlayer built from a sound resource: playNote restarts it, stopPlaying
 * pauses it, rel releases it.
 */
package com.selvanex.bodyweightdiary;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class Music {
    MediaPlayer sound;
    /**
     * Static, so each new Music replaces the context shared by all instances.
     */
    public static Context ctx;
    int sound_id;
    
    public Music(int sound_id,Context ctx) {
        this.sound_id=sound_id;
        Music.ctx=ctx.getApplicationContext();
        sound = MediaPlayer.create(Music.ctx, sound_id);
        sound.setAudioStreamType(AudioManager.STREAM_MUSIC);
        sound.setLooping(true);
    }
    
    public void rel() {
        try {
            sound.release();
        }
        catch (Exception ignored) {}
    }
    
    public void playNote() {
        try {
            // Rewinding makes each call start from the beginning, even after a pause.
            sound.seekTo(0);
        }
        catch (Exception ignored) {}
        sound.start();
    }
    
    public void stopPlaying() {
        try {
            if (sound.isPlaying()) {
                // Pausing keeps the player prepared for playNote.
                sound.pause();
            }
        }
        catch (Exception ignored) {}
    }
}
