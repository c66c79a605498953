/*
 * Robolectric tests of IconSelectorActivity opened from the page bridge. One test checks that the
 * grid lists every IconManager entry with only the first one marked, that tapping it again only
 * shows a toast, and that back finishes the screen. The other confirms icon three and checks that
 * only its alias ends up enabled, finishing the screen before the main looper is idled.
 */
package com.game.pawpaw_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Harness.*;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.tools.IconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/** Job 12: the icon switcher. Its success path ends in System.exit, which no test may reach. */
@RunWith(RobolectricTestRunner.class)
public class IconSelectorTest extends AppTestBase {

    private IconSelectorActivity openFromThePage() {
        MainActivity main = startLoaded(server);
        shadowOf(main).clearNextStartedActivities();
        bridge(main).openIconSelector();
        // openIconSelector only records the start; Robolectric does not launch it, so the intent
        // is checked here and then passed to buildActivity.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(IconSelectorActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(IconSelectorActivity.class, open).setup().get();
    }

    @Test
    public void selectorShowsEveryIconAndMarksTheCurrentOne() {
        IconSelectorActivity selector = openFromThePage();
        GridLayout grid = selector.findViewById(R.id.grid_icons);
        // Six cells, one per IconManager entry, in list order.
        assertEquals(6, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            assertEquals(IconManager.getInstance(selector).getAllIcons().get(i).displayName,
                    ((TextView) cell.findViewById(R.id.icon_name)).getText().toString());
            // Only the first check mark shows, because a fresh start leaves every alias at its
            // manifest default and getCurrentIconId then returns id 1.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.icon_check).getVisibility());
        }

        // Tapping the icon that is already current only shows a toast; no dialog or switch
        // follows.
        grid.getChildAt(0).performClick();
        assertEquals("已经是当前图标", ShadowToast.getTextOfLatestToast());
        selector.findViewById(R.id.btn_back).performClick();
        assertTrue(selector.isFinishing());
    }

    @Test
    public void confirmingAnotherIconEnablesOnlyItsAlias() throws Exception {
        IconSelectorActivity selector = openFromThePage();
        GridLayout grid = selector.findViewById(R.id.grid_icons);
        // Index 2 is the third cell, id 3, whose alias is MainActivityAlias3.
        grid.getChildAt(2).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The switch runs on its own thread; its success is posted to the main looper, which stays
        // paused here until the screen is finishing, so the exit is never reached.
        IconManager icons = IconManager.getInstance(selector);
        // Polls every 10 ms for at most 10 s; the id turns 3 as soon as the worker has enabled
        // alias 3.
        long end = System.currentTimeMillis() + 10_000;
        while (icons.getCurrentIconId() != 3 && System.currentTimeMillis() < end) Thread.sleep(10);
        selector.finish();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, icons.getCurrentIconId());
        PackageManager pm = selector.getPackageManager();
        String[] aliases = {"MainActivityDefault", "MainActivityAlias2", "MainActivityAlias3",
                "MainActivityAlias4", "MainActivityAlias5", "MainActivityAlias6"};
        for (int i = 0; i < aliases.length; i++) {
            int state = pm.getComponentEnabledSetting(new ComponentName(selector, "com.game.pawpaw_play." + aliases[i]));
            // Expects ENABLED at index 2 and DISABLED, not DEFAULT, for the other five, because
            // switchIcon sets each of the other aliases explicitly.
            assertEquals(i == 2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state);
        }
    }
}
