/*
 * Map each enum constant's ordinal to a small case number (1, 2, 3 and so on), so that switch code
 * elsewhere can branch on an int. Any ordinal not listed keeps 0. Each assignment sits in its own
 * try, so a constant missing at run time (NoSuchFieldError) skips only that entry, and the rest
 * still load.
 */
package com.mivorio.dev410805.app377024;

// Ordinal lookup tables for switches over PlaylistStatus, PlaybackState and RepeatMode.
final class ErrorAndModeSwitchMaps
{
    /**
     * Sized by values().length so every ordinal has a slot; for example, ERROR_LOADING's slot
     * holds 2.
     */
    static final int[] playlistErrorSwitch = new int[PlaylistStatus.values().length];
    static final int[] playbackStateSwitch;
    static final int[] repeatModeSwitch;

    static
    {
        try
        {
            playlistErrorSwitch[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            playlistErrorSwitch[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            playlistErrorSwitch[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
        // The other two tables are allocated inside the static block, after the first one is
        // filled.
        playbackStateSwitch = new int[PlaybackState.values().length];
        try
        {
            playbackStateSwitch[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            playbackStateSwitch[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            playbackStateSwitch[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            playbackStateSwitch[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) { }
        repeatModeSwitch = new int[RepeatMode.values().length];
        try
        {
            repeatModeSwitch[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            repeatModeSwitch[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            repeatModeSwitch[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
    }
}
