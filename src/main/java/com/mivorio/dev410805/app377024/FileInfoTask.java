package com.mivorio.dev410805.app377024;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of one audio item in the background: started with the
 * AssetFileDescriptor of an asset (which it closes) or with the uri of a file or an http(s) resource.
 * Reports to its listener on the main thread, with null when the tags could not be read.
 */
final class FileInfoTask extends TrackInfoLoadTask<Object, TrackMetadata>
{
    final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... sources)
    {
        Object source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (source instanceof AssetFileDescriptor)
            {
                AssetFileDescriptor fd = (AssetFileDescriptor) source;
                try
                {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally
                {
                    fd.close();
                }
            }
            else
            {
                String uri = (String) source;
                if (uri.startsWith("http://") || uri.startsWith("https://"))
                {
                    retriever.setDataSource(uri, new HashMap<String, String>());
                }
                else
                {
                    retriever.setDataSource(uri);
                }
            }
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (IOException e)
        {
            return null;
        }
        catch (RuntimeException e)
        {
            // setDataSource throws IllegalArgumentException/RuntimeException for a source it cannot open
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result)
    {
        listener.onTrackInfo(result);
    }
}
