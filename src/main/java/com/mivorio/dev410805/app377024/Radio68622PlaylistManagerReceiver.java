/*
 * Installs playlists delivered by the playlist manager into a Radio68622 and reacts to its
 * failures. A loaded or expanded playlist replaces the activity's playlist, keeps the repeat and
 * shuffle modes read before the swap, goes through syncServicePlaylist and is shown through
 * restoreListState. A failed load triggers expandPlaylist, and an expansion error hides the
 * refresh progress.
 */
package com.mivorio.dev410805.app377024;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio68622PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio68622 radio;

    public Radio68622PlaylistManagerReceiver(final Radio68622 radio) {
        this.radio = radio;
    }

    @Override public void onReceive(final Context context,
            final Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service is given the new playlist if it had none or the
            // same playlist as this activity.
            final boolean syncService = (radio.audioService != null)
                    && ((radio.audioService.getPlaylist() == null) || (radio.audioService
                            .getPlaylist().isSamePlaylist(radio.playlist)));
            // The modes are read from the old playlist before radio.playlist is replaced, then
            // reapplied to the new one, so a reload keeps the current repeat and shuffle settings.
            final RepeatMode currentRepeatMode = radio.getRepeatMode();
            final PlaylistMode currentPlaylistMode = radio.getPlaylistMode();

            final Playlist newPlaylist =
                Radio68622_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                radio.playlist = newPlaylist;
                radio.playlist.setRepeatMode(currentRepeatMode);
                radio.playlist.setPlaylistMode(currentPlaylistMode);
                radio.syncServicePlaylist(radio.playlist);
                radio.restoreListState(radio.getListView());
                // A loaded playlist is written back to the file right away.
                radio.savePlaylist();
                if (syncService) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
                radio.updatePlaybackUi();
                // Restarts the blinking time display when the service holds this playlist and is
                // paused.
                if ((radio.audioService != null)
                        && radio.isServicePlayingPlaylist()
                        && (radio.audioService.getState() == PlaybackState.Paused)) {
                    radio.startProgressBlink();
                }
            }
        } else if ("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                action)) {
            // Loading failed, so build the playlist by expanding it.
            radio.expandPlaylist();
        } else if ("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                action)) {
            // syncService is computed against the old playlist before it is replaced, as in the
            // loaded branch.
            final boolean syncService = (radio.audioService != null)
                    && ((radio.audioService.getPlaylist() == null) || (radio.audioService
                            .getPlaylist().isSamePlaylist(radio.playlist)));
            final RepeatMode currentRepeatMode = radio.getRepeatMode();
            final PlaylistMode currentPlaylistMode = radio.getPlaylistMode();

            final Playlist newPlaylist =
                Radio68622_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                radio.playlist = newPlaylist;
                radio.playlist.setRepeatMode(currentRepeatMode);
                radio.playlist.setPlaylistMode(currentPlaylistMode);
                radio.syncServicePlaylist(radio.playlist);
                radio.restoreListState(radio.getListView());
                if (syncService) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
            }
            // Progress is hidden even when the manager returned no playlist.
            radio.hideRefreshProgress();
        } else if ("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do after a successful save.
        } else if ("com.mivorio.dev410805.app377024.Radio68622.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusName =
                    intent.getStringExtra("com.mivorio.dev410805.app377024.PlaylistManager.extra.STATUS");

            if (statusName != null) {
                // valueOf throws if the STATUS extra names no PlaylistStatus constant. Only
                // ERROR_EXPANDING leads to an action.
                final PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);

                switch (status) {
                case ERROR_EXPANDING:
                    // Expanding failed, so stop showing the progress indicator.
                    radio.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
