package com.mivorio.dev410805.app377024;

import java.util.List;

public abstract interface HistoryPolicy
{
  /**
   * Takes two raw lists, so element types are not checked at compile time.
   */
  public abstract void rank(List first, List second);
}
