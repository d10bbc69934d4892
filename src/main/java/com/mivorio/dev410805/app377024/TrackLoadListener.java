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
   * Only codes -3 and -1 keep the HTML in lastHtml. Every other code leaves lastHtml unchanged.
   */
  @Override
  public final void onError(String html, int code)
  {
    String message = "onError: " + code + " for: " + html;
    switch (code)
    {
    case -3:
    case -1:
      radio.lastHtml = html;
      break;
    default:
      break;
    }
  }
}
