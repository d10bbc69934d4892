package com.mivorio.dev410805.app377024;

final class Radio68624TrackLoadListener
  implements LoadListener
{
  final Radio68624 radio;
  final AudioItem item;

  Radio68624TrackLoadListener(Radio68624 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(IcyMetadata metadata)
  {
    radio.showTrackInfo(item, metadata);
  }

  /**
   * Only codes -3 and -1 keep the url in lastBadHtml. Every other code leaves lastBadHtml
   * unchanged.
   */
  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
    case StreamInfoTask.ERROR_SERVER:
      radio.lastBadHtml = url;
      break;
    default:
      break;
    }
  }
}
