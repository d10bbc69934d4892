package com.mivorio.dev410805.app377024;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the action bar of the dashboard and the screens and handles the shared options menu
 * (default_options_menu). A screen's navigation index is its position in the dashboard's
 * activity_000_classes array; its title is the dashboard title at that position.
 */
public final class ActionBarHelper {

    private ActionBarHelper() {
    }

    public static int getDefaultNavigationIndex(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return java.util.Arrays.asList(classNames).indexOf(context.getClass().getName());
    }

    public static String getAppTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /** The home screen shows its icon only; every other screen shows home as up. */
    public static void setDisplayOptions(ActionBar actionBar, boolean homeScreen, boolean buttonGrid) {
        actionBar.setDisplayHomeAsUpEnabled(!homeScreen);
        actionBar.setHomeButtonEnabled(!homeScreen);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    public static void setupNavigation(Activity activity, ActionBar actionBar, int index) {
        actionBar.setTitle(getAppTitle(activity, index));
    }

    /** Shows the title of the screen at that index again, as after a restart. */
    public static void selectNavigationItem(ActionBar actionBar, int index) {
        if (actionBar != null && index >= 0) {
            actionBar.setTitle(getAppTitle(actionBar.getThemedContext(), index));
        }
    }

    /** Home goes back to the dashboard; About shows dialog 0. */
    public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.startActivity(Dashboard_000.createIntent(activity));
                return true;
            case R.id.about:
                activity.showDialog(0);
                return true;
            default:
                return false;
        }
    }
}
