package com.mivorio.dev410805.app377024;

final class ShowTrackRunnable implements Runnable
{
    final Radio68621 radio;
    final AudioItem item;
    final LoadResult track;

    ShowTrackRunnable(Radio68621 radio, AudioItem item, LoadResult track)
    {
        this.radio = radio;
        this.item = item;
        this.track = track;
    }

    @Override
	public final void run()
    {
        // Dialog 3 is removed and the fields are filled before dialog 2 opens. showingTrackInfo is
        // set just before the dialog is shown.
        radio.removeDialog(3);
        Radio68621.access$3000(radio, item, track);
        Radio68621.access$4400(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Radio68621.access$3900(radio, item.getKey());
    }
}
