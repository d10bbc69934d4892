package com.mivorio.dev410805.app377024;

/**
 * Actions a player may support in its current state.
 */
public enum MediaAction {
    SEEK_TO
}
