package com.mivorio.dev410805.app377024;

/**
 * Receives what a StreamInfoTask found. onError may come on the task's worker thread; onLoaded comes on the
 * main thread, also after an error (then with IcyMetadata.empty()), so the caller's progress dialog always ends.
 */
interface LoadListener
{
    void onLoaded(IcyMetadata result);

    /**
     * @param url  the stream uri the task was started with
     * @param code StreamInfoTask.ERROR_SERVER (-1), ERROR_CONNECTION (-2) or ERROR_NOT_STATUS_PAGE (-3)
     */
    void onError(String url, int code);
}
