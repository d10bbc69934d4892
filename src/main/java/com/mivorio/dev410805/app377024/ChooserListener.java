package com.mivorio.dev410805.app377024;

/**
 * Lets the owner of a ChooserHistoryModel take over a choice. When isChoiceHandled returns true,
 * chooseActivity returns null and records nothing.
 */
public interface ChooserListener
{
    public boolean isChoiceHandled();
}
