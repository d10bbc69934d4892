/*
 * Checks, under Robolectric, that the share action provider lists the plain-text send targets as a
 * submenu, starts the chosen one with the shared text and ranks it first afterwards. It also
 * checks that a second history model on the same history file later ranks that choice first. setUp
 * registers two send targets with the shadow package manager and builds the send intent that both
 * tests use. The first test goes through the inflated menu and the provider, and the second uses
 * ChooserHistoryModel directly.
 */
package com.mivorio.dev410805.app377024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {

    private Application app;
    private Intent send;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        // Exactly two targets are registered, which is why the submenu is expected to hold two
        // items.
        for (String name : new String[] {"mail", "chat"}) {
            ComponentName target = new ComponentName("test." + name, "test." + name + ".Share");
            // The activity is registered before its filter is added, so the filter has an activity
            // to attach to.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
        }
        // The "listen" text is checked again on the intent that the chosen target receives.
        send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "listen");
    }

    /**
     * Targets are compared as package and class name rather than as ActivityInfo objects, since
     * the two models produce separate objects.
     */
    private static ComponentName component(ActivityInfo info) {
        return new ComponentName(info.packageName, info.name);
    }

    /** Opens the share item's submenu the way the action bar does and returns it. */
    private static SubMenu open(MenuBuilder menu, MenuItem shareItem) {
        // Each call fills the submenu from the current ranking, so calling it again after a choice
        // shows the new order.
        menu.performIdentifierAction(shareItem.getItemId(), 0);
        return shareItem.getSubMenu();
    }

    @Test
    public void choosingATargetStartsItAndRanksItFirst() throws Exception {
        // The screens' menu names the provider; inflating it makes the provider and its submenu.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(screen);
        new MenuInflater(screen).inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
        // Keeps this test's choices in a file of its own, apart from the history file of the
        // restart test.
        provider.setShareHistoryFileName("share_rank_test.xml");
        provider.setShareIntent(send);

        SubMenu targets = open(menu, shareItem);
        assertEquals(2, targets.size());
        // The second item is picked, so seeing it first after reopening proves that the ranking
        // moved it up.
        String chosenTitle = targets.getItem(1).getTitle().toString();
        ((MenuItemImpl) targets.getItem(1)).invoke();

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(chosenTitle, started.getComponent().getClassName());
        assertEquals("listen", started.getStringExtra(Intent.EXTRA_TEXT));
        targets = open(menu, shareItem);
        assertEquals(chosenTitle, targets.getItem(0).getTitle().toString());
    }

    /**
     * Exercises a restart: a fresh model on an existing history file has to load that file before
     * its ranking reflects the past choice.
     */
    @Test
    public void historyIsReadBackByANewModelOnTheSameFile() throws Exception {
        ChooserHistoryModel first = ChooserHistoryModel.getInstance(app, "share_restart_test");
        first.setIntent(send);
        // The target is captured before choosing, because the choice itself reorders the model's
        // activities.
        ComponentName chosen = component(first.getActivity(1).activityInfo);
        first.chooseActivity(1);

        // Instances are kept per name as given and ".xml" is appended after, so this is a second
        // instance on the same file, as after a restart; it first ranks without history.
        ChooserHistoryModel second = ChooserHistoryModel.getInstance(app, "share_restart_test.xml");
        assertNotSame(first, second);
        second.setIntent(new Intent(send));
        // The history is read in the background, so the loop polls for up to 5 seconds and idles
        // the main looper so that posted results get delivered.
        long deadline = System.currentTimeMillis() + 5000;
        while (!chosen.equals(component(second.getActivity(0).activityInfo))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(chosen, component(second.getActivity(0).activityInfo));
    }
}
