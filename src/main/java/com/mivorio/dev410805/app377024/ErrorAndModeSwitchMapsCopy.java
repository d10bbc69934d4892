package com.mivorio.dev410805.app377024;

// Ordinal lookup tables for switches over PlaylistStatus, PlaybackState and RepeatMode.
final class ErrorAndModeSwitchMapsCopy
{
    /**
     * Each table is indexed by enum ordinal and holds a case number starting at 1. An unset entry
     * stays 0 and matches no case. Sizing from values().length keeps the tables valid if constants
     * are reordered or added.
     */
    static final int[] $SwitchMap$com$mivorio$dev410805$app377024$PlaylistError = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode;

    static
    {
        // Each entry is guarded on its own. If a constant is missing at runtime, NoSuchFieldError
        // leaves that slot at 0 and the other entries are still filled.
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
        $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) { }
        $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) { }
    }
}
