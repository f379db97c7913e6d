/*
 * Wraps ProgressDialog so that every call this class makes into the superclass is caught and
 * dropped, whether it throws an Exception or an Error, and the dialog never makes the caller fail.
 * The constructor looks up framework view ids by name, and onStart uses them to adjust the layout
 * for the chosen style: a spinner with no message loses its margins and can run a custom
 * animation, the horizontal bar gets a narrower left padding on older platforms, and STYLE_NONE
 * hides the bar. show records when a spinner appeared, and sleep uses that time to keep the
 * spinner on screen for at least half a second. Set the style and the message before show, because
 * onStart reads them when the dialog starts.
 */
package com.cydario.lecturevideos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class Advancement extends ProgressDialog {
	private static final String TAG = "LectureVideos";
	private static final boolean log = false;

	private static final String SCROLL_VIEW = "android:id/scrollView";
	private static final String PROGRESS_BAR = "android:id/progress";
	private static final String CONTENT_PANEL = "android:id/contentPanel";
	private static final String CUSTOM_PANEL = "android:id/customPanel";
	private static final String TOP_PANEL = "android:id/topPanel";
	private static final String TITLE_DIVIDER = "android:id/titleDivider";
	private final Context context;
	/**
	 * Converts dp to pixels for the padding trim in onStart; with a density of 2.0, the 9 dp trim
	 * becomes 18 px.
	 */
	private final float screenDensityScale;
	/**
	 * getIdentifier returns 0 when no resource has the name, so each lookup below also checks the
	 * found view for null before using it.
	 */
	private final int topPanelId;
	private final int contentPanelId;
	private final int customPanelId;
	private final int progressBarId;
	private final int titleDividerId;
	private final int scrollViewId;
	/**
	 * Keeps the caller's value, including STYLE_NONE, which the superclass never sees; onStart
	 * branches on this field.
	 */
	private int style = STYLE_SPINNER;
	/**
	 * Becomes false after either setMessage call and is never set back to true.
	 */
	private boolean noMessage = true;
	private Animation animation = null;
	/**
	 * Uptime in ms when a spinner was shown; it stays 0 for other styles, and 0 makes sleep return
	 * at once.
	 */
	private long spinnerTimeStamp = 0;
	private static final long spinnerMinDuration = 500;

    public Advancement(Context context) {
		super(context, R.style.Dialog_Alert_Transparent);
		this.context = context;
		Resources res = context.getResources();
		screenDensityScale = res.getDisplayMetrics().density;
		topPanelId = res.getIdentifier(TOP_PANEL, null, null);
		contentPanelId = res.getIdentifier(CONTENT_PANEL, null, null);
		customPanelId = res.getIdentifier(CUSTOM_PANEL, null, null);
		progressBarId = res.getIdentifier(PROGRESS_BAR, null, null);
		titleDividerId = res.getIdentifier(TITLE_DIVIDER, null, null);
		scrollViewId = res.getIdentifier(SCROLL_VIEW, null, null);
	}
	
    public static final int STYLE_SPINNER = android.app.ProgressDialog.STYLE_SPINNER;
    
    public static final int STYLE_HORIZONTAL  = android.app.ProgressDialog.STYLE_HORIZONTAL;

	/* custom style, hides the progress bar */
    public static final int STYLE_NONE  = 2;
    
	@Override
    public void setProgressStyle(int style) {
		// Only STYLE_HORIZONTAL reaches the superclass unchanged; STYLE_NONE (2) and any other
		// value are shown as a spinner, whose bar onStart may hide afterwards.
		try { super.setProgressStyle( (style==STYLE_HORIZONTAL)? android.app.ProgressDialog.STYLE_HORIZONTAL : STYLE_SPINNER ); } catch (Exception|Error ex) { }
		this.style = style;
	}
	
	@Override
    public void setIndeterminateDrawable(Drawable d) {
		try { super.setIndeterminateDrawable(d); } catch (Exception|Error ex) {}
	}

	public void setIndeterminateDrawable(Drawable d, Animation animation) {
		try { super.setIndeterminateDrawable(d); } catch (Exception|Error ex) {}
		// Started on the progress bar in onStart, and only when the style is STYLE_SPINNER.
		this.animation = animation;
	}

	@Override
    public void setCancelable(boolean cancellable) {
		try { super.setCancelable(cancellable); } catch (Exception|Error ex) { }
	}

	@Override
    public void setCanceledOnTouchOutside(boolean cancellable) {
		try { super.setCanceledOnTouchOutside(cancellable); } catch (Exception|Error ex) { }
	}

	@Override
    public void setTitle(int resId) {
		// Resolves the text through the context given to the constructor before passing it on.
		try { super.setTitle(context.getText(resId)); } catch (Exception|Error ex) { }
	}

	@Override
    public void setTitle(CharSequence title) {
		try { super.setTitle(title); } catch (Exception|Error ex) { }
	}
        
    public void setMessage(int resId) {
		try { super.setMessage(context.getText(resId)); } catch (Exception|Error ex) { }
		noMessage = false;
	}
    
	@Override
    public void setMessage(CharSequence message) {
		try { super.setMessage(message); } catch (Exception|Error ex) { }
		noMessage = false;
	}
        
	@Override
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		try { super.setOnCancelListener(onCancelListener); } catch (Exception|Error ex) { }
	}
	
	@Override
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		try { super.setOnDismissListener(onDismissListener); } catch (Exception|Error ex) { }
	}
     
	@Override
    public void setMax(int max) {
		try { super.setMax(max); } catch (Exception|Error ex) { }
	}
        
	@Override
    public void setProgressNumberFormat(String progressNumberFormat) {
		try {super.setProgressNumberFormat(progressNumberFormat); } catch (Exception|Error ex) { }
	}
        
	@Override
    public void setProgress(int value) {
		try { super.setProgress(value); } catch (Exception|Error ex) { }
	}
	
	@Override
    public void show() {
		try { super.show(); } catch (Exception|Error ex) { }
		// The time is taken after super.show, so the minimum duration counts from when the dialog
		// was actually shown.
		spinnerTimeStamp = ( style == STYLE_SPINNER )? SystemClock.uptimeMillis() : 0;
	}
	
	/* keeps a shown spinner visible for at least spinnerMinDuration */
	public void sleep() {
		// Example: shown at 1000 ms and checked at 1200 ms, so tdur = 500 - 200 = 300 and the
		// caller's thread sleeps 300 ms. After 700 ms tdur is negative and there is no sleep.
		long tdur = ( spinnerTimeStamp > 0 )? spinnerMinDuration - ( SystemClock.uptimeMillis() - spinnerTimeStamp ) : -1;
		// An interrupt ends the wait early and is otherwise ignored.
		if ( tdur > 0 ) { try { java.lang.Thread.sleep( tdur ); } catch (java.lang.InterruptedException ex) { } }
	}
        
	@Override
    public void dismiss() {
        // Below Lollipop the panels are hidden before the dialog closes.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			/* hide the panels before dismissing on older platforms */
			try {
				View view;
				if ( (view = findViewById(customPanelId)) != null ) { view.setVisibility(View.GONE); }
				if ( (view = findViewById(contentPanelId)) != null ) { view.setVisibility(View.GONE); }
				if ( (view = findViewById(topPanelId)) != null ) { view.setVisibility(View.GONE); }
			} catch (Exception|Error ex) { }
		}
		try {super.dismiss(); } catch (Exception|Error ex) { }
	} 
 
	@Override
    public void cancel() {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			/* hide the panels before cancelling on older platforms */
			try {
				View view;
				if ( (view = findViewById(customPanelId)) != null ) { view.setVisibility(View.GONE); }
				if ( (view = findViewById(contentPanelId)) != null ) { view.setVisibility(View.GONE); }
				if ( (view = findViewById(topPanelId)) != null ) { view.setVisibility(View.GONE); }
			} catch (Exception|Error ex) { }
		}
		try {super.cancel(); } catch (Exception|Error ex) { }
	}
	
	@Override
    public void onStart()  {
		try { super.onStart(); } catch (Exception|Error ex) { }
		// Below Lollipop the icon and the title divider are removed.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			try {setIcon(0); } catch (Exception|Error ex) { }
			try {
				View view;
				if ( ( view = findViewById(titleDividerId) ) != null ) { view.setVisibility(View.GONE); }
			} catch (Exception|Error ex) { }
		}
		switch ( style ) {
			case STYLE_SPINNER :
				/* without a message the spinner gets no margins */
				if ( noMessage ) {
					try {
						View view;
						if ( ( view = findViewById(progressBarId) ) != null )  {
							ViewGroup.MarginLayoutParams lp;
							lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
							lp.setMargins(0, 0, 0, 0);
							view.setLayoutParams(lp);
						}
					} catch (Exception|Error ex) { }
				}
				if ( animation != null ) {
					try {
						View view;
						if ( ( view = findViewById(progressBarId) ) != null ) 
						{
							view.startAnimation(animation);
						}
					} catch (Exception|Error ex) { }
				}
			break;
			case STYLE_HORIZONTAL :
				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
					try {
						View view;
						if ( ( view = findViewById(scrollViewId) ) != null ) 
						{
							// Math.max keeps the padding at 0 or more; with density 1.5 the trim
							// is 13 px, so a left padding of 10 becomes max(-3, 0) = 0.
							view.setPadding( Math.max(view.getPaddingLeft() - (int) (9 * screenDensityScale), 0), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() );
						}
					} catch (Exception|Error ex) { }
				}
			break;
			case STYLE_NONE :
				try {
					View view;
					// The dialog remains a spinner in the superclass; only its bar is hidden.
					if ( ( view = findViewById(progressBarId) ) != null ) 
					{ view.setVisibility(View.GONE); }
				} catch (Exception|Error ex) { }
				break;
		}
	}
        
	@Override
    public void onStop() {
		try { super.onStop(); } catch (Exception|Error ex) { }
	}  
}
