/*
 * Builds and shows an AlertDialog from collected settings and decides once whether it appears in a
 * full-screen style, by measuring the message or custom view against the smallest usable screen
 * size. Builder gathers the icon, title, message, view, buttons and listeners; Communication reads
 * and changes those same fields directly until show() drops the builder, so every setter has to
 * run before show(). show() inflates the view, picks a theme from the full-screen decision, then
 * creates and shows the AlertDialog. For full-screen dialogs it installs a global-layout listener
 * that pads the panels around system bars and the soft keyboard, hiding relayout jumps behind a
 * drawn picture of the content. Static helpers apply the same padding, theming and listener to
 * AlertDialogs built elsewhere.
 */
package com.cydario.lecturevideos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Communication {

    /**
     * Scale factors selected by index; textSize below derives from them as 18, 13.5 and 9 sp, and
     * setAlertDialogMessageTextSize picks one by the same index, so only 0, 1 and 2 are valid.
     */
    public static final float[] dialogSizeFraction = { 1.00f, 0.75f, 0.50f };
    public static final float[] textSize = { dialogSizeFraction[0] * 18, dialogSizeFraction[1] * 18, dialogSizeFraction[2] * 18 };

    // Alert dialog panel views
    private static final String CONTENT_PANEL = "android:id/contentPanel";
    private static final String CUSTOM_PANEL = "android:id/customPanel";
    private static final String TOP_PANEL = "android:id/topPanel";
    private static final String BUTTON_PANEL = "android:id/buttonPanel";
    /**
     * Resolved at runtime with Resources.getIdentifier using the full "package:type/name" form,
     * which is why null type and package are passed; a name the platform lacks resolves to 0.
     */
    private static final String PARENT_PANEL = "android:id/parentPanel";

    /**
     * Looked up the same way inside the view controller; when either dimension is missing, 24 dp
     * or 48 dp is used instead.
     */
    private static final String STATUS_BAR_HEIGHT = "android:dimen/status_bar_height";
    private static final String NAVIGATION_BAR_HEIGHT = "android:dimen/navigation_bar_height";
    /**
     * Marker text that setFullScreenNeutralButton stores as the neutral button label; show()
     * compares the neutral label with this value by equals to know that the button must get the
     * full-screen icon treatment.
     */
    private static final String fullScreenNeutralButtonText = "\u200B\u200B\u200B";

    /**
     * Views in a custom layout carry these tags to steer the measuring; a view counts only when
     * its class is exactly the searched class and its tag equals the string, so a tagged EditText
     * is not found when TextView is searched. Long-text TextViews are capped at 600 dp wide while
     * measuring.
     */
    public static final String TAG_TEXTVIEW_LONG_TEXT = "TAG_TEXTVIEW_LONG_TEXT";
    /**
     * Every adapter row of a ListView with this tag is added to the estimated height; the
     * partially expanding tag below adds at most five rows.
     */
    public static final String TAG_LISTVIEW_FULLY_EXPAND = "TAG_LISTVIEW_FULLY_EXPAND";
    /**
     * A tagged EditText forces full screen and switches the view controller to its EditText mode,
     * which pads only the button panel for the keyboard.
     */
    public static final String TAG_EDITTEXT_FULL_SCREEN = "TAG_EDITTEXT_FULL_SCREEN";
    public static final String TAG_LISTVIEW_PARTIALLY_EXPAND = "TAG_LISTVIEW_PARTIALLY_EXPAND";
    private static final String TAG = "LectureVideos";
    private static final boolean log = false;

    // Show full screen unless the details will fit
    private enum FullScreen {Will, Undecided, Wont}
    /**
     * Because this is Wont, any setIcon call makes the dialog non full screen, overrides an
     * earlier showFullScreen call and stops willShowFullScreen() from measuring.
     */
    private static final FullScreen fullScreenWithIcon = FullScreen.Wont;
    /**
     * Starts Undecided; willShowFullScreen() resolves it on its first call and caches it, while
     * showFullScreen and setIcon set it directly, which also skips the measuring.
     */
    private FullScreen fullScreen = FullScreen.Undecided;

    // What the view controller adjusts: the whole view or only the button panel for an EditText
    private enum ControlMode {View, EditText}

    /**
     * Holds every setting until show(). Communication keeps this object itself rather than a copy,
     * so Builder calls made after create() still affect the dialog. Resource-id overloads resolve
     * their text at once through context.getText.
     */
    public static class Builder {
        private final Context context;

        private int iconResId = 0;
        private Drawable icon = null;
        private CharSequence title = null;
        private CharSequence message = null;
        private int viewResId = 0;
        private View view = null;
        private boolean cancelable = false;
        private DialogInterface.OnCancelListener onCancelListener = null;
        private DialogInterface.OnDismissListener onDismissListener = null;

        private CharSequence positiveButtonText = null;
        private DialogInterface.OnClickListener positiveButtonOnClickListener = null;
        private CharSequence neutralButtonText = null;
        private DialogInterface.OnClickListener neutralButtonOnClickListener = null;
        private CharSequence negativeButtonText = null;
        private DialogInterface.OnClickListener negativeButtonOnClickListener = null;

        public Builder(Context context) {
            this.context = context;
        }
        public Builder setTitle(int titleId) {
            this.title = context.getText(titleId);
            return this;
        }
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }
        public Builder setMessage(int messageId) {
            this.message = context.getText(messageId);
            return this;
        }
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }
        /**
         * The resource id and the View are mutually exclusive: each setView clears the other, so
         * the last call wins. A resource id is inflated only inside show().
         */
        public Builder setView(int viewId) {
            this.viewResId = viewId;
            this.view = null;
            return this;
        }
        public Builder setView(View view) {
            this.viewResId = 0;
            this.view = view;
            return this;
        }
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener= onCancelListener;
            return this;
        }
        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }
        public Builder setPositiveButton(int textId, final DialogInterface.OnClickListener onClickListener) {
            positiveButtonText = context.getText(textId);
            positiveButtonOnClickListener = onClickListener;
            return this;
        }
        public Builder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener onClickListener) {
            positiveButtonText = text;
            positiveButtonOnClickListener = onClickListener;
            return this;
        }
        public Builder setNeutralButton(int textId, final DialogInterface.OnClickListener onClickListener) {
            neutralButtonText = context.getText(textId);
            neutralButtonOnClickListener = onClickListener;
            return this;
        }
        public Builder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener onClickListener) {
            neutralButtonText = text;
            neutralButtonOnClickListener = onClickListener;
            return this;
        }
        /**
         * Only takes effect on API 21 and above; on older versions no neutral button is added at
         * all. The marker text is never shown: handleFullScreenNeutralButton either hides the
         * button or replaces its label with an icon.
         */
        public Builder setFullScreenNeutralButton(final DialogInterface.OnClickListener onClickListener) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                neutralButtonText = fullScreenNeutralButtonText;
                neutralButtonOnClickListener = onClickListener;
            }
            return this;
        }
        public Builder setNegativeButton(int textId, final DialogInterface.OnClickListener onClickListener) {
            negativeButtonText = context.getText(textId);
            negativeButtonOnClickListener = onClickListener;
            return this;
        }
        public Builder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener onClickListener) {
            negativeButtonText = text;
            negativeButtonOnClickListener = onClickListener;
            return this;
        }
        /**
         * The constructor resolves the panel ids once here; nothing is shown until show().
         */
        public Communication create() {
            return new Communication(this);
        }
    }

    public Communication(Builder builder) {
        // The builder is kept so that the setters below can keep changing it; show() sets it to
        // null when done.
        this.builder = builder;

        // Get view resource IDs
        Resources res = builder.context.getResources();
        parentPanelId = res.getIdentifier(PARENT_PANEL, null, null);
        topPanelId = res.getIdentifier(TOP_PANEL, null, null);
        contentPanelId = res.getIdentifier(CONTENT_PANEL, null, null);
        customPanelId = res.getIdentifier(CUSTOM_PANEL, null, null);
        buttonPanelId = res.getIdentifier(BUTTON_PANEL, null, null);
    }

    // Recursive search
    private static <T extends View> List<T> getViewsWithClassAndTagRecursive(ViewGroup view, final Class<T> clz, Object tag) {
        List<T> views = new ArrayList<>();

        for(int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child != null) {
                // Recurse
                if (child instanceof ViewGroup) {
                    views.addAll(getViewsWithClassAndTagRecursive((ViewGroup) child, clz, tag));
                }
                if (child.getTag() != null && child.getClass().equals(clz) && child.getTag().equals(tag)) {
                    views.add(clz.cast(child));
                }
            }
        }

        return views;
    }

    /**
     * Appends the root itself, if it matches, after all of its descendants.
     */
    private static <T extends View> List<T> getViewsWithClassAndTag(ViewGroup view, final Class<T> clz, Object tag) {

        List<T> views = new ArrayList<>(getViewsWithClassAndTagRecursive(view, clz, tag));

        if (view.getTag() != null && view.getClass().equals(clz) && view.getTag().equals(tag)) {
            views.add(clz.cast(view));
        }

        return views;
    }

    /**
     * Returns the first match in the search order above, or null when there is none; an empty
     * result never throws.
     */
    private static <T extends View> T getViewWithClassAndTag(ViewGroup rootView, Class<T> clz, Object tag) {

        List<T> viewsWithClassAndTag = getViewsWithClassAndTag(rootView, clz, tag);
        T view = null;
        if (viewsWithClassAndTag.size() > 0) {
            view = viewsWithClassAndTag.get(0);
        }

        return view;
    }

    /**
     * Checks a package-manager system feature, and only on API 24 and above; older versions always
     * report false.
     */
    private static boolean isChromebookDevice(Context context) {
        boolean isChromebookDevice = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isChromebookDevice = context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        }

        return isChromebookDevice;
    }

    private final int parentPanelId;
    private final int topPanelId;
    private final int contentPanelId;
    private final int customPanelId;
    private final int buttonPanelId;

    /**
     * Setters that write into builder must run before show(), because show() sets it to null at
     * its end.
     */
    private Builder builder; // Keep for lazy loading, but remove after use

    /**
     * Set by willShowFullScreen() when the custom view contains a tagged EditText; a non-null
     * value puts the view controller into EditText mode.
     */
    private EditText editTextFullScreen;

    private AlertDialog alertDialog = null;
    private OnPauseListener onPauseListener = null;
    /**
     * Only captured when the builder context is an Activity; configurationChanged needs it to read
     * the activity window size.
     */
    private Activity onConfigurationChangedActivity = null;
    private OnConfigurationChangedListener onConfigurationChangedListener = null;

    /**
     * Read by setSoftInputMode when show() creates the dialog.
     */
    private boolean hideSoftKeyboard = true;
    /**
     * When set, the view controller makes no system-bar adjustments at all.
     */
    private boolean noSystemUI = false;

    /**
     * Called only from pause(), which the host has to forward.
     */
    public static interface OnPauseListener {
        public void onPause();
    }

    public static interface OnConfigurationChangedListener {
        public void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * These setters write into builder and therefore only work before show().
     */
    public void setIcon(int resId) {
        builder.iconResId = resId;
        builder.icon = null;
        if (fullScreenWithIcon != FullScreen.Undecided) fullScreen = fullScreenWithIcon;
    }

    public void setIcon(Drawable drawable) {
        builder.iconResId = 0;
        builder.icon = drawable;
        if (fullScreenWithIcon != FullScreen.Undecided) fullScreen = fullScreenWithIcon;
    }

    public void setTitle(int resId) {
        builder.title = builder.context.getText(resId);
    }

    public void setTitle(CharSequence title) {
        builder.title = title;
    }

    public void setMessage(int resId) {
        builder.message = builder.context.getText(resId);
    }

    public void setMessage(CharSequence message) {
        builder.message = message;
    }

    public void setView(View view) {
        builder.viewResId = 0;
        builder.view = view;
    }

    public void setCancelable(boolean cancelable) {
        builder.cancelable = cancelable;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        builder.onCancelListener = onCancelListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        builder.onDismissListener = onDismissListener;
    }

    public void setOnPauseListener(OnPauseListener onPauseListener) {
        this.onPauseListener = onPauseListener;
    }

    /**
     * Also remembers the Activity so that configurationChanged can compare the activity window
     * size with the new configuration.
     */
    public void setOnConfigurationChangedListener(OnConfigurationChangedListener onConfigurationChangedListener) {
        this.onConfigurationChangedListener = onConfigurationChangedListener;
        if (builder.context instanceof Activity) {
            onConfigurationChangedActivity = (Activity)builder.context;
        }
    }

    /**
     * Overrides the measured decision; willShowFullScreen() no longer measures afterwards.
     */
    public void showFullScreen(boolean showFullScreen) {
        fullScreen = showFullScreen ? FullScreen.Will : FullScreen.Wont;
    }

    public void hideSoftKeyboard(boolean hideSoftKeyboard) {
        this.hideSoftKeyboard = hideSoftKeyboard;
    }

    public void noSystemUI() {
        noSystemUI = true;
    }

    /**
     * Finds the smallest relevant size (display, real display, configured screen, explicit
     * activity window), measures the message at 18 sp within that size minus 64 dp, and adds fixed
     * room for the title, buttons and padding. Example at density 2 on a 1080 by 1920 display:
     * maxWidth is 952 px, the added room is 424 px, so a text taller than 656 px gives full
     * screen.
     */
    public static boolean willShowFullScreen(Context context, CharSequence message) {
        boolean isChromebookDevice = isChromebookDevice(context);

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int minSize = Math.min(dm.widthPixels, dm.heightPixels);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Use real dimensions if available
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics realMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
            // Takes the shorter side but at most half the longer side; a 1440 by 2560 display
            // gives min(1440, 1280) = 1280.
            int realMinSize = Math.min(Math.min(realMetrics.widthPixels, realMetrics.heightPixels), Math.max(realMetrics.widthPixels, realMetrics.heightPixels) / 2);
            if (realMinSize < minSize) minSize = realMinSize;

            if (isChromebookDevice) {
                // On Chromebooks also limit to the configured screen size
                Configuration configuration = resources.getConfiguration();
                // Configured sizes are in dp, so multiplying by density gives pixels comparable
                // with the other sizes.
                int configMinSize = Math.min((int)(configuration.screenWidthDp * dm.density), (int)(configuration.screenHeightDp * dm.density));
                if (configMinSize < minSize) minSize = configMinSize;
            }
        }

        if (context instanceof Activity) {
            Window window = ((Activity)context).getWindow();
            if (window != null) {
                android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
                if (layoutParams != null) {
                    int width = layoutParams.width;
                    int height = layoutParams.height;
                    // Only explicit pixel sizes count; MATCH_PARENT and WRAP_CONTENT are negative
                    // constants and are skipped.
                    if (width > 0 && height > 0) {
                        int activitySize = Math.min(width, height);
                        if (activitySize < minSize) minSize = activitySize;
                    }
                }
            }
        }

        // Horizontal room taken from the text width for the dialog's side padding.
        int contentPadding = (int)(64 * dm.density);

        int maxWidth = minSize - contentPadding;
        // The shorter side limits the height too, so the result is the same in both orientations.
        int maxHeight = minSize;

        // Get actual text glyph width
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setMaxWidth(maxWidth);
        textView.setSingleLine(false);
        textView.setTextSize(textSize[0]);
        textView.setText(message);

        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), ViewGroup.LayoutParams.WRAP_CONTENT);

        // When isChromebookDevice reports true, 24 dp instead of 72 dp is added for the top area,
        // plus 140 dp in either case.
        return textView.getMeasuredHeight() + (int)(((isChromebookDevice ? 24 : 72) + 140) * dm.density) > maxHeight; // add approximate height of top, buttons, and panel padding
    }

    /**
     * Measures the view without constraints and returns true if it is too wide (its width plus 64
     * dp reaches the smaller of minSize and 720 dp) or too tall (its height plus fixed room for
     * title, buttons and padding, plus estimated extra ListView rows, exceeds minSize). minSize is
     * found exactly as in the message version.
     */
    public static boolean willShowFullScreen(final View view) {

        Context context = view.getContext();
        boolean isChromebookDevice = isChromebookDevice(context);

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int minSize = Math.min(dm.widthPixels, dm.heightPixels);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Use real dimensions if available
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics realMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
            int realMinSize = Math.min(Math.min(realMetrics.widthPixels, realMetrics.heightPixels), Math.max(realMetrics.widthPixels, realMetrics.heightPixels) / 2);
            if (realMinSize < minSize) minSize = realMinSize;

            if (isChromebookDevice) {
                // On Chromebooks also limit to the configured screen size
                Configuration configuration = resources.getConfiguration();
                int configMinSize = Math.min((int)(configuration.screenWidthDp * dm.density), (int)(configuration.screenHeightDp * dm.density));
                if (configMinSize < minSize) minSize = configMinSize;
            }
        }

        if (context instanceof Activity) {
            Window window = ((Activity)context).getWindow();
            if (window != null) {
                android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
                if (layoutParams != null) {
                    int width = layoutParams.width;
                    int height = layoutParams.height;
                    if (width > 0 && height > 0) {
                        int activitySize = Math.min(width, height);
                        if (activitySize < minSize) minSize = activitySize;
                    }
                }
            }
        }

        int contentPadding = (int)(64 * dm.density);

        // Limit the width of long texts while measuring
        List<TextView> textViews = null;
        if (view instanceof ViewGroup) {
            textViews = getViewsWithClassAndTag((ViewGroup)view, TextView.class, TAG_TEXTVIEW_LONG_TEXT);
            if (textViews.size() > 0) {
                for (TextView textView : textViews) {
                    // Caps tagged long texts so they wrap instead of making the measured width
                    // grow to one long line.
                    textView.setMaxWidth((int) (600 * dm.density));
                }
            }
        }

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (view instanceof ViewGroup && textViews.size() > 0) {
            for (TextView textView : textViews) {
                // Lifts the cap again after measuring, so the texts lay out with an unlimited
                // maximum width in the dialog.
                textView.setMaxWidth(Integer.MAX_VALUE);
            }
        }

        // Example at density 2 with minSize 1080: the limit is min(1080, 1440) = 1080, so a view
        // 960 px wide plus 128 px padding, 1088, gives full screen.
        if (view.getMeasuredWidth() + contentPadding >= Math.min(minSize, dm.density * 720)) {
            // Expanded width > portrait phone width
            return true;
        }

        // Minimum screen height to fit the item
        int minScreenHeight = view.getMeasuredHeight() + (int)(((isChromebookDevice ? 24 : 72) + 140) * dm.density); // add approximate height of top, buttons, and panel padding

        if (view instanceof ViewGroup) {
            // If vertical expansion is required to fit long ListViews and is greater than available space, then will show as full screen
            ListAdapter listAdapter;
            List<ListView> listViews = getViewsWithClassAndTag((ViewGroup)view, ListView.class, TAG_LISTVIEW_FULLY_EXPAND);
            if (listViews.size() > 0) {
                for (ListView listView : listViews) {
                    listAdapter = listView.getAdapter();
                    if (listAdapter != null && listAdapter.getCount() > 1) {
                        // The measured height is taken as one row: padding and both fading edges
                        // are removed and a divider added, then multiplied by the rows beyond the
                        // first. Example: 120 px, no padding or edges, 2 px divider and 10 items
                        // add 122 * 9 = 1098 px.
                        minScreenHeight += (listView.getMeasuredHeight() - listView.getListPaddingTop() - listView.getListPaddingBottom() - listView.getVerticalFadingEdgeLength() * 2 + listView.getDividerHeight()) * (listAdapter.getCount() - 1);
                    }
                }
            }
            listViews = getViewsWithClassAndTag((ViewGroup)view, ListView.class, TAG_LISTVIEW_PARTIALLY_EXPAND);
            if (listViews.size() > 0) {
                for (ListView listView : listViews) {
                    listAdapter = listView.getAdapter();
                    if (listAdapter != null && listAdapter.getCount() > 1) {
                        // Same estimate but with at most four extra rows: 20 items add min(20, 5)
                        // - 1 = 4 rows.
                        minScreenHeight += (listView.getMeasuredHeight() - listView.getListPaddingTop() - listView.getListPaddingBottom() - listView.getVerticalFadingEdgeLength() * 2 + listView.getDividerHeight()) * (Math.min(listAdapter.getCount(), 5) - 1);
                    }
                }
            }
        }
        if (minScreenHeight > minSize)
            return true;

        return false;
    }

    /**
     * Decides once and caches. A message is measured first; a view is then searched for the tagged
     * EditText, and is measured only if nothing is decided yet, so when both are set the message
     * result stands unless the EditText is found. show() calls this only after inflating, so a
     * resource-id view is included; an earlier call would decide without it.
     */
    public boolean willShowFullScreen() {
        if (fullScreen == FullScreen.Undecided) {
            if (builder.message != null) fullScreen = willShowFullScreen(builder.context, builder.message) ? FullScreen.Will : FullScreen.Wont;
            if (builder.view != null) {
                if (builder.view instanceof ViewGroup) {
                    editTextFullScreen = getViewWithClassAndTag((ViewGroup) builder.view, EditText.class, TAG_EDITTEXT_FULL_SCREEN);
                    if (editTextFullScreen != null) fullScreen = FullScreen.Will;
                }
                if (fullScreen == FullScreen.Undecided) fullScreen = willShowFullScreen(builder.view) ? FullScreen.Will : FullScreen.Wont;
            }
        }
        return fullScreen == FullScreen.Will;
    }

    /**
     * ADJUST_RESIZE lets the dialog window shrink for the keyboard, which is what the layout
     * listener observes; ALWAYS_HIDDEN also keeps the keyboard closed when the dialog takes focus.
     * Failures are ignored.
     */
    private void setSoftInputMode() {
        try {
            alertDialog.getWindow().setSoftInputMode(hideSoftKeyboard ?
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE :
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {
        } catch (Error err) {
        }
    }

    /**
     * Installs a global-layout listener on the shown dialog's parent panel. On the first layout it
     * records the original backgrounds and paddings; on each later layout it compares the root
     * height, the parent panel height, the space the panel leaves in its outer view and the
     * keyboard height, then changes bottom paddings to match. Each change is hidden behind a short
     * swap of the content for a picture of it.
     */
    private static void setViewController(final AlertDialog alertDialog, final View dialogView, final HorizontalScrollView dialogHorizontalScrollView, final EditText dialogEditText, final int parentPanelId, final int contentPanelId, final int buttonPanelId, final boolean noSystemUI) {
        try {

            final Context context = alertDialog.getContext();

            final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            final Resources res = context.getResources();
            final float density = res.getDisplayMetrics().density;
            // System bar sizes
            final int idStatusBarHeight = res.getIdentifier(STATUS_BAR_HEIGHT, null, null);
            // Fallbacks in dp when the platform dimension is missing; at density 2 the status bar
            // becomes 48 px.
            final int statusBarHeight = idStatusBarHeight > 0 ? res.getDimensionPixelOffset(idStatusBarHeight) : (int)(24 * density);
            final int idNavigationBarHeight = res.getIdentifier(NAVIGATION_BAR_HEIGHT, null, null);
            final int navigationBarHeight = idNavigationBarHeight > 0 ? res.getDimensionPixelOffset(idNavigationBarHeight) : (int)(48 * density);
            // The bar heights are only tested for being positive; noSystemUI switches all
            // system-bar handling off.
            final boolean systemUIVisible = !noSystemUI && (statusBarHeight > 0 || navigationBarHeight > 0);
            // Height changes above this, 384 px at density 2, are treated as the soft keyboard
            // rather than as ordinary layout differences.
            final int softKeyboardMinHeight = (int)(192 * density);
            // 8 dp below API 14 and 16 dp otherwise, matching setFullScreenDialogPadding; used to
            // clip the picture on the right.
            final int  fullScreenDialogPaddingLeftRight = (int)((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 16 : 8 : 16) * density);
            final int fullScreenDialogPaddingBottom = (int)(0 * density);
            // Get themed backgrounds
            final Drawable themeSystemUIBackground = LectureVideos.getDrawable(context, R.drawable.theme_systemui_background);
            // API 21 and above use a drawable; older versions use the theme background color
            // attribute with a fallback color.
            final Drawable themeBackground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? LectureVideos.getDrawable(context, R.drawable.theme_background) : new ColorDrawable(LectureVideos.getAttributeColor(context, android.R.attr.colorBackground, R.color.theme_black_background));

            final View buttonPanelView =  alertDialog.findViewById(buttonPanelId);
            // Without a given view, as for message dialogs, the content panel is controlled.
            final View controlledView = dialogView != null ? dialogView : alertDialog.findViewById(contentPanelId);
            // Horizontal scrolling only matters when a custom view was given.
            final HorizontalScrollView controlledHorizontalScrollView = dialogView != null ? dialogHorizontalScrollView : null;

            ControlMode controlMode = dialogEditText != null ? ControlMode.EditText : ControlMode.View;

            final View parentPanelView = alertDialog.findViewById(parentPanelId);
            // The parent panel's parent: its height is the space the dialog may fill, and it
            // receives the layered system-bar background.
            final View outerView = (View) parentPanelView.getParent();
            final View rootView = parentPanelView.getRootView();

            final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(
            ) {
                // Original backgrounds, recorded on the first layout and put back when the picture
                // is removed.
                private Drawable buttonPanelBackground = null;
                private Drawable parentPanelBackground = null;

                private int buttonPanelPaddingLeft = 0;
                private int buttonPanelPaddingTop = 0;
                private int buttonPanelPaddingRight = 0;
                private int buttonPanelPaddingBottom = 0;
                private int parentPanelPaddingLeft = 0;
                private int parentPanelPaddingTop = 0;
                private int parentPanelPaddingRight = 0;
                private int parentPanelPaddingBottom = 0;

                // Extra parent-panel padding for system bars that overlap the window; the same
                // values inset the theme background in handleOuterViewBackground.
                private boolean parentPanelPaddingAdjust = false;
                private int parentPanelPaddingAdjustLeft = 0;
                private int parentPanelPaddingAdjustTop = 0;
                private int parentPanelPaddingAdjustRight = 0;
                private int parentPanelPaddingAdjustBottom = 0;

                private int controlledViewPaddingLeft = 0;
                private int controlledViewPaddingTop = 0;
                private int controlledViewPaddingRight = 0;
                private int controlledViewPaddingBottom = 0;
                // Where the picture sits inside the parent panel; -1 for both means it has to be
                // measured before drawing.
                private int controlledViewPictureOffsetLeft = -1;
                private int controlledViewPictureOffsetTop = -1;
                // Display size when the picture was last drawn; a change means the picture is
                // drawn without honoring horizontal scroll.
                private int controlledViewPictureMaxWidth = -1;
                private int controlledViewPictureMaxHeight = -1;
                private Drawable controlledViewPictureDrawable = null;
                // Set when the root size changes, so the horizontal scroll is reset to 0 once the
                // content is shown again.
                private boolean controlledHorizontalScrollViewScroll = false;

                // -1 until the first layout, which records all original values.
                private int rootHeight = -1;
                // Space between the outer view and the parent panel that is accepted as normal and
                // not filled with padding.
                private int naturalDifference = 0;
                // Panel height after the last growth; 0 forces the next layout to take the growth
                // branch again.
                private int parentPanelHeight = 0;
                private final Rect rect = new Rect();

                // Each call increments its counter and its delayed runnable keeps the value it
                // saw, so only the newest of overlapping calls acts. Example: calls at 0 and 150
                // ms; at 200 ms the first runnable sees 1 against 2 and does nothing, and at 350
                // ms the second one restores.
                private long buttonPanelCounter = 0;
                private long controlledViewCounter = 0;
                private long controlledEditTextCounter = 0;

                // Only runs after handleSystemUIVisibility found an overlap: the system-UI
                // background fills the outer view and the theme background is inset by the bar
                // paddings, so the bar areas show the system-UI background.
                private void handleOuterViewBackground() {

                    if (parentPanelPaddingAdjust) {
                        try {
                            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{themeSystemUIBackground, themeBackground});
                            layerDrawable.setLayerInset(0, 0, 0, 0, 0);
                            layerDrawable.setLayerInset(1, parentPanelPaddingAdjustLeft, parentPanelPaddingAdjustTop, parentPanelPaddingAdjustRight, parentPanelPaddingAdjustBottom);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                outerView.setBackground(layerDrawable);
                            } else {
                                outerView.setBackgroundDrawable(layerDrawable);
                            }
                        } catch (Exception err) {
                        } catch (Error err) {
                        }
                    }
                }

                // On API 24 and above uses real display metrics; if the outer view's visible area
                // reaches past the display bottom or right, the navigation bar overlaps, and the
                // parent panel is padded by its height on that side, plus the status bar height on
                // top when the window starts at y 0.
                private void handleSystemUIVisibility() {

                    if (systemUIVisible) {

                        final DisplayMetrics dm;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            dm = new DisplayMetrics();
                            windowManager.getDefaultDisplay().getRealMetrics(dm);
                        } else {
                            dm = context.getResources().getDisplayMetrics();
                        }

                        // Check if the navigation bar overlaps the window
                        outerView.getGlobalVisibleRect(rect);
                        // Example: display height 1920 and outer view bottom at 2016 means the bar
                        // overlaps at the bottom.
                        boolean systemUINavigationBarVisibleBottom = navigationBarHeight > 0 && rect.bottom > dm.heightPixels;
                        boolean systemUINavigationBarVisibleRight = navigationBarHeight > 0 && rect.right > dm.widthPixels;

                        if (systemUINavigationBarVisibleBottom || systemUINavigationBarVisibleRight) {

                            // Only a window starting at the very top lies under the status bar.
                            boolean adjustTop = statusBarHeight > 0 && rect.top == 0;

                            handleButtonPanelVisibility();

                            // Offset of the controlled view relative to the parent panel
                            if (parentPanelView instanceof ViewGroup) {
                                controlledView.getDrawingRect(rect);
                                ((ViewGroup) parentPanelView).offsetDescendantRectToMyCoords(controlledView, rect);
                                controlledViewPictureOffsetLeft = rect.left;
                                controlledViewPictureOffsetTop = rect.top;
                            } else {
                                int[] viewLocation = new int[]{0, 0};
                                controlledView.getLocationOnScreen(viewLocation);
                                int[] position = new int[]{0, 0};
                                parentPanelView.getLocationOnScreen(position);
                                controlledViewPictureOffsetLeft = viewLocation[0] - position[0];
                                controlledViewPictureOffsetTop = viewLocation[1] - position[1];
                            }
                            // Removes the previous adjustment and adds the new one below, so the
                            // picture offset stays right across the padding change. Example: old
                            // top adjustment 0, measured top 100 and status bar 48 give 148.
                            controlledViewPictureOffsetLeft -= parentPanelPaddingAdjustLeft;
                            controlledViewPictureOffsetTop -= parentPanelPaddingAdjustTop;

                            parentPanelPaddingAdjust = true;
                            parentPanelPaddingAdjustLeft = 0;
                            parentPanelPaddingAdjustTop = adjustTop ? statusBarHeight : 0;
                            parentPanelPaddingAdjustRight = systemUINavigationBarVisibleRight ? navigationBarHeight : 0;
                            parentPanelPaddingAdjustBottom = systemUINavigationBarVisibleBottom ? navigationBarHeight : 0;

                            controlledViewPictureOffsetLeft += parentPanelPaddingAdjustLeft;
                            controlledViewPictureOffsetTop += parentPanelPaddingAdjustTop;

                            // Built from the recorded original paddings, so repeated calls do not
                            // add up.
                            parentPanelView.setPadding(parentPanelPaddingLeft + parentPanelPaddingAdjustLeft, parentPanelPaddingTop + parentPanelPaddingAdjustTop, parentPanelPaddingRight + parentPanelPaddingAdjustRight, parentPanelPaddingBottom + parentPanelPaddingAdjustBottom);
                            parentPanelView.requestLayout();

                            handleOuterViewBackground();
                        }
                    }
                }

                // Hides the buttons while the layout settles; the runnable shows them 200 ms after
                // the latest call.
                private void handleButtonPanelVisibility() {
                    // Make counter value for this animation unique
                    buttonPanelCounter++;

                    // Hide and show again after 200 ms unless hidden again meanwhile
                    buttonPanelView.setVisibility(View.INVISIBLE);
                    buttonPanelView.postDelayed(
                        new Runnable() {

                            final long actionButtonPanelCounter = buttonPanelCounter;

                            @Override
                            public void run() {
                                if (actionButtonPanelCounter == buttonPanelCounter) buttonPanelView.setVisibility(View.VISIBLE);
                            }
                        },
                        200
                    );

                }

                // If the controlled view is visible, records it into a Picture clipped to the
                // display, sets that as the parent panel background on top of the original one,
                // and hides the view, so the screen looks unchanged while paddings move. If it is
                // already hidden, only moves the picture when the view's offset changed. 200 ms
                // after the latest call the view and backgrounds come back.
                private void handleControlledViewVisibility() {
                    // Make counter value for this animation unique
                    controlledViewCounter++;

                    if (controlledView.getVisibility() == View.VISIBLE) {
                        // Replace the view by a picture of it drawn as background of the parent panel
                        try {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // The button panel gets the theme background so the picture behind
                                // it does not show through.
                                buttonPanelView.setBackground(themeBackground);
                            } else {
                                buttonPanelView.setBackgroundDrawable(themeBackground);
                            }

                            // handleSystemUIVisibility may already have set the offset; otherwise
                            // it is measured here.
                            if (controlledViewPictureOffsetLeft == -1 && controlledViewPictureOffsetTop == -1) {
                                if (parentPanelView instanceof ViewGroup) {
                                    controlledView.getDrawingRect(rect);
                                    ((ViewGroup) parentPanelView).offsetDescendantRectToMyCoords(controlledView, rect);
                                    controlledViewPictureOffsetLeft = rect.left;
                                    controlledViewPictureOffsetTop = rect.top;
                                } else {
                                    int[] view = new int[]{0, 0};
                                    controlledView.getLocationOnScreen(view);
                                    int[] position = new int[]{0, 0};
                                    parentPanelView.getLocationOnScreen(position);
                                    controlledViewPictureOffsetLeft = view[0] - position[0];
                                    controlledViewPictureOffsetTop = view[1] - position[1];
                                }
                            }

                            DisplayMetrics dm = context.getResources().getDisplayMetrics();
                            boolean dmChanged = dm.widthPixels != controlledViewPictureMaxWidth || dm.heightPixels != controlledViewPictureMaxHeight;
                            if (dmChanged) {
                                controlledViewPictureMaxWidth = dm.widthPixels;
                                controlledViewPictureMaxHeight = dm.heightPixels;
                            }
                            // Clip limits: example with a 1080 px display, offset 32 and side
                            // padding 32 gives right = 1016.
                            int right = controlledViewPictureMaxWidth - controlledViewPictureOffsetLeft - fullScreenDialogPaddingLeftRight;
                            int bottom = controlledViewPictureMaxHeight - controlledViewPictureOffsetTop - fullScreenDialogPaddingBottom;

                            Picture picture = new Picture();
                            Canvas canvas = picture.beginRecording(controlledView.getWidth(), controlledView.getHeight());

                            // After a change of the display size render without horizontal scrolling
                            if (controlledHorizontalScrollView != null && !dmChanged) {
                                int currentLeft = controlledHorizontalScrollView.getScrollX();
                                canvas.clipRect(currentLeft, 0, Math.min(currentLeft + controlledHorizontalScrollView.getWidth(), right), Math.min(controlledView.getHeight(), bottom));
                            } else {
                                canvas.clipRect(0, 0, right, bottom);
                            }
                            controlledView.draw(canvas);
                            picture.endRecording();
                            // Kept so that the move branch below can rebuild the layers at a new
                            // offset without drawing again.
                            controlledViewPictureDrawable = new PictureDrawable(picture);

                            LayerDrawable layerDrawable;
                            // Draw the picture on top of the original background if there is one
                            if (parentPanelBackground != null) {
                                layerDrawable = new LayerDrawable(new Drawable[]{parentPanelBackground, controlledViewPictureDrawable});
                                layerDrawable.setLayerInset(0, 0, 0, 0, 0);
                                layerDrawable.setLayerInset(1, controlledViewPictureOffsetLeft, controlledViewPictureOffsetTop, 0, 0);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    parentPanelView.setBackground(layerDrawable);
                                } else {
                                    parentPanelView.setBackgroundDrawable(layerDrawable);
                                }
                            } else {
                                layerDrawable = new LayerDrawable(new Drawable[]{controlledViewPictureDrawable});
                                layerDrawable.setLayerInset(0, controlledViewPictureOffsetLeft, controlledViewPictureOffsetTop, 0, 0);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    parentPanelView.setBackground(layerDrawable);
                                } else {
                                    parentPanelView.setBackgroundDrawable(layerDrawable);
                                }
                            }
                        } catch (Exception err) {
                        } catch (Error err) {
                        }
                        // Hidden even if drawing failed, since the exceptions above are swallowed.
                        controlledView.setVisibility(View.INVISIBLE);
                    } else {
                        // Follow a moved view with its picture
                        try {
                            boolean update;
                            if (parentPanelView instanceof ViewGroup) {
                                controlledView.getDrawingRect(rect);
                                ((ViewGroup) parentPanelView).offsetDescendantRectToMyCoords(controlledView, rect);
                                // The picture is only rebuilt when the view's offset in the parent
                                // panel actually changed.
                                update = rect.left != controlledViewPictureOffsetLeft || rect.top != controlledViewPictureOffsetTop;
                                if (update) {
                                    controlledViewPictureOffsetLeft = rect.left;
                                    controlledViewPictureOffsetTop = rect.top;
                                }
                            } else {
                                int[] view = new int[]{0, 0};
                                controlledView.getLocationOnScreen(view);
                                int[] position = new int[]{0, 0};
                                parentPanelView.getLocationOnScreen(position);
                                int x = view[0] - position[0];
                                int y = view[1] - position[1];
                                update = x != controlledViewPictureOffsetLeft || y != controlledViewPictureOffsetTop;
                                if (update) {
                                    controlledViewPictureOffsetLeft = x;
                                    controlledViewPictureOffsetTop = y;
                                }
                            }

                            // Move the picture to the new offset
                            if (update) {
                                LayerDrawable layerDrawable;
                                if (parentPanelBackground != null) {
                                    layerDrawable = new LayerDrawable(new Drawable[]{parentPanelBackground, controlledViewPictureDrawable});
                                    layerDrawable.setLayerInset(0, 0, 0, 0, 0);
                                    layerDrawable.setLayerInset(1, controlledViewPictureOffsetLeft, controlledViewPictureOffsetTop, 0, 0);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        parentPanelView.setBackground(layerDrawable);
                                    } else {
                                        parentPanelView.setBackgroundDrawable(layerDrawable);
                                    }
                                } else {
                                    layerDrawable = new LayerDrawable(new Drawable[]{controlledViewPictureDrawable});
                                    layerDrawable.setLayerInset(0, controlledViewPictureOffsetLeft, controlledViewPictureOffsetTop, 0, 0);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        parentPanelView.setBackground(layerDrawable);
                                    } else {
                                        parentPanelView.setBackgroundDrawable(layerDrawable);
                                    }
                                }
                            }
                        } catch (Exception err) {
                        } catch (Error err) {
                        }
                    }

                    // Show the view again after 200 ms unless hidden again meanwhile
                    controlledView.postDelayed(
                        new Runnable() {

                            final long actionControlledViewCounter = controlledViewCounter;

                            @Override
                            public void run() {
                                // Restores originals, re-applies the system-bar background and
                                // clears the offset so the next hide measures it again.
                                if (actionControlledViewCounter == controlledViewCounter) {

                                    controlledView.setVisibility(View.VISIBLE);

                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            parentPanelView.setBackground(parentPanelBackground);
                                            buttonPanelView.setBackground(buttonPanelBackground);
                                        } else {
                                            parentPanelView.setBackgroundDrawable(parentPanelBackground);
                                            buttonPanelView.setBackgroundDrawable(buttonPanelBackground);
                                        }
                                    } catch (Exception err) {
                                    } catch (Error err) {
                                    }

                                    handleOuterViewBackground();

                                    controlledViewPictureDrawable = null;
                                    controlledViewPictureOffsetLeft = -1;
                                    controlledViewPictureOffsetTop = -1;

                                    // Only scrolls back when a root size change set the flag.
                                    if (controlledHorizontalScrollView != null && controlledHorizontalScrollViewScroll) controlledHorizontalScrollView.scrollTo(0, 0);
                                    controlledHorizontalScrollViewScroll = false;
                                }
                            }
                        },
                        200
                    );
                }

                // 200 ms after the latest call, moves the cursor one position back and then
                // restores the selection, so the edit text scrolls the cursor into view once the
                // keyboard is up. Example: selection 5 to 8 becomes 7, then 5 to 8 again. Nothing
                // happens when the selection end is 0.
                private void handleControlledEditTextCursorVisibility() {
                    controlledEditTextCounter++;

                    // Move the selection away and back after 200 ms so that the cursor is scrolled into view
                    dialogEditText.postDelayed(
                        new Runnable() {

                            final long actionControlledEditTextPanelCounter = controlledEditTextCounter;

                            @Override
                            public void run() {
                                if (actionControlledEditTextPanelCounter == controlledEditTextCounter) {
                                    final int selectionStart = dialogEditText.getSelectionStart();
                                    final int selectionEnd = dialogEditText.getSelectionEnd();

                                    if (dialogEditText.getSelectionEnd() > 0) {
                                        dialogEditText.setSelection(dialogEditText.getSelectionEnd() - 1);
                                        dialogEditText.setSelection(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
                                    }
                                }
                            }
                        },
                        200
                    );
                }

                @Override
                public void onGlobalLayout() {
                    try {
                        // Records the originals that every later padding reset goes back to.
                        if (rootHeight == -1) {
                            rootHeight = rootView.getHeight();
                            buttonPanelBackground = buttonPanelView.getBackground();
                            parentPanelBackground = parentPanelView.getBackground();
                            buttonPanelPaddingLeft = buttonPanelView.getPaddingLeft();
                            buttonPanelPaddingTop = buttonPanelView.getPaddingTop();
                            buttonPanelPaddingRight = buttonPanelView.getPaddingRight();
                            buttonPanelPaddingBottom = buttonPanelView.getPaddingBottom();
                            parentPanelPaddingLeft = parentPanelView.getPaddingLeft();
                            parentPanelPaddingTop = parentPanelView.getPaddingTop();
                            parentPanelPaddingRight = parentPanelView.getPaddingRight();
                            parentPanelPaddingBottom = parentPanelView.getPaddingBottom();
                            parentPanelPaddingAdjustLeft = 0; // Default value
                            parentPanelPaddingAdjustTop = 0; // Default value
                            parentPanelPaddingAdjustRight = 0; // Default value
                            parentPanelPaddingAdjustBottom = 0; // Default value
                            controlledViewPaddingLeft = controlledView.getPaddingLeft();
                            controlledViewPaddingTop = controlledView.getPaddingTop();
                            controlledViewPaddingRight = controlledView.getPaddingRight();
                            controlledViewPaddingBottom = controlledView.getPaddingBottom();

                            // Check the system bars on the first layout
                            handleSystemUIVisibility();
                        }

                        // View mode adjusts the content and button panels; EditText mode only pads
                        // the button panel.
                        switch (controlMode) {
                            case View:
                                // The system-bar check runs first because its padding changes the
                                // panel geometry that the resets below rely on.
                                if (rootView.getHeight() != rootHeight) {
                                    // Root size changed, e.g. orientation or system bars
                                    controlledHorizontalScrollViewScroll = true;
                                    rootHeight = rootView.getHeight();
                                    handleSystemUIVisibility(); // Handle first
                                    naturalDifference = 0;
                                    parentPanelHeight = 0;
                                    handleButtonPanelVisibility();
                                    handleControlledViewVisibility();
                                    controlledView.setPadding(controlledViewPaddingLeft, controlledViewPaddingTop, controlledViewPaddingRight, controlledViewPaddingBottom);
                                    controlledView.requestLayout();
                                    buttonPanelView.setPadding(buttonPanelPaddingLeft, buttonPanelPaddingTop, buttonPanelPaddingRight, buttonPanelPaddingBottom);
                                    buttonPanelView.requestLayout();
                                } else if (parentPanelView.getHeight() != parentPanelHeight) {
                                    // Parent panel height changed
                                    if (parentPanelView.getHeight() < parentPanelHeight) {
                                        // The panel shrank: go back to the original padding and
                                        // let the growth branch recompute on the next layout.
                                        naturalDifference = 0;
                                        parentPanelHeight = 0;
                                        handleButtonPanelVisibility();
                                        handleControlledViewVisibility();
                                        controlledView.setPadding(controlledViewPaddingLeft, controlledViewPaddingTop, controlledViewPaddingRight, controlledViewPaddingBottom);
                                        controlledView.requestLayout();
                                    } else {
                                        // The panel grew or was reset: grow the controlled view's
                                        // bottom padding to fill the outer view.
                                        parentPanelHeight = parentPanelView.getHeight();
                                        // Fill the free space of the outer view with bottom padding of the controlled view
                                        int padding = Math.max(controlledView.getPaddingBottom() + outerView.getHeight() - outerView.getPaddingTop() - outerView.getPaddingBottom() - (parentPanelView.getHeight() - parentPanelView.getPaddingTop() - parentPanelView.getPaddingBottom()) - naturalDifference, controlledViewPaddingBottom);
                                        if (padding != controlledView.getPaddingBottom()) {
                                            handleButtonPanelVisibility();
                                            handleControlledViewVisibility();
                                            controlledView.setPadding(controlledViewPaddingLeft, controlledViewPaddingTop, controlledViewPaddingRight, padding);
                                            controlledView.requestLayout();
                                        }
                                    }
                                } else {
                                    // Free height left by the panel inside the outer view, inner
                                    // heights on both sides.
                                    int currentNaturalDifference = outerView.getHeight() - outerView.getPaddingTop() - outerView.getPaddingBottom() - (parentPanelView.getHeight() - parentPanelView.getPaddingTop() - parentPanelView.getPaddingBottom());
                                    if (currentNaturalDifference != naturalDifference) {
                                        // A large jump is treated as keyboard, otherwise it is kept as natural difference
                                        if (currentNaturalDifference - naturalDifference > softKeyboardMinHeight) {
                                            naturalDifference = 0;
                                        } else {
                                            naturalDifference = currentNaturalDifference;
                                        }
                                        parentPanelHeight = 0;
                                        handleButtonPanelVisibility();
                                        handleControlledViewVisibility();
                                        controlledView.setPadding(controlledViewPaddingLeft, controlledViewPaddingTop, controlledViewPaddingRight, controlledViewPaddingBottom);
                                        controlledView.requestLayout();
                                    } else {
                                        // Showing or hiding keyboard
                                        outerView.getWindowVisibleDisplayFrame(rect);
                                        // Visible-frame shortfall minus the padding already added
                                        // to both panels. Example: outer 1920, frame 1200,
                                        // original button padding 16: the first pass gives 720 and
                                        // padding 736; the next gives 1920 - 1200 - 720 = 0, so it
                                        // stays stable; when the keyboard hides it gives -720 and
                                        // the padding returns to 16.
                                        int keyboardHeight = outerView.getHeight() - (rect.bottom - rect.top) - (parentPanelView.getPaddingBottom() - parentPanelPaddingBottom) - (buttonPanelView.getPaddingBottom() - buttonPanelPaddingBottom);
                                        int padding = Math.max(buttonPanelView.getPaddingBottom() + keyboardHeight, buttonPanelPaddingBottom);
                                        if (padding != buttonPanelView.getPaddingBottom()) {
                                            handleButtonPanelVisibility();
                                            buttonPanelView.setPadding(buttonPanelPaddingLeft, buttonPanelPaddingTop, buttonPanelPaddingRight, padding);
                                            buttonPanelView.requestLayout();
                                            // A keyboard taller than the threshold also resets the
                                            // content padding so the content is laid out again
                                            // above it.
                                            if (keyboardHeight > softKeyboardMinHeight) {
                                                naturalDifference = 0;
                                                parentPanelHeight = 0;
                                                handleControlledViewVisibility();
                                                controlledView.setPadding(controlledViewPaddingLeft, controlledViewPaddingTop, controlledViewPaddingRight, controlledViewPaddingBottom);
                                                controlledView.requestLayout();
                                            }
                                        }
                                    }
                                }
                                break;
                            case EditText:
                                // Same root and keyboard handling as View mode, without content
                                // padding; a large keyboard only brings the cursor into view.
                                if (rootView.getHeight() != rootHeight) {
                                    // Root size changed, e.g. orientation or system bars
                                    rootHeight = rootView.getHeight();
                                    handleSystemUIVisibility(); // Handle first
                                    handleButtonPanelVisibility();
                                    buttonPanelView.setPadding(buttonPanelPaddingLeft, buttonPanelPaddingTop, buttonPanelPaddingRight, buttonPanelPaddingBottom);
                                    buttonPanelView.requestLayout();
                                } else {
                                    // Showing or hiding keyboard
                                    outerView.getWindowVisibleDisplayFrame(rect);
                                    int keyboardHeight = outerView.getHeight() - (rect.bottom - rect.top) - (parentPanelView.getPaddingBottom() - parentPanelPaddingBottom) - (buttonPanelView.getPaddingBottom() - buttonPanelPaddingBottom);
                                    int padding = Math.max(buttonPanelView.getPaddingBottom() + keyboardHeight, buttonPanelPaddingBottom);
                                    if (padding != buttonPanelView.getPaddingBottom()) {
                                        handleButtonPanelVisibility();
                                        buttonPanelView.setPadding(buttonPanelPaddingLeft, buttonPanelPaddingTop, buttonPanelPaddingRight, padding);
                                        buttonPanelView.requestLayout();
                                        if (keyboardHeight > softKeyboardMinHeight) {
                                            handleControlledEditTextCursorVisibility();
                                        }
                                    }
                                }
                                break;
                        }
                    } catch (Exception err) {
                    } catch (Error err) {
                    }
                }
            };

            // Registered on the shown dialog, whose panels exist only after show().
            parentPanelView.getViewTreeObserver().addOnGlobalLayoutListener (onGlobalLayoutListener);
        } catch (Exception err) {
        } catch (Error err) {
        }
    }

    /**
     * These overloads pass the instance state and need alertDialog already shown.
     */
    private void setViewController(View view, HorizontalScrollView horizontalScrollView) {
        setViewController(alertDialog, view, horizontalScrollView, editTextFullScreen, parentPanelId, contentPanelId, buttonPanelId, noSystemUI);
    }

    private void setViewController(View view) {
        setViewController(alertDialog, view, null, editTextFullScreen, parentPanelId, contentPanelId, buttonPanelId, noSystemUI);
    }

    private void setViewController() {
        setViewController(alertDialog, null, null, editTextFullScreen, parentPanelId, contentPanelId, buttonPanelId, noSystemUI);
    }

    /**
     * API 21 and above only. In full screen the button is made INVISIBLE, keeping its space;
     * otherwise the label gets the full-screen icon and a left padding that centers it. Example:
     * measured width 176 and icon width 48 give 64. The click listener stays as given.
     */
    private void handleFullScreenNeutralButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (willShowFullScreen()) {
                    neutralButton.setVisibility(View.INVISIBLE);
                } else {

                    neutralButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_fullscreen_dark, 0, 0, 0);
                    neutralButton.setCompoundDrawablePadding(0);

                    Drawable[] neutralButtonDrawables = neutralButton.getCompoundDrawables();
                    Drawable neutralButtonDrawable = neutralButtonDrawables[0];
                    neutralButton.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    neutralButton.setPadding((neutralButton.getMeasuredWidth() - neutralButtonDrawable.getBounds().width()) / 2, neutralButton.getPaddingTop(), neutralButton.getPaddingRight(), neutralButton.getPaddingBottom());
                }
            } catch (Exception err) {
            } catch (Error err) {
            }
        }
    }

    /**
     * Call at most once: it ends by setting builder to null, and a second call fails on the first
     * builder access. The order matters: the view is inflated before the full-screen decision,
     * padding and setView happen before the dialog is shown, and the controllers and backgrounds
     * need the shown panels.
     */
    public void show() {

        // Remove software keyboard
        if (builder.context instanceof Activity) hideSoftKeyboard((Activity)builder.context);

        // Inflate the view if given as resource
        if (builder.viewResId > 0) {
            try {
                LayoutInflater inflater = (LayoutInflater)builder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent; on any failure the view is dropped and the dialog shows
                // without it.
                builder.view = inflater.inflate(builder.viewResId, null);
                builder.viewResId = 0;
            } catch (InflateException err) {
                builder.view = null;
            } catch (Exception err) {
                builder.view = null;
            } catch (Error err) {
                builder.view = null;
            }
        }

        // The full-screen style wins; otherwise a material theme on API 21 and above, or the dark
        // holo theme.
        int dialogTheme = willShowFullScreen() ? R.style.Dialog_Alert_FullScreen : Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.style.Theme_Material_Dialog_Alert_Blue : AlertDialog.THEME_HOLO_DARK;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(builder.context, dialogTheme);

        if (builder.title != null) alertDialogBuilder.setTitle(builder.title);
        if (builder.message != null) alertDialogBuilder.setMessage(builder.message);
        alertDialogBuilder.setCancelable(builder.cancelable);
        if (builder.onCancelListener != null) alertDialogBuilder.setOnCancelListener(builder.onCancelListener);
        if (builder.positiveButtonText != null) alertDialogBuilder.setPositiveButton(builder.positiveButtonText, builder.positiveButtonOnClickListener);
        if (builder.neutralButtonText != null) alertDialogBuilder.setNeutralButton(builder.neutralButtonText, builder.neutralButtonOnClickListener);
        if (builder.negativeButtonText != null) alertDialogBuilder.setNegativeButton(builder.negativeButtonText, builder.negativeButtonOnClickListener);

        alertDialog = alertDialogBuilder.create();
        // The icon setters clear each other, so at most one of these applies.
        if (builder.iconResId > 0) alertDialog.setIcon(builder.iconResId);
        if (builder.icon != null) alertDialog.setIcon(builder.icon);
        if (builder.onDismissListener != null) alertDialog.setOnDismissListener(builder.onDismissListener);
        setSoftInputMode();

        try {

            DisplayMetrics dm = builder.context.getResources().getDisplayMetrics();

            if (builder.view != null) {

                // Replaces the view's own padding with the dialog padding.
                if (willShowFullScreen()) {
                    setFullScreenDialogPadding(builder.view, dm.density);
                } else {
                    setDialogPadding(builder.view, dm.density);
                }
                alertDialog.setView(builder.view);
            }

            alertDialog.show();

            // A message dialog controls the content panel, so no view is passed.
            if (builder.message != null) {
                setAlertDialogMessageTextSize(alertDialog);
                if (willShowFullScreen()) {
                    setViewController();
                }
            }

            if (builder.view != null) {

                if (willShowFullScreen()) {

                    try {

                        boolean setView = true;

                        // For a ScrollView holding a HorizontalScrollView holding a LinearLayout,
                        // the layout is wrapped between two weighted spacers. fillViewport
                        // stretches the wrapper to the scroll view's width, so narrow content is
                        // centered while wider content still scrolls. The controller gets the
                        // original layout.
                        if (builder.view instanceof android.widget.ScrollView) {
                            View scrollViewChild = ((android.widget.ScrollView)builder.view).getChildAt(0);
                            if (scrollViewChild instanceof android.widget.HorizontalScrollView) {
                                android.widget.HorizontalScrollView horizontalScrollViewSaved = (android.widget.HorizontalScrollView)scrollViewChild;
                                View horizontalScrollViewChild = horizontalScrollViewSaved.getChildAt(0);
                                if (horizontalScrollViewChild instanceof LinearLayout) {
                                    // Wrap the content between two weighted spacers to center it horizontally
                                    LinearLayout layoutSaved = (LinearLayout)horizontalScrollViewChild;
                                    horizontalScrollViewSaved.removeView(layoutSaved);

                                    LinearLayout layout = new LinearLayout(builder.context);
                                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    layout.setOrientation(LinearLayout.HORIZONTAL);
                                    View layoutLeft = new View(builder.context);
                                    View layoutRight = new View(builder.context);
                                    LinearLayout.LayoutParams layoutLeftRight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                    layoutLeft.setLayoutParams(layoutLeftRight);
                                    // Both spacers share one LayoutParams with width 0 and weight
                                    // 1, so they split the spare width equally.
                                    layoutRight.setLayoutParams(layoutLeftRight);
                                    layout.addView(layoutLeft);
                                    layout.addView(layoutSaved);
                                    layout.addView(layoutRight);

                                    horizontalScrollViewSaved.addView(layout);

                                    horizontalScrollViewSaved.setFillViewport(true);

                                    setViewController(horizontalScrollViewChild, horizontalScrollViewSaved);

                                    setView = false;
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && builder.view instanceof android.widget.GridView) {
                            // Move the top padding of the grid to the custom panel
                            View customPanelView = alertDialog.findViewById(customPanelId);
                            customPanelView.setPadding(customPanelView.getPaddingLeft(), customPanelView.getPaddingTop() + builder.view.getPaddingTop(), customPanelView.getPaddingRight(), customPanelView.getPaddingBottom());
                            builder.view.setPadding(builder.view.getPaddingLeft(), 0, builder.view.getPaddingRight(), 0);
                        }

                        if (setView) setViewController(builder.view);

                    } catch (Exception err) {
                    } catch (Error err) {
                    }
                }

                // Scroll to the top once laid out
                if (builder.view instanceof ScrollView) {
                    // Posted so the scroll runs after the first layout.
                    final View view = builder.view;
                    view.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                view.scrollTo(0, 0);
                            }
                        }
                    );
                }
            }

            if (willShowFullScreen()) {
                handleFullScreenAlertDialogBackground(alertDialog, parentPanelId, topPanelId, contentPanelId, customPanelId, buttonPanelId);
            }

            if (builder.neutralButtonText != null) {
                // Compared by equals with the marker, so only setFullScreenNeutralButton triggers
                // the icon handling.
                if (builder.neutralButtonText.equals(fullScreenNeutralButtonText)) {
                    handleFullScreenNeutralButton();
                }
            }
        } catch (Exception err) {
        } catch (Error err) {
        }

        builder = null; // Allow dereference to the view
    }

    /**
     * Before show() alertDialog is null; the resulting exception is swallowed, so this does
     * nothing.
     */
    public void dismiss() {
        try {
            alertDialog.dismiss();
        } catch (Exception err) {
        } catch (Error err) {
        }
    }

    public void cancel() {
        try {
            alertDialog.cancel();
        } catch (Exception err) {
        } catch (Error err) {
        }
    }

    /**
     * The host forwards its pause to this; without a listener nothing happens.
     */
    public void pause() {
        if (onPauseListener != null) onPauseListener.onPause();
    }

    /**
     * For a full-screen dialog whose activity window has an explicit size within the new screen
     * size, reports that window size instead. Example: a 1600 by 1000 px window at density 2 is
     * 800 by 500 dp; with a 1280 by 800 dp screen the listener gets 800 by 500, landscape.
     */
    public void configurationChanged(Configuration newConfig) {
        if (onConfigurationChangedListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && fullScreen == FullScreen.Will && onConfigurationChangedActivity != null) {
                // Report the size of the activity window if it is smaller than the screen
                Window window = onConfigurationChangedActivity.getWindow();
                if (window != null) {
                    android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
                    if (layoutParams != null) {
                        int width = layoutParams.width;
                        int height = layoutParams.height;
                        if (width > 0 && height > 0) {
                            DisplayMetrics dm = onConfigurationChangedActivity.getResources().getDisplayMetrics();
                            int controlledWidth = (int)(width / dm.density);
                            int controlledHeight = (int)(height / dm.density);
                            if (controlledWidth <= newConfig.screenWidthDp && controlledHeight <= newConfig.screenHeightDp) {
                                Configuration controlledConfig = new Configuration(newConfig);
                                controlledConfig.orientation = controlledWidth > controlledHeight ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                                controlledConfig.screenWidthDp = controlledWidth;
                                controlledConfig.screenHeightDp = controlledHeight;

                                onConfigurationChangedListener.onConfigurationChanged(controlledConfig); // Return a modified Configuration
                                return;
                            }
                        }
                    }
                }
            }

            onConfigurationChangedListener.onConfigurationChanged(newConfig);
        }
    }


    /**
     * When isChromebookDevice reports true, the outer view gets the theme background and the
     * window turns transparent; below API 21 nine-patch panel backgrounds are cleared; on API 27
     * and above the status and navigation bar colors are set.
     */
    private static void handleFullScreenAlertDialogBackground(AlertDialog alertDialog, int parentPanelId, int topPanelId, int contentPanelId, int customPanelId, int buttonPanelId) {

        try {
            Context context = alertDialog.getContext();
            Window window = alertDialog.getWindow();

            if (isChromebookDevice(context)) {
                // Give the outer view the background and make the window transparent
                View outerView = (View) alertDialog.findViewById(parentPanelId).getParent();
                outerView.setBackgroundResource(R.drawable.theme_background);
                window.setBackgroundDrawableResource(android.R.color.transparent);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Remove nine-patch backgrounds of the panels
                for (int id : new int[]{topPanelId, contentPanelId, customPanelId, buttonPanelId}) {
                    View childView = alertDialog.findViewById(id);
                    if (childView != null) {
                        Drawable drawable = childView.getBackground();
                        if (drawable instanceof NinePatchDrawable) {
                            childView.setBackgroundResource(android.R.color.transparent);
                        }
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Set the status bar and the navigation bar colors
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(LectureVideos.getColor(context, R.color.theme_statusbar_dark_background));
                window.setNavigationBarColor(LectureVideos.getColor(context, R.color.theme_navigationbar_dark_background));
            }
        } catch (Exception err) {
        } catch (Error err) {
        }

    }

    /**
     * Replaces the view's padding: horizontal 24 dp from API 21, 16 dp from API 14, else 0; top 16
     * or 10 dp; bottom 0 or 10 dp. Example at density 2 on API 21: 48, 32, 48, 0 px.
     */
    public static void setDialogPadding(View view, float density) {

        try {
            // Padding depending on the Android version
            int horizontalPadding = (int)((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 24 : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 16 : 0)) * density);
            int verticalTopPadding = (int)((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 16 : 10) * density);
            int verticalBottomPadding = (int)((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 0 : 10) * density);
            view.setPadding(horizontalPadding, verticalTopPadding, horizontalPadding, verticalBottomPadding);

        } catch (Exception err) {
        } catch (Error err) {
        }
    }

    public static void setDialogPadding(View view) {

        setDialogPadding(view, view.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Horizontal 16 dp on API 14 and above, else 8 dp; top 16 dp from API 21, else 10 dp; bottom
     * 0.
     */
    public static void setFullScreenDialogPadding(View view, float density) {

        try {
            int  horizontalPadding = (int)((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 16 : 8) * density);
            int verticalTopPadding = (int)((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 16 : 10) * density);
            int verticalBottomPadding = (int)((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 0 : 0) * density);
            view.setPadding(horizontalPadding, verticalTopPadding, horizontalPadding, verticalBottomPadding);

        } catch (Exception err) {
        } catch (Error err) {
        }
    }

    public static void setFullScreenDialogPadding(View view) {
        setFullScreenDialogPadding(view, view.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * sizeFraction indexes textSize, so 0 gives 18 sp; any other index throws and is swallowed.
     */
    public static void setAlertDialogMessageTextSize(AlertDialog alertDialog, int sizeFraction) {

        try {
            TextView messageTextView = (TextView)alertDialog.findViewById(android.R.id.message);
            if (messageTextView != null) {
                messageTextView.setTextSize(textSize[sizeFraction]);
            }
        } catch (Exception err) {
        } catch (Error err) {
        }
    }

    public static void setAlertDialogMessageTextSize(AlertDialog alertDialog) {
        setAlertDialogMessageTextSize(alertDialog, 0);
    }

    /**
     * For AlertDialogs built elsewhere and already shown: controls the first child of the custom
     * panel, looking inside a FrameLayout wrapper, centering a ScrollView holding a
     * HorizontalScrollView holding a LinearLayout the same way show() does. A missing child falls
     * back to the content panel; a missing custom panel throws and nothing is applied.
     */
    public static void setFullScreenAlertDialogController(AlertDialog alertDialog) {
        try {

            Context context = alertDialog.getContext();
            Resources res = context.getResources();

            int parentPanelId = res.getIdentifier(PARENT_PANEL, null, null);
            int topPanelId = res.getIdentifier(TOP_PANEL, null, null);
            int contentPanelId = res.getIdentifier(CONTENT_PANEL, null, null);
            int customPanelId = res.getIdentifier(CUSTOM_PANEL, null, null);
            int buttonPanelId = res.getIdentifier(BUTTON_PANEL, null, null);

            {
                boolean setView = true;
                ViewGroup contentLayout = (ViewGroup)alertDialog.findViewById(customPanelId);
                View contentView = contentLayout.getChildAt(0);
                // The custom view may be wrapped in a FrameLayout
                if (contentView instanceof FrameLayout) {
                    contentView = ((FrameLayout)contentView).getChildAt(0);
                }
                if (contentView instanceof android.widget.ScrollView) {
                    View scrollViewChild = ((android.widget.ScrollView)contentView).getChildAt(0);
                    if (scrollViewChild instanceof android.widget.HorizontalScrollView) {
                        android.widget.HorizontalScrollView horizontalScrollViewSaved = (android.widget.HorizontalScrollView)scrollViewChild;
                        View horizontalScrollViewChild = horizontalScrollViewSaved.getChildAt(0);
                        if (horizontalScrollViewChild instanceof LinearLayout) {
                            // Wrap the content between two weighted spacers to center it horizontally
                            LinearLayout layoutSaved = (LinearLayout)horizontalScrollViewChild;
                            horizontalScrollViewSaved.removeView(layoutSaved);

                            LinearLayout layout = new LinearLayout(context);
                            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            layout.setOrientation(LinearLayout.HORIZONTAL);
                            View layoutLeft = new View(context);
                            View layoutRight = new View(context);
                            LinearLayout.LayoutParams layoutLeftRight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            layoutLeft.setLayoutParams(layoutLeftRight);
                            layoutRight.setLayoutParams(layoutLeftRight);
                            layout.addView(layoutLeft);
                            layout.addView(layoutSaved);
                            layout.addView(layoutRight);

                            horizontalScrollViewSaved.addView(layout);

                            horizontalScrollViewSaved.setFillViewport(true);

                            Communication.setViewController(alertDialog, horizontalScrollViewChild, horizontalScrollViewSaved, null, parentPanelId, contentPanelId, buttonPanelId, false);

                            setView = false;
                        }
                    }
                }
                // Always View mode with system-bar handling on.
                if (setView) Communication.setViewController(alertDialog, contentView, null, null, parentPanelId, contentPanelId, buttonPanelId, false);
            }

            handleFullScreenAlertDialogBackground(alertDialog, parentPanelId, topPanelId, contentPanelId, customPanelId, buttonPanelId);
        } catch (Exception err) {
        } catch (Error err) {
        }
    }

    /**
     * Dialogs that are not AlertDialogs are left untouched.
     */
    public static void setFullScreenPreferenceDialogController(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            final AlertDialog alertDialog = (AlertDialog)dialog;

            setFullScreenAlertDialogController(alertDialog);
        }
    }

    /**
     * Sets the theme on the builder's context, so it must run before create(); it only takes
     * effect on API 21 and above.
     */
    public static void setAlertDialogBuilderTheme(AlertDialog.Builder builder) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.getContext().setTheme(R.style.Theme_Material_Dialog_Alert_Blue);
        } catch (Exception err) {
        } catch (Error err) {
        }
    }

    public static void setFullScreenAlertDialogBuilderTheme(AlertDialog.Builder alertDialogBuilder) {
        try {
            alertDialogBuilder.getContext().setTheme(R.style.Dialog_Alert_FullScreen);
        } catch (Exception err) {
        } catch (Error err) {
        }
    }

    /**
     * Uses the focused view's window token, or the content view's when nothing has focus; without
     * a token nothing is hidden.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View view = activity.getCurrentFocus();
                if (view != null) {
                    IBinder token = view.getWindowToken();
                    if (token != null) {
                        imm.hideSoftInputFromWindow(token, 0);
                    }
                } else {
                    view = activity.findViewById(android.R.id.content);
                    if (view != null) {
                        IBinder token = view.getWindowToken();
                        if (token != null) {
                            imm.hideSoftInputFromWindow(token, 0);
                        }
                    }
                }
            }
        } catch (Exception err) {
        } catch (Error err) {
        }
    }
}
