/*
 * Maps each constant of three enums (playlist status, playback state, repeat mode) to a small case
 * number, so switch code can branch on a plain int; the tables are filled once, in the static
 * initializer, when the class loads.
 */
package com.mivorio.dev410805.app377024;

// Ordinal lookup tables for switches over the app's enums
final class EnumSwitchMaps
{
  static final int[] playlistErrorSwitch = new int[PlaylistStatus.values().length];
  static final int[] playbackStateSwitch;
  static final int[] repeatModeSwitch;

  static
  {
    // Constants not listed keep the array default 0, which matches none of the numbered cases 1 to
    // 3 or 1 to 4; for example, any PlaylistStatus other than the three error values maps to 0.
    playlistErrorSwitch[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    playlistErrorSwitch[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    playlistErrorSwitch[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    playbackStateSwitch = new int[PlaybackState.values().length];
    playbackStateSwitch[PlaybackState.Preparing.ordinal()] = 1;
    playbackStateSwitch[PlaybackState.Stopped.ordinal()] = 2;
    playbackStateSwitch[PlaybackState.Playing.ordinal()] = 3;
    playbackStateSwitch[PlaybackState.Paused.ordinal()] = 4;
    repeatModeSwitch = new int[RepeatMode.values().length];
    repeatModeSwitch[RepeatMode.OFF.ordinal()] = 1;
    repeatModeSwitch[RepeatMode.ONE_TRACK.ordinal()] = 2;
    repeatModeSwitch[RepeatMode.ALL_TRACKS.ordinal()] = 3;
  }
}
