/*
 * Wraps android.widget.Toast so that successive messages cooperate instead of piling up. The
 * constructor builds the toast and styles it by Type: Info and Custom can get their own TextView,
 * and Error gets a marker prefix or an icon span. Static volatile fields record the last toast
 * shown with its resource id, text, type and show time. show reads that record to decide whether
 * to replace the visible toast, keep it and drop the new one, or merge both texts, then records
 * the toast it showed. The cancel methods clear the record for a matching id or type, and failures
 * from the Toast API are caught and ignored throughout.
 */
package com.cydario.lecturevideos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DrawableMarginSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class Snack
{
    private static final boolean log = false;
    private static final String TAG = "LectureVideos";

    /**
     * Recorded as the resource id of Snacks built from plain text, so cancel(ID_NULL) matches
     * them.
     */
    public static final int ID_NULL = -1;

    /**
     * A toast shown less than this long ago counts as on screen even when its view is not yet
     * visible.
     */
    private static final long maxWaitingTime = 300;//millis

    public enum Duration { Long, Short }

    public enum Type { Standard, Error, Info, Custom }

    private Toast toast = null;
    private int resId = ID_NULL;
    private CharSequence text = null;
    private CharSequence hideText = null;//shown text that is replaced instead of being combined with this text
    private Type type = Type.Standard;

    /**
     * Shared by all Snacks: the last toast shown and its data. show compares new Snacks against
     * them, and the cancel methods reset them.
     */
    private static volatile Toast toastShown = null;
    private static volatile int resIdShown = ID_NULL;
    private static volatile CharSequence textShown = null;
    private static volatile Type typeShown = Type.Standard;
    private static volatile long toastShownTimeStamp = 0;

    /**
     * Any failure stops the setup where it happened and is swallowed. Fields not yet assigned keep
     * their defaults.
     */
    private Snack(Context context, int resId, CharSequence text, CharSequence hideText, Type type, Duration duration)
    {
        try
        {
            toast = Toast.makeText(context, text, (duration == Duration.Short) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);

            this.resId = resId;
            this.text = text;
            this.hideText = hideText;
            this.type = type;

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            switch (type)
            {
                case Info:
                case Custom:
                    // Custom reaches this case too, but only gets its own view on Android R and
                    // later; below that it stays a plain text toast.
                    if ((type == Type.Info) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R))
                    {
                        TextView textView = new TextView(context);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        textView.setGravity(Gravity.CENTER_VERTICAL);
                        // Padding is given in dp and scaled by density: Info uses 16 by 8 and
                        // Custom 24 by 16. At density 2.0, for example, Info gets 32 px at the
                        // sides and 16 px at top and bottom.
                        int paddingHorizontal = (int)(displayMetrics.density * ((type == Type.Info) ? 16.0f : 24.0f));
                        int paddingVertical = (int)(displayMetrics.density * ((type == Type.Info) ? 8.0f : 16.0f));
                        textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                        textView.setTextColor(LectureVideos.getColor(context, R.color.white));

                        if (type == Type.Info)
                        {
                            textView.setBackgroundColor(LectureVideos.getColor(context, R.color.theme_info_toast_background));
                        }
                        else
                        {
                            textView.setBackgroundResource(R.drawable.toast);
                        }

                        textView.setText(text);
                        toast.setView(textView);
                    }

                    break;

                case Error:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    {
                        // From Android R a fixed marker plus a no-break space is prefixed instead
                        // of the icon span. It is stored back into this.text so later merges in
                        // show carry it.
                        this.text = TextUtils.concat("\u2757\u00A0", text);
                    }
                    else
                    {
                        Drawable errorBitmap = LectureVideos.getDrawable(context, R.drawable.ic_menu_error_active);
                        final int errorIconWidth = errorBitmap.getIntrinsicWidth();
                        final int errorIconHeight = errorBitmap.getIntrinsicWidth();
                        // Pixel sizes derived from dp: an 8 dp gap after the icon, and a shift of
                        // 2 dp up for a single line or 4 dp down when the first line wraps.
                        final int errorIconRightPadding = (int)(displayMetrics.density * 8);
                        final int errorIconVerticalOffset = (int)(displayMetrics.density * 2);
                        final int errorIconVerticalOffsetMultipleLines = (int)(displayMetrics.density * 4);

                        SpannableString spannableText =
                                new SpannableString(text);
                        //error icon in front of the first line, shifted by whether the text wraps
                        DrawableMarginSpan errorIcon = new DrawableMarginSpan(errorBitmap, errorIconRightPadding)
                        {
                            @Override
                            public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
                            {
                                if (first)//for the first line only
                                {
                                    // The first line counts as wrapped when more text follows it
                                    // and the next character is not a newline.
                                    boolean multipleLines = (end < text.length()) && !text.subSequence(end, end + 1).toString().equals("\n");
                                    // Example at density 3: a wrapped first line puts the icon 12
                                    // px below the line top, and a single line puts it 6 px above.
                                    int drawableTop = top + (multipleLines ? errorIconVerticalOffsetMultipleLines : -errorIconVerticalOffset);
                                    errorBitmap.setBounds(x, drawableTop, x + errorIconWidth, drawableTop + errorIconHeight);

                                    errorBitmap.draw(canvas);
                                }
                            }
                        };

                        // The span covers the whole text so its margin applies throughout, while
                        // drawing happens only on lines flagged first.
                        spannableText.setSpan(errorIcon, 0, spannableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        this.text = spannableText;
                    }

                    // this.text holds the decorated text, so merges in show keep the marker or
                    // icon.
                    toast.setText(this.text);
                    break;

                default:
                    break;
            }
        }
        catch (Error e)
        {
            //ignored
        }
        catch (Exception e)
        {
            //ignored
        }
    }

    //use like class Toast
    public static Snack makeText(Context context, int resId)
    {
        // context.getText resolves the id before the constructor's try, so a missing resource
        // throws from here.
        return new Snack(context, resId, context.getText(resId), null, Type.Standard, Duration.Long);
    }

    //use like class Toast
    public static Snack makeText(Context context, int resId, Type type)
    {
        return new Snack(context, resId, context.getText(resId), null, type, Duration.Long);
    }

    //use like class Toast
    public static Snack makeText(Context context, int resId, Type type, Duration duration)
    {
        return new Snack(context, resId, context.getText(resId), null, type, duration);
    }

    //use like class Toast
    public static Snack makeText(Context context, CharSequence text)
    {
        return new Snack(context, ID_NULL, text, null, Type.Standard, Duration.Long);
    }

    //use like class Toast
    public static Snack makeText(Context context, CharSequence text, Type type)
    {
        return new Snack(context, ID_NULL, text, null, type, Duration.Long);
    }

    //use like class Toast
    public static Snack makeText(Context context, CharSequence text, Type type, Duration duration)
    {
        return new Snack(context, ID_NULL, text, null, type, duration);
    }

    //the shown text hideResId is replaced instead of being combined with this text
    public static Snack makeText(Context context, int resId, int hideResId)
    {
        // Example: with "Saved" and a hide text of "Saving", a visible "Saving" toast is replaced
        // by "Saved" rather than joined with it.
        return new Snack(context, resId, context.getText(resId), context.getText(hideResId), Type.Standard, Duration.Long);
    }

    //the shown text hideResId is replaced instead of being combined with this text
    public static Snack makeText(Context context, int resId, int hideResId, Type type)
    {
        return new Snack(context, resId, context.getText(resId), context.getText(hideResId), type, Duration.Long);
    }

    //the shown text hideResId is replaced instead of being combined with this text
    public static Snack makeText(Context context, int resId, int hideResId, Type type, Duration duration)
    {
        return new Snack(context, resId, context.getText(resId), context.getText(hideResId), type, duration);
    }

    //the shown text hideText is replaced instead of being combined with this text
    public static Snack makeText(Context context, CharSequence text, CharSequence hideText)
    {
        return new Snack(context, ID_NULL, text, hideText, Type.Standard, Duration.Long);
    }

    //the shown text hideText is replaced instead of being combined with this text
    public static Snack makeText(Context context, CharSequence text, CharSequence hideText, Type type)
    {
        return new Snack(context, ID_NULL, text, hideText, type, Duration.Long);
    }

    //the shown text hideText is replaced instead of being combined with this text
    public static Snack makeText(Context context, CharSequence text, CharSequence hideText, Type type, Duration duration)
    {
        return new Snack(context, ID_NULL, text, hideText, type, duration);
    }

    //static API for a specific resource id
    public static void cancel(int resId)
    {
        // Only the recorded toast is cancelled, and only if it came from resId. Clearing every
        // field sends the next show down the nothing-shown path.
        if ((toastShown != null) && (resIdShown == resId))
        {
            try
            {
                toastShown.cancel();
                toastShown = null;
                resIdShown = ID_NULL;
                textShown = null;
                typeShown = Type.Standard;
                toastShownTimeStamp = 0;
            }
            catch (Error e)
            {
                //ignored
            }
            catch (Exception e)
            {
                //ignored
            }
        }
    }

    //static API for a specific Type
    public static void cancel(Type type)
    {
        // Same as the id version but matched on the recorded type. For example, cancel(Type.Info)
        // removes a visible info toast but leaves a Standard one.
        if ((toastShown != null) && (typeShown == type))
        {
            try
            {
                toastShown.cancel();
                toastShown = null;
                resIdShown = ID_NULL;
                textShown = null;
                typeShown = Type.Standard;
                toastShownTimeStamp = 0;
            }
            catch (Error e)
            {
                //ignored
            }
            catch (Exception e)
            {
                //ignored
            }
        }
    }

    /**
     * Applies to this Snack's toast only, and any platform failure is ignored.
     */
    public void setGravity(int gravity, int xOffset, int yOffset)
    {
        try
        {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        catch (Error e)
        {
            //ignored
        }
        catch (Exception e)
        {
            //ignored
        }
    }

    /**
     * Returns the TextView set for Info, or for Custom on Android R and later, otherwise whatever
     * the platform toast reports.
     */
    public View getView()
    {
        return toast.getView();
    }

    /**
     * Precondition: toastShown is not null. Returns true when its view is attached and visible, or
     * when it was shown under 300 ms ago. Example: shown at uptime 1000, a check at 1250 gives
     * true and one at 1300 gives false unless the view is visible. A timestamp of 0, as set by
     * cancel, never counts.
     */
    private boolean isOrWillBeShown()
    {
        View view = toastShown.getView();

        if ((view != null) && (view.isShown()))
        {
            return true;
        }

        if ((toastShownTimeStamp > 0) && ((SystemClock.uptimeMillis() - toastShownTimeStamp) < maxWaitingTime))
        {
            return true;
        }

        return false;
    }

    //use like class Toast
    public void show()
    {
        // A recorded Custom toast is always replaced. A recorded Info toast still on screen is
        // kept only against a new Custom Snack. A recorded Standard or Error toast still on screen
        // is kept against new Info or Custom Snacks and otherwise merged with the new text. A
        // toast no longer on screen is replaced. When the old toast is kept, the record stays
        // untouched and this Snack is not shown.
        try
        {
            if (toastShown != null)//check shown type to know what to do
            {
                switch (typeShown)
                {
                    case Custom:
                        toastShown.cancel();
                        toast.show();

                        toastShown = toast;
                        resIdShown = resId;
                        textShown = text;
                        typeShown = type;
                        toastShownTimeStamp = SystemClock.uptimeMillis();
                        break;

                    case Info:
                        if (isOrWillBeShown())
                        {
                            switch (type)//check Snack type to know what to do
                            {
                                case Custom://keep the shown info
                                    break;

                                default:
                                    toastShown.cancel();
                                    toast.show();

                                    toastShown = toast;
                                    resIdShown = resId;
                                    textShown = text;
                                    typeShown = type;
                                    toastShownTimeStamp = SystemClock.uptimeMillis();
                                    break;
                            }

                            break;
                        }

                        toastShown.cancel();
                        toast.show();

                        toastShown = toast;
                        resIdShown = resId;
                        textShown = text;
                        typeShown = type;
                        toastShownTimeStamp = SystemClock.uptimeMillis();
                        break;

                    default:
                        if (isOrWillBeShown())
                        {
                            switch (type)//check Snack type to know what to do
                            {
                                case Info:
                                case Custom://keep the shown message
                                    break;

                                default:
                                    // Different texts are joined with the shown one on top, unless
                                    // hideText equals the shown text, in which case the new text
                                    // stands alone.
                                    if (!text.toString().equals(textShown.toString()))
                                    {
                                        if ((hideText == null) || (!hideText.toString().equals(textShown.toString())))
                                        {
                                            toast.setText(TextUtils.concat(textShown, "\n\n", text));//shown text first, new text below
                                        }
                                    }
                                    else if ((type == Type.Standard) && (typeShown == Type.Error))
                                    {
                                        // For the same text shown as Standard after Error, the
                                        // toast reuses the recorded text, which carries the error
                                        // marker or icon. The error look therefore stays while the
                                        // record changes to Standard.
                                        toast.setText(textShown);
                                    }

                                    // The shown toast is cancelled first so the merged or new
                                    // toast takes its place.
                                    toastShown.cancel();
                                    toast.show();

                                    toastShown = toast;
                                    resIdShown = resId;
                                    // The record takes this Snack's own text, not the joined text,
                                    // so each merge spans only two messages: A then B shows A
                                    // above B, and C then shows B above C.
                                    textShown = text;
                                    typeShown = type;
                                    toastShownTimeStamp = SystemClock.uptimeMillis();
                                    break;
                            }

                            break;
                        }

                        toastShown.cancel();
                        toast.show();

                        toastShown = toast;
                        resIdShown = resId;
                        textShown = text;
                        typeShown = type;
                        toastShownTimeStamp = SystemClock.uptimeMillis();
                        break;
                }
            }
            else//is null so show new
            {
                // Nothing is recorded, either on first use or after a cancel, so the toast is
                // shown directly.
                toast.show();

                toastShown = toast;
                resIdShown = resId;
                textShown = text;
                typeShown = type;
                toastShownTimeStamp = SystemClock.uptimeMillis();
            }
        }
        catch (Error e)
        {
            //ignored
        }
        catch (Exception e)
        {
            //ignored
        }
    }
}
