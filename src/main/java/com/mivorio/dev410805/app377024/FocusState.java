package com.mivorio.dev410805.app377024;

/**
 * Whether the audio service holds the audio focus.
 */
public enum FocusState {
    NoFocus,
    Focused
}
