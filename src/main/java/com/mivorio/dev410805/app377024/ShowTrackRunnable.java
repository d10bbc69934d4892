/*
 * Replaces the loading dialog (3) with the track-info dialog (2). setTrackInfo fills the fields
 * from the item and its stream metadata, and the scroll offset is reset to the top before the
 * dialog is shown.
 */
package com.mivorio.dev410805.app377024;

final class ShowTrackRunnable implements Runnable
{
    final Radio68621 radio;
    final AudioItem item;
    final IcyMetadata metadata;

    ShowTrackRunnable(Radio68621 radio, AudioItem item, IcyMetadata metadata)
    {
        this.radio = radio;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
	public final void run()
    {
        radio.removeDialog(3);
        radio.setTrackInfo(item, metadata);
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
