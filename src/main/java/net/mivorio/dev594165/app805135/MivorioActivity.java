/*
 * Sets the order in which an audio screen is built. onCreate fills the layout through the subclass
 * hook and may enable Up. onPostCreate passes the colours after the subclass has looked up its
 * views. The first onResume schedules onDelayedAdLoad on a main-thread handler, and onDestroy
 * cancels it. ParentChecker decides Up by looking for a named parent class.
 */
package net.mivorio.dev594165.app805135;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the audio screens. It sets the screen's layout through the {@link #setContentView()}
 * hook, shows Up on the action bar when a parent screen exists, hands the action bar's colours to
 * {@link #onToolbarSwatchReady(int, int)} once the screen's views are looked up, and calls
 * {@link #onDelayedAdLoad()} once, a second after the screen first shows.
 */
public abstract class MivorioActivity extends FragmentActivity {

    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * Bound to the main looper, so onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * An instance field: later onResume calls after a pause don't post again, but a recreated
     * activity is a new instance and posts once more.
     */
    private boolean adLoadPosted;
    /**
     * Kept as one field so that onDestroy can remove exactly this posted runnable.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate, so views can be looked up after super.onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the window exists before the subclass's setContentView hook
        // fills it.
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** The subclass's onCreate has looked up its views by now, so the colours can be applied. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, android.R.attr.colorPrimary, -1), resolveTitleColor());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps onDelayedAdLoad from running on a destroyed screen
        // when it closes within the first second.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen with finish(), returning to whatever lies below it in the back
        // stack rather than starting the parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called by subclasses at the end of their onCreateOptionsMenu(Menu). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Runs once, a second after the screen first shows; subclasses load their ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the action bar's colours are known: its background and its title colour, each
     * -1 when the theme has none.
     */
    protected void onToolbarSwatchReady(int background, int titleColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The action bar title's text colour, -1 without an action bar or a title text colour. */
    private int resolveTitleColor() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return -1;

        // The themed context carries the action bar's own theme, which can differ from the
        // activity's.
        Context context = actionBar.getThemedContext();
        // First lookup: the titleTextStyle resource of the default actionBarStyle; 0 means the
        // style sets none.
        TypedArray a = context.obtainStyledAttributes(null, new int[] { android.R.attr.titleTextStyle },
                android.R.attr.actionBarStyle, 0);
        int appearance = a.getResourceId(0, 0);
        a.recycle();
        if (appearance == 0)
            return -1;

        // Second lookup: the textColor inside that text appearance; a missing colour gives a null
        // ColorStateList.
        a = context.obtainStyledAttributes(appearance, new int[] { android.R.attr.textColor });
        ColorStateList colors = a.getColorStateList(0);
        a.recycle();
        // getDefaultColor is the colour for the default state, ignoring pressed or disabled
        // variants.
        return (colors != null) ? colors.getDefaultColor() : -1;
    }

    /** Tells whether a parent screen of an activity exists in this app. */
    public static class ParentChecker {

        /** True when a class named in the activity's getParentClassNamesArray() exists. */
        public boolean isReachable(Activity activity, String theme) {
            // The activity must be a MivorioActivity, or this cast throws ClassCastException.
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null)
                return false;
            for (String name : names) {
                try {
                    // Class.forName loads and initialises the class; the first name found decides
                    // true, and a missing one only moves the loop on.
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app: try the next one
                }
            }
            return false;
        }
    }
}
