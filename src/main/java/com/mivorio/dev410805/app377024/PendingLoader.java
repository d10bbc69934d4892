package com.mivorio.dev410805.app377024;

import android.os.AsyncTask;

/**
 * A background load a screen keeps in a field so that it can cancel it (cancel(true)) when it stops.
 */
abstract class PendingLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
