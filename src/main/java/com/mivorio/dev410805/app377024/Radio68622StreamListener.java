package com.mivorio.dev410805.app377024;

/**
 * Forwards stream load results for one item to a Radio68622 activity.
 */
final class Radio68622StreamListener implements LoadListener
{
    final Radio68622 radio;
    final AudioItem item;

    Radio68622StreamListener(Radio68622 radio, AudioItem item)
    {
        this.radio = radio;

        this.item = item ;
    }

    @Override
    public final void onLoaded(IcyMetadata metaData)
    {
        radio.applyTrackInfo(this.item, metaData);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Only codes -1 and -3 record the URL; every other code leaves lastBad7Html unchanged.
        switch (error)
        {
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            case StreamInfoTask.ERROR_SERVER:
                // Remember the URL that failed
                radio.lastBad7Html = url;
                break;
            default:
                break;
        }
    }
}
