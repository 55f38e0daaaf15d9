/*
 * Loads four raw sound resources into one static SoundPool and plays them by resource id.
 * initSounds must run before play, because play reads the map that initSounds creates. Calling
 * initSounds again replaces both the pool and the map.
 */
package com.norretix.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.norretix.R;

import java.util.HashMap;

public class SoundPlayer {
    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundPoolMap;

    public static final int CALL_CANCEL_SOUND = R.raw.call_cancel;
    public static final int CALL_MATCHING_SUC_SOUND = R.raw.alloc;
    public static final int CALL_REMATCHING_SOUND = R.raw.re_alloc;
    public static final int CALL_REMATCHING_SUC_SOUND = R.raw.re_alloc_suc;

    public static void initSounds(Context context) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .build();

        soundPoolMap = new HashMap<Integer, Integer>(3);
        // Keys are R.raw ids and values are the sound ids returned by SoundPool.load, which play
        // needs. Loading runs asynchronously, so a sound played right after init may not be ready.
        soundPoolMap.put(CALL_CANCEL_SOUND, soundPool.load(context, R.raw.call_cancel, 1));
        soundPoolMap.put(CALL_REMATCHING_SOUND, soundPool.load(context, R.raw.re_alloc, 2));
        soundPoolMap.put(CALL_MATCHING_SUC_SOUND, soundPool.load(context, R.raw.alloc, 3));
        soundPoolMap.put(CALL_REMATCHING_SUC_SOUND, soundPool.load(context, R.raw.re_alloc_suc, 4));
    }

    public static void play(int resId) {
        // An id that initSounds did not load is ignored. Any other id plays once (loop 0) at full
        // left and right volume and at normal rate 1.
        if (soundPoolMap.containsKey(resId)) {
            soundPool.play(soundPoolMap.get(resId), 1, 1, 1, 0, 1);
        }
    }
}
