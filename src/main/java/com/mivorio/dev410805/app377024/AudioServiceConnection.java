/*
 * Runs when the audio service binds to Radio68622. It takes the service out of the ServiceBinder,
 * marks it bound and refreshes the playback UI. The time display starts blinking if the service is
 * paused on this playlist. Playlists are then reconciled: an empty service gets the activity's
 * playlist; a service holding the same playlist keeps its own instance, which the activity and
 * list adapter adopt; a different non-empty playlist is left alone. onServiceDisconnected only
 * clears serviceBound.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection
{
    final Radio68622 radio;

    AudioServiceConnection(Radio68622 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName cls, IBinder binder)
    {
        // The binder must be this app's ServiceBinder or the cast fails.
        this.radio.audioService = (AudioService) (((ServiceBinder) binder).getService());
        this.radio.serviceBound = true;

        // The UI refresh happens before the service and activity share a playlist, so it sees the
        // activity's playlist as it was.
        this.radio.updatePlaybackUi();

        if (this.radio.audioService != null) {
            if (this.radio.isServicePlayingPlaylist()) {
                if (this.radio.audioService.getState() == PlaybackState.Paused) {
                    this.radio.startProgressBlink();
                }
            }
        }

        // Share the playlist with the service, or take over the service's one.
        if (this.radio.playlist != null)
        {
            if (this.radio.audioService != null)
            {
                Playlist oldPlaylist = this.radio.audioService.getPlaylist();

                // In both branches setPlayOnLoad(false) follows the refresh, so binding never
                // starts playback by itself.
                if  ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                        // Copy the initial playlist into the service.
                        this.radio.audioService.setPlaylist(this.radio.playlist);
                        this.radio.audioService.refreshPlaylist();

                        this.radio.audioService.setPlayOnLoad(false);
                } else {
                    if (this.radio.playlist.isSamePlaylist(oldPlaylist))
                    {
                        // Use the service's playlist and show it in the list.
                        this.radio.playlist = oldPlaylist;

                        this.radio.audioService.refreshPlaylist();
                        this.radio.audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                        if (adapter != null) adapter.setPlaylist(oldPlaylist);
                    }
                }

                // List state is only restored when there was an activity playlist to reconcile.
                if (this.radio.needsServiceSync)
                {
                    this.radio.restoreListState(this.radio.getListView());
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName cls)
    {
        this.radio.serviceBound = false;
    }
}
