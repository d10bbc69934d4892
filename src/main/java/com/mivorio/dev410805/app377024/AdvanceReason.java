package com.mivorio.dev410805.app377024;

// Why a playlist moves to the next track.
public enum AdvanceReason {
	MANUAL, COMPLETED
}
