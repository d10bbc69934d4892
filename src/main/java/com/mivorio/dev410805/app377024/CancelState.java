package com.mivorio.dev410805.app377024;

// State of a cancellable playlist task (a PlaylistFile load/save or a PlaylistExpander build).
public enum CancelState {
	PENDING, RUNNING, FINISHED, CANCELLED
}
