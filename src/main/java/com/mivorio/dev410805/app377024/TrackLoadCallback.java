package com.mivorio.dev410805.app377024;

final class TrackLoadCallback implements LoadListener
{
    final Radio68620 radio;
    final AudioItem item;

    TrackLoadCallback(Radio68620 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onLoaded(IcyMetadata result)
    {
        // The result is passed on together with the item this callback was created for.
        radio.showMetadata(item, result);
    }

    @Override
	public final void onError(String url, int errorCode)
    {
        // Only error codes -1 and -3 keep the url, in lastHtml. Every other code is dropped.
        switch (errorCode)
        {
            case StreamInfoTask.ERROR_SERVER: 
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE: 
                radio.lastHtml = url;
        }
    }
}
