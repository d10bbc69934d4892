/*
 * Keeps the activities that can handle an intent, ranked by a usage history, with one shared
 * instance per history file name. getInstance creates or reuses the instance and schedules a
 * background read of the history file on first use. setIntent queries the package manager and
 * ranks the results. chooseActivity and setDefaultActivity append weighted records, which trims
 * the history to 50 entries, schedules a background write and re-ranks. Observers are notified
 * after each ranking or when the intent is cleared. Read and write tasks share one single-thread
 * executor, so they run one at a time in the order they were submitted.
 */
package com.mivorio.dev410805.app377024;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ChooserHistoryModel extends DataSetObservable
{
    static final String TAG = ChooserHistoryModel.class.getSimpleName();
    private static final Object registryLock = new Object();
    /**
     * Keyed by history file name and guarded by registryLock; nothing here removes entries, so an
     * instance lives as long as the class does.
     */
    private static final Map registries = new HashMap();
    /**
     * A single thread means a write scheduled after a read cannot overlap it.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private Intent intent;
    final Object lock = new Object();
    private final List activities = new ArrayList();
    /**
     * Oldest first: new records are appended and trimHistory removes from index 0.
     */
    final List historicalRecords = new ArrayList();
    final Context context;
    private HistoryPolicy policy;
    /**
     * Cap on stored records, enforced by trimHistory.
     */
    private int historySize;
    /**
     * needsRead lets getInstance schedule a read; readStarted must be true before
     * addHistoricalRecord schedules a write, or it throws.
     */
    private boolean needsRead;
    private boolean readStarted;
    final String historyFileName;
    boolean historyChanged;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that first calls
     * getInstance for this name.
     */
    final Handler handler;
    private ChooserListener chooserListener;

    private ChooserHistoryModel(Context context, String historyFileName)
    {
        policy = new UsageRanker(this, (byte)0);
        historySize = 50;
        needsRead = true;
        readStarted = false;
        historyChanged = true;
        handler = new Handler();
        // The application context is kept because the instance sits in a static registry and
        // outlives the caller.
        this.context = context.getApplicationContext();
        // Example: "share_history" becomes "share_history.xml", while "a.xml" is kept. A null or
        // empty name is kept unchanged, and then no read or write task is ever scheduled.
        if ((!TextUtils.isEmpty(historyFileName)) && (!historyFileName.endsWith(".xml")))
        {
            this.historyFileName = (historyFileName + ".xml");
            return;
        }
        this.historyFileName = historyFileName;
    }

    public static ChooserHistoryModel getInstance(Context context, String historyFileName)
    {
        synchronized (registryLock)
        {
            // A later call with the same name returns the existing instance, and its context
            // argument is ignored.
            ChooserHistoryModel historyModel = (ChooserHistoryModel)registries.get(historyFileName);
            if (historyModel == null)
            {
                historyModel = new ChooserHistoryModel(context, historyFileName);
                registries.put(historyFileName, historyModel);
            }
            synchronized (historyModel.lock)
            {
                // Both flags are true after construction. After a write, needsRead is true but
                // historyChanged is false, so a re-read waits until something such as
                // markHistoryChanged sets historyChanged again.
                if (historyModel.needsRead && historyModel.historyChanged)
                {
                    // The flags are set before the task is queued, so repeated calls do not
                    // schedule a second read. readStarted is set even for an unnamed model, so
                    // writes do not throw.
                    historyModel.needsRead = false;
                    historyModel.readStarted = true;
                    if (!TextUtils.isEmpty(historyModel.historyFileName))
                    {
                        HistoryReadTask task = new HistoryReadTask(historyModel);
                        executor.execute(task);
                    }
                }
            }
            return historyModel;
        }
    }

    private boolean addHistoricalRecord(HistoricalRecord record)
    {
        boolean added;
        synchronized (lock)
        {
            // ArrayList.add returns true, so this branch runs for every record.
            if (added = historicalRecords.add(record))
            {
                historyChanged = true;
                trimHistory();
                HistoryWriteTask task;
                // Re-entering the same lock is allowed because Java monitors are reentrant.
                synchronized (lock)
                {
                    if (!readStarted)
                    {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    // historyChanged was just set above, so every added record schedules a write.
                    // needsRead is set so that a later getInstance can read again.
                    if (historyChanged)
                    {
                        historyChanged = false;
                        needsRead = true;
                        if (!TextUtils.isEmpty(historyFileName))
                        {
                            task = new HistoryWriteTask(this);
                            executor.execute(task);
                        }
                    }
                }
                // Re-ranks after each new record, which also notifies observers when activities
                // exist.
                updatePolicy();
            }
        }
        return added;
    }

    final void updatePolicy()
    {
        synchronized (lock)
        {
            // With no policy or no activities there is nothing to rank, and observers are not
            // notified.
            if (((policy != null) && (!activities.isEmpty())))
            {
                policy.rank(activities, Collections.unmodifiableList(historicalRecords));
                notifyChanged();
            }
        }
    }

    /**
     * Callers hold lock. Example: 53 records with historySize 50 gives limit 3, so the three
     * oldest records are removed.
     */
    final void trimHistory()
    {
        List records = historicalRecords;
        int limit = records.size() - historySize;
        if (limit > 0)
        {
            historyChanged = true;
            for (int i = 0; i < limit; i++)
            {
                records.remove(0);
            }
        }
    }

    // Marks the history as changed.
    static boolean markHistoryChanged(ChooserHistoryModel model)
    {
        model.historyChanged = true;
        return true;
    }

    public final int getActivityCount()
    {
        synchronized (lock)
        {
            return activities.size();
        }
    }

    /**
     * Matches by identity, so only a ResolveInfo object obtained from this model is found; returns
     * -1 otherwise.
     */
    public final int getActivityIndex(ResolveInfo activity)
    {
        List records = activities;
        int size = records.size();
        for (int i = 0; i < size; i++)
        {
            WeightedResolveInfo resolveInfo = (WeightedResolveInfo)records.get(i);
            if (((resolveInfo.resolveInfo == activity)))
            {
                return i;
            }
        }
        return -1;
    }

    public final ResolveInfo getActivity(int index)
    {
        synchronized (lock)
        {
            return ((WeightedResolveInfo)activities.get(index)).resolveInfo;
        }
    }

    public final void setIntent(Intent intent)
    {
        synchronized (lock)
        {
            // This compares references: passing the same Intent object again does not re-query,
            // even if its contents changed.
            if (this.intent != intent)
            {
                this.intent = intent;
                activities.clear();
                if (this.intent != null)
                {
                    PackageManager packageManager = context.getPackageManager();
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
                    int size = resolveInfos.size();
                    for (int i = 0; i < size; i++)
                    {
                        ResolveInfo resolveInfo = resolveInfos.get(i);
                        activities.add(new WeightedResolveInfo(this, resolveInfo));
                    }
                    // If the query finds nothing, updatePolicy skips ranking and observers are not
                    // told that the list was cleared.
                    updatePolicy();
                }
                else
                {
                    // Clearing the intent empties the list, so observers are notified directly.
                    notifyChanged();
                }
            }
        }
    }

    public final void setChooserListener(ChooserListener listener)
    {
        chooserListener = listener;
    }

    public final Intent chooseActivity(int index)
    {
        // The index refers to the current ranked order.
        WeightedResolveInfo chosenActivity = (WeightedResolveInfo)activities.get(index);
        ComponentName chosenName = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName, chosenActivity.resolveInfo.activityInfo.name);
        Intent choiceIntent = new Intent(intent);
        choiceIntent.setComponent(chosenName);
        // When the listener reports the choice as handled, null is returned and no history record
        // is added.
        if ((chooserListener != null) && chooserListener.isChoiceHandled())
        {
            return null;
        }
        // A plain choice counts with weight 1.0.
        addHistoricalRecord(new HistoricalRecord(chosenName, System.currentTimeMillis(), 1.0F));
        return choiceIntent;
    }

    public final ResolveInfo getDefaultActivity()
    {
        synchronized (lock)
        {
            if (!activities.isEmpty())
            {
                return ((WeightedResolveInfo)activities.get(0)).resolveInfo;
            }
        }
        return null;
    }

    public final void setDefaultActivity(int position)
    {
        WeightedResolveInfo newDefault = (WeightedResolveInfo)activities.get(position);
        WeightedResolveInfo oldDefault = (WeightedResolveInfo)activities.get(0);
        float weight;
        if (oldDefault != null)
        {
            // Example: old default weight 3.0 and new weight 1.5 give a record weight of 3.0 - 1.5
            // + 5 = 6.5, which is 5 more than the gap between them.
            weight = (oldDefault.weight - newDefault.weight) + 5.0F;
        }
        else
        {
            weight = 1.0F;
        }
        ComponentName defaultName = new ComponentName(newDefault.resolveInfo.activityInfo.packageName, newDefault.resolveInfo.activityInfo.name);
        HistoricalRecord historicalRecord = new HistoricalRecord(defaultName, System.currentTimeMillis(), weight);
        addHistoricalRecord(historicalRecord);
    }
}
