package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Action provider of a share menu item (named by the menu's actionProviderClass). Its submenu lists
 * the activities that take the share intent, ranked by the ChooserHistoryModel of the history
 * file. Choosing one starts it with the intent and records the choice, so it ranks higher next
 * time.
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener
{
    private final Context context;
    private String shareHistoryFileName = "share_history.xml";
    /** The activities of the submenu as last shown; an item's id is its index here. */
    private final List shownActivities = new ArrayList();

    public ShareActionProvider(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * Names the file the choices are kept in. Call it before setShareIntent.
     */
    public void setShareHistoryFileName(String shareHistoryFileName)
    {
        this.shareHistoryFileName = shareHistoryFileName;
    }

    /**
     * Sets the intent the chosen activity is started with. Getting the model here starts reading
     * the history before the submenu is first shown.
     */
    public void setShareIntent(Intent shareIntent)
    {
        ChooserHistoryModel.getInstance(context, shareHistoryFileName).setIntent(shareIntent);
    }

    /**
     * No action view: the item shows its own icon and title, and tapping it opens the submenu.
     */
    @Override
    public View onCreateActionView()
    {
        return null;
    }

    @Override
    public boolean hasSubMenu()
    {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu)
    {
        subMenu.clear();
        shownActivities.clear();
        ChooserHistoryModel model = ChooserHistoryModel.getInstance(context, shareHistoryFileName);
        PackageManager packageManager = context.getPackageManager();
        int count = model.getActivityCount();
        for (int i = 0; i < count; i++)
        {
            ResolveInfo activity = model.getActivity(i);
            shownActivities.add(activity);
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(this);
        }
    }

    /**
     * Starts the chosen activity. The model may have reranked since the submenu was shown, so the
     * activity is looked up again by its ResolveInfo.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        ChooserHistoryModel model = ChooserHistoryModel.getInstance(context, shareHistoryFileName);
        int index = model.getActivityIndex((ResolveInfo) shownActivities.get(item.getItemId()));
        if (index >= 0)
        {
            Intent launchIntent = model.chooseActivity(index);
            if (launchIntent != null)
            {
                context.startActivity(launchIntent);
            }
        }
        return true;
    }
}
