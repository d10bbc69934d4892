package com.mivorio.dev410805.app377024;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page ("7.html") of the server a stream uri points at, next to the stream (for a stream
 * at the server's root, as SHOUTcast serves it, that is the server's "/7.html"), and reads it into an IcyMetadata.
 * Started with the stream uri; errors are reported with that same uri, so the caller can remember it and not
 * ask again.
 */
final class StreamInfoTask extends TrackInfoLoadTask<String, IcyMetadata>
{
    /** The uri is unusable or the server answered with an error status. */
    static final int ERROR_SERVER = -1;
    /** The server could not be reached or the answer could not be read. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with something that is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PAGE_CHARS = 8192;

    final LoadListener listener;

    StreamInfoTask(LoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected IcyMetadata doInBackground(String... uris)
    {
        String uri = uris[0];
        HttpURLConnection connection = null;
        try
        {
            URL statusUrl = new URL(new URL(uri), "7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers answer a browser with the page and anything else with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                listener.onError(uri, ERROR_SERVER);
                return IcyMetadata.empty();
            }
            IcyMetadata result = IcyMetadata.parse(readPage(connection.getInputStream()));
            if (result == null)
            {
                listener.onError(uri, ERROR_NOT_STATUS_PAGE);
                return IcyMetadata.empty();
            }
            return result;
        }
        catch (MalformedURLException e)
        {
            listener.onError(uri, ERROR_SERVER);
        }
        catch (IOException e)
        {
            listener.onError(uri, ERROR_CONNECTION);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return IcyMetadata.empty();
    }

    @Override
    protected void onPostExecute(IcyMetadata result)
    {
        listener.onLoaded(result);
    }

    private static String readPage(InputStream in) throws IOException
    {
        Reader reader = new InputStreamReader(in, "ISO-8859-1");
        try
        {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1)
            {
                page.append(buffer, 0, n);
            }
            return page.toString();
        }
        finally
        {
            reader.close();
        }
    }
}
