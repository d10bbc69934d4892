/*
 * Writes a snapshot of the model's records to the app-private history file as XML, one element per
 * record in list order. The snapshot is taken under the model's lock and the file work runs
 * without it, so choices recorded during a write go to the next one. Failures are only logged, and
 * nothing is reported back to the model.
 */
package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the history of a ChooserHistoryModel to its file in the form HistoryReadTask reads.
 * The records are copied when the task runs, so a read queued earlier has already merged the
 * file's records into them.
 */
final class HistoryWriteTask implements Runnable
{
    private final ChooserHistoryModel model;

    HistoryWriteTask(ChooserHistoryModel model)
    {
        this.model = model;
    }

    @Override
    public void run()
    {
        List records;
        synchronized (model.lock)
        {
            // Taking the copy under the lock keeps HistoryReadTask from clearing and refilling the
            // list while it is copied.
            records = new ArrayList(model.historicalRecords);
        }
        FileOutputStream out;
        try
        {
            // MODE_PRIVATE replaces the existing file instead of appending, so each write holds
            // the whole history.
            out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
        }
        catch (FileNotFoundException e)
        {
            Log.e(ChooserHistoryModel.TAG, "Error writing history file " + model.historyFileName, e);
            return;
        }
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            // Passing true adds standalone="yes" to the XML declaration.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "historical-records");
            int size = records.size();
            for (int i = 0; i < size; i++)
            {
                HistoricalRecord record = (HistoricalRecord) records.get(i);
                serializer.startTag(null, "historical-record");
                serializer.attribute(null, "activity", record.componentName.flattenToString());
                // The time is written in decimal for Long.parseLong and the weight through
                // String.valueOf(float) for Float.parseFloat, so a weight of 1 is written as "1.0"
                // and reads back unchanged.
                serializer.attribute(null, "time", String.valueOf(record.time));
                serializer.attribute(null, "weight", String.valueOf(record.weight));
                serializer.endTag(null, "historical-record");
            }
            serializer.endTag(null, "historical-records");
            serializer.endDocument();
        }
        catch (IOException e)
        {
            // A failure here can leave the file cut off; HistoryReadTask then takes its error path
            // and leaves the records in memory as they are.
            Log.e(ChooserHistoryModel.TAG, "Error writing history file " + model.historyFileName, e);
        }
        finally
        {
            try
            {
                // In a finally block so the file is closed after a serializer error too.
                out.close();
            }
            catch (IOException e)
            {
                Log.e(ChooserHistoryModel.TAG, "Error closing history file " + model.historyFileName, e);
            }
        }
    }
}
