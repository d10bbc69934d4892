package com.mivorio.dev410805.app377024;

import android.content.ComponentName;

/**
 * One past choice: the chosen activity, when it was chosen and how much it counts.
 */
public final class HistoricalRecord
{
    public final ComponentName componentName;
    public final long time;
    public final float weight;

    public HistoricalRecord(ComponentName componentName, long time, float weight)
    {
        this.componentName = componentName;
        this.time = time;
        this.weight = weight;
    }

    /**
     * Two records are equal when activity, time and weight all match, so a record read back from
     * the file equals the one still held in memory.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        HistoricalRecord other = (HistoricalRecord) obj;
        return componentName.equals(other.componentName) && time == other.time
                && Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public int hashCode()
    {
        int result = componentName.hashCode();
        result = 31 * result + (int) (time ^ (time >>> 32));
        return 31 * result + Float.floatToIntBits(weight);
    }
}
