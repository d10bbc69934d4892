/*
 * Scores chooser targets by how often their package appears in the usage history, weighting
 * entries near the end of the history list more heavily, then sorts the results.
 */
package com.mivorio.dev410805.app377024;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class UsageRanker implements HistoryPolicy {
	/**
	 * The map is reused across calls and cleared at the start of each ranking.
	 */
	private final Map scores;
	final ChooserHistoryModel parent;
	
	private UsageRanker(ChooserHistoryModel parent) {
		this.parent = parent;
		scores = new HashMap();
	}

	UsageRanker(ChooserHistoryModel parent, byte unused) {
		this(parent);
	}
	
	@Override
	public final void rank(List results, List history) {
		final Map scores = this.scores;
		scores.clear();
		int count;
		int pos;
		int historyPos;
		WeightedResolveInfo record;
		// Every weight starts at zero and the records are keyed by package name. If two results
		// share a package, only the later one collects weight.
		for (count = results.size(), pos = 0; pos < count; pos++) {
			record = (WeightedResolveInfo) results.get(pos);
			record.weight = 0.0f;
			scores.put( record.resolveInfo.activityInfo.packageName, record);
		}
		float generationWeight = 1.0f;
		for (historyPos = (count = history.size()) - 1; historyPos >= 0; historyPos--) {
			HistoricalRecord item = (HistoricalRecord) history.get(historyPos);
			if ((record = (WeightedResolveInfo) scores.get(item.componentName.getPackageName())) != null) {
				record.weight += generationWeight * item.weight;
				// The multiplier shrinks only on a match. For example, three matched entries with
				// weight 1 add 1 + 0.95 + 0.9025 = 2.8525.
				generationWeight *= 0.95f;
			}
		}
		// The final order comes from WeightedResolveInfo's own comparison.
		Collections.sort(results);
	}
	
}
