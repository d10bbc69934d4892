/*
 * Contract for one rank operation that takes a list of activities together with a history list.
 */
package com.mivorio.dev410805.app377024;

import java.util.List;

public interface HistoryPolicy
{
  public void rank(List activities, List history);
}
