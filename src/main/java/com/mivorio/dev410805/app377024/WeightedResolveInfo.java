/*
 * Pairs a ResolveInfo with a mutable float weight so resolved activities can be ordered, heaviest
 * first when weights are non-negative. compareTo, equals and hashCode look only at the weight's
 * bit pattern, so entries for different activities with equal weights compare and hash alike.
 * toString prints the weight's exact binary value.
 */
package com.mivorio.dev410805.app377024;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * A resolved activity paired with a weight used for ordering.
 */
public final class WeightedResolveInfo implements Comparable {

    /**
     * The ResolveInfo of the activity source.
     */
    public final ResolveInfo resolveInfo;

    /**
     * Weight for this activity.
     */
    public float weight;

    public WeightedResolveInfo(ChooserHistoryModel host, ResolveInfo ri) {
        this.host = host;
        resolveInfo = ri;
    }

    final ChooserHistoryModel host;

    @Override
    public int compareTo(Object another) {
        // For non-negative floats the int bits grow with the value; for example, 1.0f is
        // 0x3F800000 and 2.0f is 0x40000000. The difference is therefore positive when the other
        // weight is larger, which puts the heavier entry first.
        return Float.floatToIntBits(((WeightedResolveInfo) another).weight)
                - Float.floatToIntBits(weight);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj == null)
            return false;
        else if (getClass() != obj.getClass())
            return false;
        WeightedResolveInfo other = (WeightedResolveInfo) obj;
        // Bit comparison instead of == makes NaN equal to NaN and 0.0f unequal to -0.0f,
        // consistent with hashCode.
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(weight) + 31;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("resolveInfo:").append(resolveInfo.toString())
          .append("; weight:").append(new BigDecimal(weight));
        sb.append("]");
        return sb.toString();
    }
}
