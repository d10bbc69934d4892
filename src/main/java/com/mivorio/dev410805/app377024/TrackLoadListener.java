package com.mivorio.dev410805.app377024;

final class TrackLoadListener
  implements LoadListener
{
  final Radio68623 radio;
  final AudioItem item;

  TrackLoadListener(Radio68623 radio, AudioItem item)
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
   * Only codes -3 and -1 keep the url in lastHtml. Every other code leaves lastHtml unchanged.
   */
  @Override
  public final void onError(String url, int code)
  {
    switch (code)
    {
    case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
    case StreamInfoTask.ERROR_SERVER:
      radio.lastHtml = url;
      break;
    default:
      break;
    }
  }
}
