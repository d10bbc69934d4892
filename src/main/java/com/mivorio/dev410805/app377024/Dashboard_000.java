/*
 * Runs the app's home screen: a grid of buttons where tapping one opens the activity named at the
 * same position in a string array of class names. onCreate sets up the action bar, fills the grid
 * from ButtonGridAdapter, and registers this activity as the click listener. The flags simpleMode,
 * showRootView and showShareMenu decide which branches of onCreate, onStart and
 * onCreateOptionsMenu run. Most lifecycle callbacks also hand the activity to LifecycleHooks.
 */
package com.mivorio.dev410805.app377024;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class Dashboard_000 extends SherlockActivity implements AdapterView.OnItemClickListener, ClassNamesProvider {

    /**
     * Static, so all dashboard instances share it; it is read only in the non-simple branch of
     * onCreate, for the "button_grid" setting.
     */
    private static PreferenceHelper settings = new PreferenceHelper();
    /**
     * -1 means no navigation item has been chosen yet; onCreate then replaces it with the helper's
     * default, and onStart reselects whatever index is stored.
     */
    int navigationIndex = -1;
    private boolean simpleMode = true;
    private boolean showRootView = false;
    private boolean showShareMenu = false;
    private ImageView backgroundImage;
    private ButtonGridAdapter adapter = null;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With CLEAR_TOP, if a dashboard is already in the task, the activities above it are
        // closed and that instance comes to the front instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Returns the same array that onItemClick indexes, so callers of the provider see the same
        // class list as the grid.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    public int getClassNamesArrayResId() {
        return R.array.activity_000_classes;
    }
    
    @Override
    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_000_layout);
        
        // The slide-in animation is applied by hand only on API 10 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

            ActionBar ab = this.getSupportActionBar();
            if (ab != null) {
                // In simple mode the bar shows only the app name as its title and the home button
                // is disabled.
                if (simpleMode) {
                    ActionBarHelper.setDisplayOptions(ab, true, false);
                    ActionBarHelper.setTitle(ab, this.getString(R.string.app_name));
                    ab.setHomeButtonEnabled(false);
                } else {
                    // The default index is looked up only while the field still holds -1, so an
                    // index already set is kept.
                    if (navigationIndex == -1) {
                        navigationIndex = ActionBarHelper.getDefaultNavigationIndex(this);
                    }
                    ActionBarHelper.setDisplayOptions(ab, false, settings.getBoolean(this, "button_grid"));
                    ActionBarHelper.setupNavigation(this, ab, navigationIndex);
                }
            }

        GridView gridview = (GridView) findViewById(R.id.gridview);
        if (gridview != null) {
            
            Resources res = getResources();
            if (res != null) {
                // The column count comes from an integer resource; if resources are unavailable, a
                // global layout listener is attached instead.
                gridview.setNumColumns(res.getInteger(R.integer.dashboard_button_columns));
            } else {
                gridview.getViewTreeObserver().addOnGlobalLayoutListener(new DashboardLayoutListener(this));
            }
            
            // Kept in a field because onResume refreshes it and onDestroy releases it; it is
            // created only when the grid view exists.
            adapter = new ButtonGridAdapter(this);
            gridview.setAdapter(adapter);

            gridview.setOnItemClickListener(this);
        }
        if (showRootView) {
            findViewById(R.id.RootView);
            LifecycleHooks.onRootViewCreated();
        }
        AppInitializer.initialize(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 0 is built by DialogFactory; every other id goes to the superclass.
        switch(id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        // The share menu is inflated before the default menu, so its items come first; share
        // history is kept in "share_history.xml".
        if (showShareMenu) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider share = (ShareActionProvider) item.getActionProvider();
                if (share != null) {
                    share.setShareHistoryFileName("share_history.xml");
                    share.setShareIntent(ShareIntentFactory.createShareIntent(this));
                }
            }
        }
        inflater.inflate(R.menu.default_options_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        super.onDestroy();
        
        adapter.release();

        // Release the background image
        if(backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Titles and class names are parallel arrays indexed by grid position: for position 2,
        // classNames[2] is launched with titles[2] as its title. Positions at or past the end of
        // the class array launch nothing.
        String[] titles = this.getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        
        String title = titles[position];
        if (position < classNames.length) {
            ActivityLauncher.launch(this, classNames[position], title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets the first chance at the item; true means it consumed the selection.
        if(ActionBarHelper.onOptionsItemSelected(this, item)) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is refreshed on every resume, so the grid reflects changes made while the
        // screen was away.
        adapter.refresh(this);
        LifecycleHooks.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Navigation exists only outside simple mode, where the stored index is reselected each
        // time the activity starts.
        if (!simpleMode) {
            ActionBar ab = this.getSupportActionBar();
            ActionBarHelper.selectNavigationItem(ab, navigationIndex);
        }
        LifecycleHooks.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Here the hook runs after super, whereas onPause, onDestroy and onBackPressed call their
        // hook before super.
        LifecycleHooks.onStop(this);
    }
}
