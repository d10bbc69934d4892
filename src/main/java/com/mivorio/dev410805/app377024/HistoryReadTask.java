package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the history file of a ChooserHistoryModel and merges it into the records held in memory.
 * The file has the form
 * {@code <historical-records><historical-record activity="pkg/cls" time="ms" weight="w"/>...</historical-records>},
 * oldest record first, as HistoryWriteTask writes it.
 */
final class HistoryReadTask implements Runnable
{
    private final ChooserHistoryModel model;

    HistoryReadTask(ChooserHistoryModel model)
    {
        this.model = model;
    }

    @Override
    public void run()
    {
        FileInputStream in;
        try
        {
            in = model.context.openFileInput(model.historyFileName);
        }
        catch (FileNotFoundException e)
        {
            // No choice has been recorded yet.
            return;
        }
        List records = new ArrayList();
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName()))
                {
                    ComponentName activity = ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity"));
                    long time = Long.parseLong(parser.getAttributeValue(null, "time"));
                    float weight = Float.parseFloat(parser.getAttributeValue(null, "weight"));
                    records.add(new HistoricalRecord(activity, time, weight));
                }
            }
        }
        catch (XmlPullParserException | IOException | NumberFormatException e)
        {
            Log.e(ChooserHistoryModel.TAG, "Error reading history file " + model.historyFileName, e);
            return;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                // Nothing was written, so there is nothing to lose.
            }
        }
        final ChooserHistoryModel model = this.model;
        synchronized (model.lock)
        {
            // Choices made while the file was being read are newer than the file's records, so
            // they go after them.
            List current = model.historicalRecords;
            int size = current.size();
            for (int i = 0; i < size; i++)
            {
                Object record = current.get(i);
                if (!records.contains(record))
                {
                    records.add(record);
                }
            }
            if (records.size() == size)
            {
                return;
            }
            current.clear();
            current.addAll(records);
            model.historyChanged = true;
            model.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (model.lock)
                    {
                        model.trimHistory();
                        model.updatePolicy();
                    }
                }
            });
        }
    }
}
