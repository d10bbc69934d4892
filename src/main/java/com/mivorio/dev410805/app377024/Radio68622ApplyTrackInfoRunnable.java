/*
 * Shows stream metadata for one item when run. It removes dialog id 3 and has
 * Radio68622.setTrackInfo fill the fields from the item and its Icy metadata. It then resets the
 * scroll offset to 0, raises showingTrackInfo and opens dialog id 2.
 */
package com.mivorio.dev410805.app377024;

final class Radio68622ApplyTrackInfoRunnable implements Runnable
{
    final Radio68622 radio;
    final AudioItem item;
    final IcyMetadata metadata;

    Radio68622ApplyTrackInfoRunnable(Radio68622 radio, AudioItem item, IcyMetadata metadata)
    {
        this.radio = radio;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.setTrackInfo(this.item, this.metadata);

        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
