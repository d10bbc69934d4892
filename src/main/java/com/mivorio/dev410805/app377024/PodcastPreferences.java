package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback settings that the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_type", PlaybackType.STREAM.name()));
    }
}
