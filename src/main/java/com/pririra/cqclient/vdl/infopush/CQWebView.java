/*
 * Builds a banner that shows a web page above optional text lines and displays it as a long-lived
 * CQViewToast. Callers set the text, caller ID, duration and font size, then call show, which
 * builds the layout and starts loading the URL. This object is the page's WebViewClient, so
 * onPageFinished reveals the text lines and only then shows the toast. stop cancels the toast and
 * drops it.
 */
package com.pririra.cqclient.vdl.infopush;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CQWebView extends WebViewClient
{
	private Context context;
	
	private String	url;
	private int		width;
	private int 	duration;
	private String	text;
	private String	subText;
	private String	cid;
	private	int		fontSize;
	
	private LinearLayout mLinearLayout;
	private WebView	mWebView;
	private TextView mTextView;
	private TextView mSubTextView;
	private CQViewToast toast;

	public CQWebView(Context context, String url)
	{
		this.url 		= url;
		// context must be set before getScreenWidth, which gets the window service from it.
		this.context	= context;

		this.width		= getScreenWidth();
		// 0 keeps the TextView default size; setBannerView applies only positive sizes.
		fontSize		= 0;
		
		text			= null;
		subText			= null;
	}
	
	public int getDuration() 
	{
		return this.duration;
	}

	public void setDuration(int duration) 
	{
		this.duration	= duration;
	}

	public void setText(String txt) 
	{
		// A null argument is ignored, so the earlier text stays.
		if(txt != null)
			this.text	= txt;
	}

	public void setSubText(String text) 
	{
		if(text != null)
			subText	= text;
	}

	public void setCallerID(String callerID) 
	{
		this.cid	= callerID;
	}

	public String getCallerID() 
	{
		return this.cid;
	}

	public void show()
	{
		setBannerView();
	}

	public void stop()
	{
		// Does nothing if show was never called or the toast was already stopped.
		if(toast != null)
		{
			toast.cancel();
			toast = null;
		}
	}
	
	public void disableWebView()
	{	
		if(mWebView != null)
		{		
			mWebView.setVisibility(View.GONE);
		}
	}
	
	public void setFontSize(int size)
	{
		this.fontSize	= size;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) 
	{
		// The text lines are created hidden in setBannerView, so they appear only once the page
		// has loaded.
		if(mTextView != null)
			mTextView.setVisibility(View.VISIBLE);
		
		if(mSubTextView != null)
			mSubTextView.setVisibility(View.VISIBLE);

		// A toast with no view is dropped rather than shown.
		if(toast != null && toast.getView() != null)
			toast.show();
		else 
			toast = null;
	}	

	private void setBannerView()
	{
		int GRAVITY;
		
		final int POSITION_X	= 0;
		final int POSITION_Y	= 0;
		
		LinearLayout.LayoutParams layoutParam;
		
		// Uses the screen width in pixels from the constructor, so the banner spans the display.
		layoutParam	= new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		mLinearLayout	= new LinearLayout(context);
		mLinearLayout.setLayoutParams(layoutParam);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setBackgroundResource(0);
			
		// WebView info settings
		mWebView	= new WebView(context);
		mWebView.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			
		mWebView.setVerticalScrollbarOverlay(true);
			
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.getSettings().setLightTouchEnabled(false);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
		// Registering this object is what makes onPageFinished run for this load and show the
		// toast.
		mWebView.setWebViewClient(this);
		mWebView.loadUrl(this.url);
			
		// TextView info settings
		mTextView	= new TextView(context);
		LinearLayout.LayoutParams textViewParam	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		mTextView.setLayoutParams(textViewParam);
		
		mTextView.setGravity(Gravity.CENTER);
		if(text != null)
			mTextView.setText(text);
		
		mTextView.setSingleLine();
	    mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	    mTextView.setMarqueeRepeatLimit(-1);
	    mTextView.setSelected(true);
		mTextView.setTextColor(Color.WHITE);		
		// Stays hidden until onPageFinished.
		mTextView.setVisibility(View.GONE);
		mTextView.setBackgroundColor(Color.BLACK);

		// A size of 20 gives 20 dip; 0 or less leaves the default.
		if(this.fontSize > 0)
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.fontSize);
		
		if(this.subText != null)
		{
			// SubTextView info settings
			mSubTextView	= new TextView(this.context);
			mSubTextView.setLayoutParams(textViewParam);
			
			mSubTextView.setGravity(Gravity.CENTER);
			mSubTextView.setText(this.subText);
			
			mSubTextView.setSingleLine();
			mSubTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mSubTextView.setMarqueeRepeatLimit(-1);
			mSubTextView.setSelected(true);
			
			mSubTextView.setTextColor(Color.WHITE);
			mSubTextView.setVisibility(View.GONE);
			mSubTextView.setBackgroundColor(Color.BLACK);
			
			if(this.fontSize > 0)
				mSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.fontSize - 10);
		}
		
		WindowManager.LayoutParams wndLayoutParam	= new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT);
		
		wndLayoutParam.alpha	= 1.0f;	
		
		wndLayoutParam.flags	= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		
		wndLayoutParam.type		= WindowManager.LayoutParams.TYPE_TOAST;
		wndLayoutParam.width	= width;
		wndLayoutParam.height	= WindowManager.LayoutParams.WRAP_CONTENT;
		
		wndLayoutParam.windowAnimations	= android.R.style.Animation_Toast;
		wndLayoutParam.gravity			= Gravity.LEFT | Gravity.TOP;
		
		wndLayoutParam.x		= POSITION_X;
		wndLayoutParam.y		= POSITION_Y;
		
		// The web view goes first, and each text line is added only when its string was set; both
		// lines share textViewParam.
		mLinearLayout.addView(mWebView);
		if(text != null)
			mLinearLayout.addView(mTextView);	
		if(subText != null)
			mLinearLayout.addView(mSubTextView);
		
		if(toast != null)
			toast	= null;
		
		GRAVITY	= (Gravity.TOP | Gravity.FILL_HORIZONTAL);
		
		// A new toast is built on each call and replaces the field.
		toast	= new CQViewToast(context);
		toast.setView(mLinearLayout);
		
		toast.setGravity(GRAVITY, POSITION_X, POSITION_Y);
		// This creates the toast's countdown, which must exist before onPageFinished calls show.
		toast.setDuration(duration);		
	}
	
	private int getScreenWidth()
	{
		// Width in pixels of the default display, read through the window manager.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		return metrics.widthPixels;
	}
}
