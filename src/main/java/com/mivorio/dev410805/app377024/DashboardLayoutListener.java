package com.mivorio.dev410805.app377024;

import android.view.ViewTreeObserver;
import android.widget.GridView;

/**
 * Sizes the dashboard grid once it is laid out, when no column count resource is at hand.
 */
final class DashboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Dashboard_000 dashboard;

    DashboardLayoutListener(Dashboard_000 dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onGlobalLayout() {
        GridView gridview = (GridView) dashboard.findViewById(R.id.gridview);
        gridview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        gridview.setNumColumns(GridView.AUTO_FIT);
    }
}
