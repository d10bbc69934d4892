/*
 * Holds lookup tables that turn enum ordinals into small case numbers for switch statements on
 * playlist status, playback state and repeat mode.
 */
package com.mivorio.dev410805.app377024;

/**
 * Each table has one slot per enum constant. Listed constants get 1, 2, 3 and so on, and every
 * other slot stays 0. If a constant cannot be resolved at runtime, the NoSuchFieldError is caught
 * and its slot simply stays 0.
 */
final class SwitchMaps { static final int[] playlistErrorSwitch = new int[PlaylistStatus.values().length]; static final int[] playbackStateSwitch = new int[PlaybackState.values().length]; static final int[] repeatModeSwitch = new int[RepeatMode.values().length]; 
	 static { try { playlistErrorSwitch[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;  } catch (NoSuchFieldError error) {  } try { playlistErrorSwitch[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;  } catch (NoSuchFieldError error) {  } try { playlistErrorSwitch[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;  } catch (NoSuchFieldError error) {  } try { playbackStateSwitch[PlaybackState.Preparing.ordinal()] = 1;  } catch (NoSuchFieldError error) {  } try { playbackStateSwitch[PlaybackState.Stopped.ordinal()] = 2;  } catch (NoSuchFieldError error) {  } try { playbackStateSwitch[PlaybackState.Playing.ordinal()] = 3;  } catch (NoSuchFieldError error) {  } try { playbackStateSwitch[PlaybackState.Paused.ordinal()] = 4;  } catch (NoSuchFieldError error) {  } try { repeatModeSwitch[RepeatMode.OFF.ordinal()] = 1;  } catch (NoSuchFieldError error) {  } try { repeatModeSwitch[RepeatMode.ONE_TRACK.ordinal()] = 2;  } catch (NoSuchFieldError error) {  } try { repeatModeSwitch[RepeatMode.ALL_TRACKS.ordinal()] = 3;  } catch (NoSuchFieldError error) {  }  }
}
