/*
 * Checks the dashboard screen after its full setup. The grid holds one button per title in
 * activity_000_titles. Clicking the website entry starts a chooser around a plain-text send, and
 * menu items lead to the about dialog or back to the dashboard. Each test gets a fresh activity
 * from the field initializers, and lifecycle calls are checked through log lines under the
 * LifecycleHooks tag.
 */
package com.mivorio.dev410805.app377024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Field initializers run for each test, so every test starts with its own created, started and
     * resumed dashboard.
     */
    private final ActivityController<Dashboard_000> controller = Robolectric.buildActivity(Dashboard_000.class).setup();
    private final Dashboard_000 dashboard = controller.get();

    private int positionOf(String className) {
        // Index of a screen's class name in the dashboard's list, which is also the grid position
        // of its button; -1 when absent.
        return java.util.Arrays.asList(dashboard.getClassNamesArray(dashboard)).indexOf(className);
    }

    @Test
    public void showsTitleAndOneButtonPerTitle() {
        assertEquals(dashboard.getString(R.string.app_name), dashboard.getSupportActionBar().getTitle());
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, grid.getCount());
        assertEquals(dashboard.getResources().getInteger(R.integer.dashboard_button_columns), grid.getNumColumns());
        TextView button = (TextView) grid.getAdapter().getView(0, null, grid);
        assertEquals(titles[0], button.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so the button shows an icon above
        // its title.
        assertNotNull(button.getCompoundDrawables()[1]);
    }

    @Test
    public void websiteButtonSharesItsAddress() {
        int position = positionOf(Website222039.class.getName());
        GridView grid = (GridView) dashboard.findViewById(R.id.gridview);
        // The click opens no screen of its own: the next started activity is a chooser whose
        // EXTRA_INTENT holds the send.
        grid.performItemClick(null, position, position);
        Intent chooser = org.robolectric.Shadows.shadowOf(dashboard.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(dashboard.getString(R.string.Website222039_webview_content), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unknownClassOpensNothing() {
        // An unknown class name starts nothing, so the started-activity queue stays empty.
        ActivityLauncher.launch(dashboard, "com.mivorio.dev410805.app377024.NoSuchScreen", "none");
        assertNull(org.robolectric.Shadows.shadowOf(dashboard.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aboutMenuItemShowsTheAboutDialog() {
        // The menu id is wrapped into the action-bar library's MenuItem, the type the screens'
        // handler takes.
        MenuItem about = new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(R.id.about));
        assertTrue(dashboard.onOptionsItemSelected(about));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dashboard.getString(R.string.about_message),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void homeOfAScreenLeadsBackToTheDashboard() {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // Registers the created service's binder so that a bind to AudioService from the screen
        // built next is answered.
        org.robolectric.Shadows.shadowOf(dashboard.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(dashboard, AudioService.class), audio.onBind(null));
        Radio68620 screen = Robolectric.buildActivity(Radio68620.class).setup().get();
        MenuItem home = new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.onOptionsItemSelected(home));
        Intent intent = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP must be set on the intent back to the dashboard.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void lifecycleReachesTheHooks() {
        // Setup already resumed once, so a second pass from pause to resume must leave exactly two
        // onResume lines.
        controller.pause().stop().restart().start().resume();
        boolean resumedTwice = ShadowLog.getLogsForTag("LifecycleHooks").stream()
                .filter(l -> l.msg.equals("onResume Dashboard_000")).count() == 2;
        assertTrue(resumedTwice);
    }
}
