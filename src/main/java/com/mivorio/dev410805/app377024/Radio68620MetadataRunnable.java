package com.mivorio.dev410805.app377024;

/**
 * Shows a stream's metadata on the UI thread: dialog 3 is removed, the fields are filled and
 * dialog 2 opens at its top.
 */
final class Radio68620MetadataRunnable implements Runnable
{
    final Radio68620 radio;
    final AudioItem item;
    final IcyMetadata loadResult;

    Radio68620MetadataRunnable(Radio68620 radio, AudioItem item, IcyMetadata loadResult)
    {
        this.radio = radio;
        this.item = item;
        this.loadResult = loadResult;
    }

    @Override
	public final void run()
    {
        radio.removeDialog(3);
        radio.setTrackInfo(item, loadResult);
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
