package com.mivorio.dev410805.app377024;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups (StreamInfoTask, FileInfoTask), so a screen can keep the running one
 * in one field and cancel it.
 */
abstract class TrackInfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
