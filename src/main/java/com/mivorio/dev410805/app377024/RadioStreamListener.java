/*
 * Receives the outcome of a stream-info load for one Radio68621 item. On success it passes the
 * item and its Icy metadata to postTrackInfo. Of the errors, only ERROR_NOT_STATUS_PAGE and
 * ERROR_SERVER store the failing URL in lastBadHtml; any other code changes nothing.
 */
package com.mivorio.dev410805.app377024;

final class RadioStreamListener implements LoadListener
{
    final Radio68621 radio;
    final AudioItem item;

    RadioStreamListener(Radio68621 radio, AudioItem item)
    {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onLoaded(IcyMetadata metaData)
    {
        radio.postTrackInfo(this.item, metaData);
    }

    @Override
    public final void onError(String url, int error)
    {
        switch (error)
        {
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            case StreamInfoTask.ERROR_SERVER:
                // Remember the URL that failed
                radio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
