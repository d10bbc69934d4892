/*
 * Builds lookup tables that turn a PlaylistStatus, PlaybackState or RepeatMode constant into a
 * small case number, indexed by the constant's ordinal, so switches can branch on an int. Each
 * table is sized from values(), so every ordinal has a slot. Any constant not assigned here keeps
 * the default 0. The tables are filled once, when the class is first used.
 */
package com.mivorio.dev410805.app377024;

// Case numbers of enum constants, indexed by ordinal, for switch statements
final class RadioSwitchMaps
{
    static final int[] playlistErrorSwitch = new int[PlaylistStatus.values().length];
    static final int[] playbackStateSwitch;
    static final int[] repeatModeSwitch;

    static
    {
        // Each assignment has its own try so that a constant missing from the enum at run time
        // raises NoSuchFieldError only for itself; its slot stays 0 and the other entries are
        // still filled.
        try
        {
            playlistErrorSwitch[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            playlistErrorSwitch[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            playlistErrorSwitch[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        // Sized only now, after the first table is filled; being final, it must be assigned in
        // this block.
        playbackStateSwitch = new int[PlaybackState.values().length];
        try
        {
            playbackStateSwitch[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            playbackStateSwitch[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            playbackStateSwitch[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            // Paused's slot holds 4 whatever its ordinal is; the switch matches on that 4, not on
            // the ordinal.
            playbackStateSwitch[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        repeatModeSwitch = new int[RepeatMode.values().length];
        try
        {
            repeatModeSwitch[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            repeatModeSwitch[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            repeatModeSwitch[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
    }
}
