package com.mivorio.dev410805.app377024;

// Ordinal lookup tables for switches over the app's enums
final class EnumSwitchMaps2
{
  /**
   * Each array is sized by its enum's values().length and indexed by ordinal. A constant that is
   * not listed below maps to 0, which matches no case label.
   */
  static final int[] $SwitchMap$com$mivorio$dev410805$app377024$ErrorType = new int[PlaylistStatus.values().length];
  static final int[] $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState;
  static final int[] $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode;

  static
  {
    // Values 1 to 3 are the case labels; reordering the enum changes ordinals but not these
    // labels.
    $SwitchMap$com$mivorio$dev410805$app377024$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    $SwitchMap$com$mivorio$dev410805$app377024$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    $SwitchMap$com$mivorio$dev410805$app377024$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState = new int[PlaybackState.values().length];
    $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
    $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
    $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
    $SwitchMap$com$mivorio$dev410805$app377024$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
    $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode = new int[RepeatMode.values().length];
    $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    $SwitchMap$com$mivorio$dev410805$app377024$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
  }
}
