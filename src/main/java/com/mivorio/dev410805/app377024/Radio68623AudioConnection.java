/*
 * On connect, stores the bound audio service, refreshes the playback UI and reconciles the
 * activity's playlist with the service's. On disconnect, only serviceBound is cleared; the
 * audioService reference is kept.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio68623AudioConnection
  implements ServiceConnection
{
  final Radio68623 radio;

  Radio68623AudioConnection(Radio68623 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    radio.audioService = ((AudioService)((ServiceBinder)binder).getService());
    radio.serviceBound = true;
    radio.updatePlaybackUi();
    // The blink starts only when the service is paused on this activity's playlist.
    if ((radio.audioService != null) && (radio.isServiceOnThisPlaylist()) && (radio.audioService.getState() == PlaybackState.Paused))
      radio.startProgressBlink();
    if ((radio.playlist != null) && (radio.audioService != null))
    {
      Playlist servicePlaylist = radio.audioService.getPlaylist();
      // A non-empty service playlist is adopted only when isSamePlaylist matches. A null or empty
      // one is replaced by the activity's playlist. A different non-empty one leaves both sides
      // unchanged.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        // Adopt the service's playlist when it holds the same tracks
        if (radio.playlist.isSamePlaylist(servicePlaylist))
        {
          // From here on, the activity and the list adapter share the service's playlist instance.
          radio.playlist = servicePlaylist;
          radio.audioService.refreshPlaylist();
          radio.audioService.setPlayOnLoad(false);
          PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }
      }
      else
      {
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.refreshPlaylist();
        radio.audioService.setPlayOnLoad(false);
      }
      // The first-start step runs only while initialLoad is set, after the playlist is settled.
      if (radio.initialLoad)
      {
        radio.refreshListAdapter(radio.getListView());
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // audioService still points at the old service after this.
    radio.serviceBound = false;
  }
}
