/*
 * Shows pushed content in full-screen overlay windows added through WindowManager: plain text with
 * a configured title and fonts, or a URL or HTML page in a JavaScript-enabled WebView, plus an
 * optional info-push page that can close itself after a timer. Requests arrive as messages on the
 * shared VARSHandler, which calls initViewer, enableView or disableView and relays the top control
 * layout's button and seekbar events. All state is static, so the constructor must run first to
 * set the Context, and mViewGroup being non-null marks that the main overlay is attached. Most
 * window layouts built here add FLAG_SECURE through getSecureFlag.
 */
package com.pririra.cqclient.visiblevoice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririra.cqclient.CQClientConstants;
import com.pririra.cqclient.CQClientData;
import com.pririra.util.CGLog;
import com.pririra.util.PermissionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class VVSViewer {
    /**
     * Passed to setLineSpacing as both the extra pixels and the multiplier, so each body line is
     * 1.1 times its normal height plus 1.1 px.
     */
    private static final float VARS_BODY_LINE_SPACING = 1.1f;
    /**
     * Set by the constructor and used for every view and WindowManager lookup, so no static method
     * here works before a VVSViewer has been constructed.
     */
    private static Context mContext;
    /**
     * True when SYSTEM_ALERT_WINDOW is granted. The top and bottom control windows are then
     * created, layouts get 100 px top padding, and disableView removes those windows.
     */
    private static boolean enableTransparency;

    /**
     * Whether the main overlay is shown. It is set to true each time the control windows are built
     * and flipped by the top layout's button message.
     */
    private static boolean transparencyOn;
    private static VVSTopLayout topLayout;
    private static VVSBottomLayout bottomLayout;
    /**
     * The info-push window's group, manager, layout and WebView are set together in
     * createView(String) and cleared together by the timer's onFinish and by disableView.
     */
    private static ViewGroup mInfoPushViewGroup = null;
    private static WindowManager mInfoPushWndMgr = null;
    private static LinearLayout mInfoPushLinearLayout = null;
    private static WebView mInfoPushView = null;
    /**
     * Root of the main overlay window. It is non-null only between a createView call and
     * disableView, and initViewer, enableView and changeAlpha branch on that.
     */
    private static ViewGroup mViewGroup = null;
    private static WindowManager mWndManager = null;
    private static LinearLayout mLinearLayout = null;
    private static TextView mTextView = null;
    private static TextView mTitleView = null;
    private static WebView mWebView = null;
    /**
     * Attached only to the info-push WebView, so only that page finishing its load starts the
     * countdown.
     */
    private static VVSWebViewClient mWebViewClient = new VVSWebViewClient();
    /**
     * False means the next enableView on an existing overlay applies the config styling once
     * before setting the text. initViewer resets it to false before building an overlay, and the
     * timer's onFinish tears the main overlay down only while it is still false.
     */
    private static boolean mSetConfig = false;
    /**
     * Pending close timer for the info push. initViewer creates it without starting it, and
     * VVSWebViewClient starts it once the page has loaded.
     */
    private static CountDownTimer countDownTimer = null;

    /**
     * Not reassigned in this class. While true, the main window is TYPE_SYSTEM_ERROR and each
     * message is shown as text, URL or HTML by getContentType; the false branches use only the
     * text views.
     */
    private static boolean enableWebVoice = true;
    /**
     * Shows URL or HTML messages. It is created with the overlay but sits in the main layout only
     * while presentViewForContentType has picked a web type.
     */
    private static WebView voiceWebView = null;

    /**
     * getContentType never returns NONE; its default is TEXT.
     */
    private enum CQVVContentType {
        CQVV_CONTENT_TYPE_NONE,
        CQVV_CONTENT_TYPE_TEXT,
        CQVV_CONTENT_TYPE_URL,
        CQVV_CONTENT_TYPE_HTML,
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that first
     * loads this class, and the overlay updates below happen there. Unknown message codes are
     * ignored.
     */
    static class VARSHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // msg.obj must be a VVSServiceData for this code and a String for
                // MESSAGE_INIT_VIEWER, or the cast throws.
                case VVSConstants.MESSAGE_ENABLE_VIEWER:
                    VVSServiceData svcData = (VVSServiceData)msg.obj;
                    VVSViewer.enableView(svcData);
                    break;
                case VVSConstants.MESSAGE_DISABLE_VIEWER:
                    VVSViewer.disableView();
                    break;

                case VVSConstants.MESSAGE_INIT_VIEWER:
                    String pushInfoData = (String)msg.obj;
                    String url = null;
                    int time = CQClientConstants.CQ_INFO_PUSH_DEFAULT_ACTIVE_TIME_INT;
                    // Null or empty push data does nothing, so no info-push window appears.
                    if(pushInfoData != null && pushInfoData.length() != 0) {
                        CGLog.d("[CQS]", "Info Push Data : " + pushInfoData);
                        try {
                            JSONObject data = new JSONObject(pushInfoData);
                            url = data.getString(CQClientConstants.VVS_KEY_IPS_URL);
                            // The time is read as a JSON string and parsed. It is a count of
                            // seconds, which initViewer turns into milliseconds.
                            time = Integer.parseInt(data.getString(CQClientConstants.VVS_KEY_IPS_TIME));
                            CGLog.d("[CQS]", "Info Push Time : " + time);
                        } catch (JSONException e) {
                            // url is assigned before the time is read. A missing time key
                            // therefore still opens the viewer with the default time, while a
                            // missing url leaves url null and nothing is shown.
                            if(url != null && url.length() > 0) {
                                VVSViewer.initViewer(url, time);
                            }
                            break;
                        } catch (NumberFormatException ne) {
                        }
                        // Also reached after a non-numeric time, which keeps the default value of
                        // time.
                        VVSViewer.initViewer(url, time);
                    }
                    break;

                case VVSTopLayout.MESSAGE_TOPLAYOUT_BUTTON_CLICKED:
                    // Each click inverts the mode. The control layouts redraw for it and the main
                    // overlay is hidden while the mode is off, for example on → off makes
                    // mViewGroup INVISIBLE.
                    boolean bMode = !transparencyOn;
                    topLayout.showUI(bMode);
                    bottomLayout.showUI(bMode);
                    mViewGroup.setVisibility(bMode?View.VISIBLE:View.INVISIBLE);
                    // Stored only after the views are updated, so the next click flips from this
                    // value.
                    transparencyOn = bMode;
                    break;

                case VVSTopLayout.MESSAGE_TOPLAYOUT_SEEKBAR_VALUE_CHANGED:
                    // The seekbar sends a boxed Float; changeAlpha rebuilds the main window with
                    // that alpha.
                    float alpha = (Float)msg.obj;
                    changeAlpha(alpha);
                    break;
            }
        }
    }
    /**
     * Static, so every VVSViewer and both control layouts share one handler.
     */
    private static VARSHandler mHandler = new VARSHandler();
    /**
     * Each new instance overwrites the static context and re-reads the overlay permission for all
     * static methods.
     */
    public VVSViewer(Context context) {
        mContext = context;
        enableTransparency = PermissionUtil.hasPermission(mContext, Manifest.permission.SYSTEM_ALERT_WINDOW );
    }

    /**
     * Callers post the VVSConstants and VVSTopLayout message codes here.
     */
    public Handler getVARSHandler() {
        return mHandler;
    }
    /**
     * Cancels any earlier timer first, so at most one close timer is pending, even when the url is
     * empty. A time of 0 or less keeps the info push until disableView. With a main overlay
     * already attached, no view is built and the url is not loaded.
     */
    public static void initViewer(String url, int time ){
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (url == null || url.length() == 0){
            return;
        }
        if (time <= 0) {
            if (mViewGroup == null){
                mSetConfig = false;
                createView(url);
            }
        } else {
            // Seconds to milliseconds, computed in int before widening to long. For example, 5
            // gives 5000 ms, and a value above 2147483 overflows.
            long millisInFuture = time * 1000;
            // Interval equals the duration, so onTick has no work and onFinish does the closing.
            countDownTimer = new CountDownTimer(millisInFuture,millisInFuture) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Drops the url WebView from the main layout, then removes the info-push
                    // window and clears its fields, so a later initViewer builds a new one.
                    if(mWebView != null) {
                        mWebView.setVisibility(View.GONE);
                        if(mLinearLayout != null)
                            mLinearLayout.removeView(mWebView);
                    }
                    if(mInfoPushViewGroup != null) {
                        mInfoPushView.setVisibility(View.GONE);
                        mInfoPushWndMgr.removeView(mInfoPushViewGroup);

                        mInfoPushLinearLayout = null;
                        mInfoPushViewGroup = null;
                        mInfoPushView = null;
                        mInfoPushWndMgr = null;
                    }
                    // The main window made for the info push goes too, unless a message shows there.
                    if (!mSetConfig) {
                        disableView();
                    }
                }
            };
            if (mViewGroup == null ){
                mSetConfig = false;
                createView(url);
            }
        }
    }
    /**
     * Removes the info-push window, the url WebView, the control windows and the main window, then
     * nulls their fields. Any exception is swallowed, and the steps after the failing one are then
     * skipped.
     */
    public static void disableView() {
        try {
            if(mInfoPushViewGroup != null) {
                mInfoPushView.setVisibility(View.GONE);
                mInfoPushWndMgr.removeView(mInfoPushViewGroup);
            }
            // Cleared even when the group was already null, so the next createView starts from
            // fresh fields.
            mInfoPushWndMgr = null;
            mInfoPushViewGroup = null;
            mInfoPushView = null;
            mInfoPushLinearLayout = null;

            if(mWebView != null) {
                mWebView.setVisibility(View.GONE);
                mLinearLayout.removeView(mWebView);
                mWebView = null;
            }
            if (mViewGroup != null && mWndManager != null) {

                // The control windows exist only with the overlay permission. Each is detached
                // from the window manager and then given its own remove() cleanup.
                if(enableTransparency) {
                    mWndManager.removeView(topLayout);
                    topLayout.remove();
                    topLayout = null;
                    mWndManager.removeView(bottomLayout);
                    bottomLayout.remove();
                    bottomLayout = null;
                }
                // The voice WebView is a child of mViewGroup and leaves with it, so only the
                // reference is dropped.
                if(enableWebVoice)
                    voiceWebView = null;
                mWndManager.removeView(mViewGroup);
                mViewGroup = null;
                mWndManager = null;
                mTitleView = null;
                mTextView = null;
                mLinearLayout = null;

            }
        } catch (Exception e) {
        }
    }
    /**
     * Needs both data and config, or it returns silently. A new overlay is built when none is
     * attached. Otherwise the first call after initViewer restyles the overlay with the config and
     * then sets the text, and later calls only set the text.
     */
    public static void enableView(VVSServiceData serviceData) {
        if(serviceData == null) {
            return;
        }

        VVSData varsData = serviceData.getData();
        VVSViewerConfig varsCfg = serviceData.getConfig();
        if(varsData == null || varsCfg == null) {
            return;
        }

        // Null when there are no items, in which case nothing is shown or changed.
        String msg = getMessage(varsData.getItems());
        if(msg != null) {
            if (mViewGroup == null) {
                createView(msg, varsCfg);
            }
            else {
                if (!mSetConfig) {
                    mSetConfig = true;						// config settings
                    updateView(msg, varsCfg);
                }
                updateView(msg);
            }
        }
    }

    /**
     * Joins the item texts with newlines, for example "A","B","C" gives "A\nB\nC". Concatenation
     * turns a null text in any item after the first into the word null.
     */
    private static String getMessage(VVSItem[] items) {
        if(items == null || items.length == 0) {
            return null;
        }

        VVSItem data = items[0];
        String msg = data.getText();
        for(int i = 1; i < items.length; i++) {
            data = items[i];
            msg += "\n" + data.getText();
        }
        return msg;
    }

    /**
     * Refills the overlay without restyling. The content type is chosen per message, so text
     * following a URL swaps the WebView back out for the text views.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void updateView(String msg) {
        if (enableWebVoice) {
            // The base URL matters only for HTML content; the other types ignore it.
            String baseURL = getBaseURL(msg);
            CQVVContentType contentType = getContentType(msg);

            // Keeps the alpha the top layout currently holds, or 0 when there are no control
            // windows.
            presentViewForContentType(contentType);
            if (contentType == CQVVContentType.CQVV_CONTENT_TYPE_TEXT) {
                if (mTextView != null) {
                    mTextView.setText(msg);
                }
            } else if (contentType == CQVVContentType.CQVV_CONTENT_TYPE_URL) {
                if (voiceWebView != null) {
                    voiceWebView.loadUrl(msg);
                }
            } else if (contentType == CQVVContentType.CQVV_CONTENT_TYPE_HTML) {
                if (voiceWebView != null) {
                    voiceWebView.loadDataWithBaseURL(baseURL, msg, "text/html", "utf-8", null);
                }
            }
        }else {
            // Text-only mode needs mTextView, which every createView sets.
            mTextView.setText(msg);
        }
    }

    /**
     * Builds the main overlay for an info push. The only caller passes a non-empty url. The window
     * starts at alpha 0, so it is invisible until a message sets its transparency. A second,
     * partly transparent window shows the same url, and hidden control windows are added when
     * permitted.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void createView(String url)
    {
        mLinearLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The 100 px top padding leaves room for the top control window that is added when the
        // permission is held.
        if(enableTransparency )
            mLinearLayout.setPadding(20, 100, 20, 20);
        else
            mLinearLayout.setPadding(20, 20, 20, 20);
        mLinearLayout.setLayoutParams(layoutParam);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setBackgroundColor(Color.BLACK);

        if (url != null) {
            if (mWebView == null) {
                mWebView = new WebView(mContext);
            }
            LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mWebView.setLayoutParams(layoutParam2);
            mWebView.setVerticalScrollbarOverlay(true);
            WebSettings webSettings = mWebView.getSettings();
            // LOAD_NO_CACHE makes each push fetch the page again instead of using a cached copy.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.loadUrl(url);
            mLinearLayout.addView(mWebView);
        }
        // Created invisible and not yet added; presentViewForContentType adds it when URL or HTML
        // content arrives.
        if (enableWebVoice) {
            LinearLayout.LayoutParams menuLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            menuLayoutParam.setMargins(2, 2, 2, 2);
            voiceWebView = new WebView(mContext);
            voiceWebView.setLayoutParams(menuLayoutParam);
            voiceWebView.setPadding(0, 0, 0, 0);
            voiceWebView.setVisibility(View.INVISIBLE);
            voiceWebView.getSettings().setUseWideViewPort(true);
            voiceWebView.getSettings().setJavaScriptEnabled(true);
            voiceWebView.requestFocus(View.FOCUS_DOWN);
            voiceWebView.setWebChromeClient(new WebChromeClient());
            // FROYO is API level 8. Older levels only have the boolean plugin switch, later ones
            // the PluginState setting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                voiceWebView.getSettings().setPluginsEnabled(true);
            } else {
                voiceWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }

            // Gives the page focus on press and release so it can take key input. Returning false
            // leaves the touch for the WebView itself to handle.
            voiceWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

        }
        LinearLayout.LayoutParams titleLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParam.setMargins(2, 2, 2, 2);
        mTitleView = new TextView(mContext);
        mTitleView.setLayoutParams(titleLayoutParam);
        mTitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mTitleView.setSingleLine();
        mTitleView.setMarqueeRepeatLimit(-1);
        mTitleView.setVisibility(View.INVISIBLE);
        // In web-voice mode the title and text views are not attached here;
        // presentViewForContentType attaches them when a text message arrives.
        if(!enableWebVoice) {
            mLinearLayout.addView(mTitleView);
        }

        LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParam.setMargins(2, 2, 2, 2);
        mTextView = new TextView(mContext);
        mTextView.setLayoutParams(textLayoutParam);
        mTextView.setLineSpacing(VARS_BODY_LINE_SPACING, VARS_BODY_LINE_SPACING);
        mTextView.setVisibility(View.INVISIBLE);
        if(!enableWebVoice) {
            mLinearLayout.addView(mTextView);
        }
        WindowManager.LayoutParams wndLayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // FLAG_NOT_TOUCHABLE lets touches pass through to whatever lies beneath the overlay.
        wndLayoutParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | getSecureFlag();
        if (enableWebVoice) {
            wndLayoutParam.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        } else {
            wndLayoutParam.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        wndLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wndLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wndLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
        // Zero alpha keeps the overlay invisible until enableView or changeAlpha sets a real
        // transparency.
        wndLayoutParam.alpha = 0;
        wndLayoutParam.windowAnimations = android.R.style.Animation_Toast;
        wndLayoutParam.x = 0;
        wndLayoutParam.y = 0;

        mViewGroup = mLinearLayout;
        mWndManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // From here mViewGroup is non-null, which initViewer and enableView read as the overlay
        // being present.
        mWndManager.addView(mViewGroup, wndLayoutParam);
        // infoPush View
        if(url != null) {
            // Reused only if a previous layout was left in place; both the timer's onFinish and
            // disableView null it.
            if(mInfoPushLinearLayout == null) {
                mInfoPushLinearLayout = new LinearLayout(mContext);
            }
            LinearLayout.LayoutParams infoPushLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if(enableTransparency)
                mInfoPushLinearLayout.setPadding(20, 100, 20, 20);
            else
                mInfoPushLinearLayout.setPadding(20, 20, 20, 20);
            mInfoPushLinearLayout.setLayoutParams(infoPushLayoutParam);
            mInfoPushLinearLayout.setOrientation(LinearLayout.VERTICAL);
            mInfoPushLinearLayout.setBackgroundColor(Color.BLACK);

            if (mInfoPushView == null) {
                mInfoPushView = new WebView(mContext);
            }
            LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mInfoPushView.setLayoutParams(layoutParam2);
            mInfoPushView.setVerticalScrollbarOverlay(true);
            WebSettings webSettings = mInfoPushView.getSettings();
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // This WebView loads the same url as mWebView. Its client starts the close timer when
            // the load finishes.
            mInfoPushView.setWebViewClient(mWebViewClient);
            mInfoPushView.loadUrl(url);
            mInfoPushLinearLayout.addView(mInfoPushView);

            WindowManager.LayoutParams infoPushWndLayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            infoPushWndLayoutParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | getSecureFlag();
            infoPushWndLayoutParam.type = WindowManager.LayoutParams.TYPE_TOAST;
            infoPushWndLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Wraps its content at the top edge and is drawn at 0.9 alpha over the main window.
            infoPushWndLayoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            infoPushWndLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
            infoPushWndLayoutParam.alpha = 0.9f;
            infoPushWndLayoutParam.windowAnimations = android.R.style.Animation_Toast;
            infoPushWndLayoutParam.x = 0;
            infoPushWndLayoutParam.y = 0;

            mInfoPushViewGroup = mInfoPushLinearLayout;
            mInfoPushWndMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            mInfoPushWndMgr.addView(mInfoPushViewGroup, infoPushWndLayoutParam);
        }
        // end infoPush View
        if(enableTransparency) {
            transparencyOn = true;
            topLayout = new VVSTopLayout(mContext);
            topLayout.setHandler(mHandler);
            topLayout.setVisibility(View.INVISIBLE);
            // The top window stays touchable with FLAG_NOT_TOUCH_MODAL, so its button and seekbar
            // work while touches outside it reach other windows. The bottom window is not
            // touchable at all.
            WindowManager.LayoutParams topWindowlayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | getSecureFlag(),
                    PixelFormat.TRANSLUCENT);

            topWindowlayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            topWindowlayoutParam.windowAnimations = android.R.style.Animation_Toast;

            topWindowlayoutParam.x = 0;
            topWindowlayoutParam.y = 0;

            WindowManager topWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            topWindowManager.addView(topLayout, topWindowlayoutParam);

            bottomLayout = new VVSBottomLayout(mContext);
            bottomLayout.setVisibility(View.INVISIBLE);
            WindowManager.LayoutParams bottomWindowLayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | getSecureFlag(),
                    PixelFormat.TRANSLUCENT);

            bottomWindowLayoutParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            bottomWindowLayoutParam.windowAnimations = android.R.style.Animation_Toast;

            bottomWindowLayoutParam.x = 0;
            bottomWindowLayoutParam.y = 0;

            WindowManager bottomWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            bottomWindowManager.addView(bottomLayout, bottomWindowLayoutParam);
        }



    }

    /**
     * Applies the config's fonts, title and transparency. In web-voice mode, text content uses the
     * config transparency and URL or HTML uses 1, fully opaque. Without web voice it re-lays the
     * window, shows both text views and reveals the control windows.
     */
    private static void updateView(String msg, VVSViewerConfig varsCfg)
    {
        if (enableWebVoice) {
            String baseURL = getBaseURL(msg);
            CQVVContentType contentType = getContentType(msg);

            presentViewForContentType(contentType, (contentType == CQVVContentType.CQVV_CONTENT_TYPE_TEXT) ? varsCfg.getTransparency() : 1);
            if (contentType == CQVVContentType.CQVV_CONTENT_TYPE_TEXT) {
                String title = varsCfg.getHeaderTitle();
                if (mTitleView != null) {
                    mTitleView.setText(title);
                    mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, varsCfg.getHeaderFontSize());
                    mTitleView.setTypeface(varsCfg.getHeaderFontType());
                    mTitleView.setTextColor(varsCfg.getHeaderFontColor());
                }
                if (mTextView != null) {
                    mTextView.setText(msg);
                    mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, varsCfg.getBodyFontSize());
                    mTextView.setTypeface(varsCfg.getBodyFontType());
                    mTextView.setTextColor(varsCfg.getBodyFontColor());
                }
            } else if (contentType == CQVVContentType.CQVV_CONTENT_TYPE_URL) {
                if (voiceWebView != null) {
                    voiceWebView.loadUrl(msg);
                }
            } else if (contentType == CQVVContentType.CQVV_CONTENT_TYPE_HTML) {
                if (voiceWebView != null) {
                    voiceWebView.loadDataWithBaseURL(baseURL, msg, "text/html", "utf-8", null);
                }
            }
        } else {
            // updateViewLayout replaces the whole layout, so every field is set again. Gravity
            // stays at its default here.
            WindowManager.LayoutParams wndLayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            wndLayoutParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            wndLayoutParam.type = WindowManager.LayoutParams.TYPE_TOAST;
            wndLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wndLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
            wndLayoutParam.alpha = varsCfg.getTransparency();
            wndLayoutParam.windowAnimations = android.R.style.Animation_Toast;
            wndLayoutParam.x = 0;
            wndLayoutParam.y = 0;
            mWndManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            mWndManager.updateViewLayout(mViewGroup, wndLayoutParam);
            String title = varsCfg.getHeaderTitle();
            if(mTitleView != null) {
                mTitleView.setVisibility(View.VISIBLE);
                mTitleView.setText(title);
                mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, varsCfg.getHeaderFontSize());
                mTitleView.setTypeface(varsCfg.getHeaderFontType());
                mTitleView.setTextColor(varsCfg.getHeaderFontColor());
            }
            if(mTextView != null) {
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, varsCfg.getBodyFontSize());
                mTextView.setTypeface(varsCfg.getBodyFontType());
                mTextView.setTextColor(varsCfg.getBodyFontColor());
                // No ellipsis and no horizontal scrolling, so long messages wrap over several
                // lines.
                mTextView.setEllipsize(null);
                mTextView.setHorizontallyScrolling(false);
            }
            if(enableTransparency) {
                if (topLayout != null) {
                    topLayout.setVisibility(View.VISIBLE);
                    topLayout.changeAlpha(varsCfg.getTransparency());
                }
                if (bottomLayout != null) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Builds the main overlay already styled from the config, with window alpha set to the config
     * transparency. When permitted, it adds control windows that are visible from the start. It
     * ends by calling updateView(msg, varsCfg), which picks the content views for the message.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private static void createView(String msg, VVSViewerConfig varsCfg)
    {
        mLinearLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if(enableTransparency)
            mLinearLayout.setPadding(20, 100, 20, 20);
        else
            mLinearLayout.setPadding(20, 20, 20, 20);
        mLinearLayout.setLayoutParams(layoutParam);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setBackgroundColor(Color.BLACK);
        if (enableWebVoice) {
            LinearLayout.LayoutParams menuLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            menuLayoutParam.setMargins(2, 2, 2, 2);
            voiceWebView = new WebView(mContext);
            voiceWebView.setLayoutParams(menuLayoutParam);
            voiceWebView.setPadding(0, 0, 0, 0);

            voiceWebView.getSettings().setUseWideViewPort(true);
            voiceWebView.getSettings().setJavaScriptEnabled(true);
            voiceWebView.requestFocus(View.FOCUS_DOWN);
            voiceWebView.setWebChromeClient(new WebChromeClient());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                voiceWebView.getSettings().setPluginsEnabled(true);
            } else {
                voiceWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }

            voiceWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

        }

        String title = varsCfg.getHeaderTitle();
        // An empty or null title creates no title view. mTitleView stays null after disableView,
        // and later code checks for that.
        if(title != null && title.length() > 0) {
            LinearLayout.LayoutParams titleLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLayoutParam.setMargins(2, 2, 2, 2);
            mTitleView = new TextView(mContext);
            mTitleView.setLayoutParams(titleLayoutParam);
            mTitleView.setText(title);
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, varsCfg.getHeaderFontSize());
            mTitleView.setTypeface(varsCfg.getHeaderFontType());
            mTitleView.setTextColor(varsCfg.getHeaderFontColor());
            mTitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mTitleView.setSingleLine();
            mTitleView.setMarqueeRepeatLimit(-1);
            if(!enableWebVoice) {
                mLinearLayout.addView(mTitleView);
            }
        }
        LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParam.setMargins(2, 2, 2, 2);
        mTextView = new TextView(mContext);
        mTextView.setLayoutParams(textLayoutParam);
        mTextView.setText(msg);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, varsCfg.getBodyFontSize());
        mTextView.setTypeface(varsCfg.getBodyFontType());
        mTextView.setTextColor(varsCfg.getBodyFontColor());
        mTextView.setLineSpacing(VARS_BODY_LINE_SPACING, VARS_BODY_LINE_SPACING);
        mTextView.setEllipsize(null);
        mTextView.setHorizontallyScrolling(false);
        if(!enableWebVoice) {
            mLinearLayout.addView(mTextView);
        }
        WindowManager.LayoutParams wndLayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        wndLayoutParam.alpha = varsCfg.getTransparency();
        // In web-voice mode, the updateView call at the end replaces these flags with ones from
        // presentViewForContentType that include getSecureFlag.
        wndLayoutParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        if (enableWebVoice) {
            wndLayoutParam.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        } else {
            wndLayoutParam.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        wndLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wndLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wndLayoutParam.windowAnimations = android.R.style.Animation_Toast;
        wndLayoutParam.x = 0;
        wndLayoutParam.y = 0;
        mViewGroup = mLinearLayout;
        mWndManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mWndManager.addView(mViewGroup, wndLayoutParam);


        if(enableTransparency) {
            transparencyOn = true;
            topLayout = new VVSTopLayout(mContext);
            topLayout.setHandler(mHandler);

            WindowManager.LayoutParams topWindowlayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | getSecureFlag(),
                    PixelFormat.TRANSLUCENT);
            topWindowlayoutParam.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            topWindowlayoutParam.windowAnimations = android.R.style.Animation_Toast;

            topWindowlayoutParam.x = 0;
            topWindowlayoutParam.y = 0;

            WindowManager topWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            topWindowManager.addView(topLayout, topWindowlayoutParam);
            // The top control starts at the configured transparency so its seekbar matches the
            // window.
            topLayout.changeAlpha(varsCfg.getTransparency());

            bottomLayout = new VVSBottomLayout(mContext);

            WindowManager.LayoutParams bottomWindowLayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | getSecureFlag(),
                    PixelFormat.TRANSLUCENT);

            bottomWindowLayoutParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            bottomWindowLayoutParam.windowAnimations = android.R.style.Animation_Toast;

            bottomWindowLayoutParam.x = 0;
            bottomWindowLayoutParam.y = 0;

            WindowManager bottomWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            bottomWindowManager.addView(bottomLayout, bottomWindowLayoutParam);
        }

        // In web-voice mode this attaches the text or web views and sets the window's flags and
        // alpha for the content type.
        updateView(msg, varsCfg);
    }

    private static void changeAlpha(float alpha) {
        // A change that comes after the overlay was removed, e.g. at a quick call end, has nothing to change.
        if (mViewGroup == null) {
            return;
        }

        // Rebuilt whole because updateViewLayout replaces all parameters.
        WindowManager.LayoutParams wndLayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (enableWebVoice) {
            // The window takes touches only while the web view is visible, matching
            // presentViewForContentType.
            boolean enableTouch = voiceWebView.getVisibility() == View.VISIBLE;
            if (enableTouch) {
                wndLayoutParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | getSecureFlag();
            } else {
                wndLayoutParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | getSecureFlag();
            }

            wndLayoutParam.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        } else {
            wndLayoutParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | getSecureFlag();
            wndLayoutParam.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        wndLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wndLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wndLayoutParam.alpha = alpha;
        wndLayoutParam.windowAnimations = android.R.style.Animation_Toast;
        wndLayoutParam.x = 0;
        wndLayoutParam.y = 0;
        mWndManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mWndManager.updateViewLayout(mViewGroup, wndLayoutParam);

    }
    // FLAG_SECURE blocks screen capture when the client does not allow it
    private static int getSecureFlag() {
        // A new CQClientData is read on each call, so every layout built picks up the currently
        // stored capture setting. A result of 0 adds no flag.
        CQClientData clientData = new CQClientData(mContext);
        boolean permissionOn = clientData.getScreenCaptureAllowed();

        return permissionOn ? 0 : WindowManager.LayoutParams.FLAG_SECURE;

    }
    /**
     * Starts the close timer when a page finishes loading, so an info push's lifetime counts from
     * load end rather than from message arrival.
     */
    static class VVSWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (countDownTimer != null) {
                countDownTimer.start();
            }
        }
    }

    private static CQVVContentType getContentType(String content) {
        CQVVContentType contentType = CQVVContentType.CQVV_CONTENT_TYPE_TEXT;
        if (content != null) {

            String text = content.trim();

            if (text.startsWith("http")) {
                contentType = CQVVContentType.CQVV_CONTENT_TYPE_URL;
            } else if (text.startsWith("<!DOCTYPE") || text.startsWith("<html") || text.startsWith("<HTML")) {
                contentType = CQVVContentType.CQVV_CONTENT_TYPE_HTML;
            }
        }
        return contentType;
    }

    // Extracts the base URL from a "<!-- base_url:... -->" marker in the content
    private static String getBaseURL(String content) {
        String baseURL = "";
        if (content != null) {
            int pos1 = content.indexOf("<!-- base_url:");
            if (pos1 != -1) {
                pos1 += "<!-- base_url:".length();
                int pos2 = content.indexOf(" -->", pos1);
                if (pos2 != -1) {
                    baseURL = content.substring(pos1, pos2);
                }
            }
        }
        return baseURL;
    }

    /**
     * Falls back to alpha 0 when there is no top layout to hold a current alpha.
     */
    private static void presentViewForContentType(CQVVContentType contentType) {
        float alpha = 0.0f;
        if (topLayout != null){
            alpha = topLayout.getCurrentAlpha();
        }
        presentViewForContentType(contentType, alpha);
    }

    /**
     * Text content shows the title and body, hides the web view and makes the window untouchable.
     * URL or HTML content shows the web view and makes the window touchable but not modal.
     * mViewGroup must be non-null, since its children are moved and its layout is updated.
     */
    private static void presentViewForContentType(CQVVContentType contentType, float alpha) {

        int titleVisible = View.VISIBLE;
        int webVisible = View.INVISIBLE;
        boolean enableTouch = false;

        if (contentType == CQVVContentType.CQVV_CONTENT_TYPE_TEXT) {
            titleVisible = View.VISIBLE;
            webVisible = View.INVISIBLE;
            enableTouch = false;
        } else if (contentType == CQVVContentType.CQVV_CONTENT_TYPE_URL) {
            titleVisible = View.INVISIBLE;
            webVisible = View.VISIBLE;
            enableTouch = true;
        } else if (contentType == CQVVContentType.CQVV_CONTENT_TYPE_HTML) {
            titleVisible = View.INVISIBLE;
            webVisible = View.VISIBLE;
            enableTouch = true;
        }
        if (mTitleView != null) {
            mTitleView.setVisibility(titleVisible);
        }
        if (mTextView != null) {
            mTextView.setVisibility(titleVisible);
        }
        if (voiceWebView != null) {
            voiceWebView.setVisibility(webVisible);
        }

        // Views that already have a parent are not re-added, since addView on a parented view
        // throws IllegalStateException.
        if (titleVisible == View.VISIBLE) {
            if (voiceWebView != null && voiceWebView.getParent() != null) {
                mViewGroup.removeView(voiceWebView);
            }
            if (mTitleView != null && mTitleView.getParent() == null) {
                mViewGroup.addView(mTitleView);
            }
            if (mTextView != null && mTextView.getParent() == null) {
                mViewGroup.addView(mTextView);
            }
        }
        if (webVisible == View.VISIBLE) {
            if (mTitleView != null && mTitleView.getParent() != null) {
                mViewGroup.removeView(mTitleView);
            }
            if (mTextView != null && mTextView.getParent() != null) {
                mViewGroup.removeView(mTextView);
            }
            if (voiceWebView != null && voiceWebView.getParent() == null) {
                mViewGroup.addView(voiceWebView);
                // Focus goes to the newly attached page so it receives key input.
                voiceWebView.requestFocus();
            }
        }

        // The window type is always TYPE_SYSTEM_ERROR here, even for text, and the alpha comes
        // from the caller.
        WindowManager.LayoutParams wndLayoutParam = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (enableTouch) {
            wndLayoutParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | getSecureFlag();
        } else {
            wndLayoutParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | getSecureFlag();
        }
        wndLayoutParam.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        wndLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wndLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        wndLayoutParam.alpha = alpha;
        wndLayoutParam.windowAnimations = android.R.style.Animation_Toast;
        wndLayoutParam.x = 0;
        wndLayoutParam.y = 0;

        mWndManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mWndManager.updateViewLayout(mViewGroup, wndLayoutParam);

        // Calling this also reveals the control windows and syncs the top control's alpha with the
        // window's.
        if(enableTransparency) {
            if (topLayout != null ) {
                topLayout.setVisibility(View.VISIBLE);
                topLayout.changeAlpha(alpha);
            }
            if (bottomLayout != null ) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Runs ping -c 3 on the given host in the background, collects its output and logs it on the
     * main thread in onPostExecute.
     */
    static class NetworkAsyncTask extends AsyncTask<Void, Void, Void> {
        private String url;
        private String result;

        public NetworkAsyncTask(String url){
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Process p = Runtime.getRuntime().exec("/system/bin/ping -c 3 "+url);
                BufferedReader params_ping = new BufferedReader(new InputStreamReader(p.getInputStream()));

                // Reads the process output in 4096-char chunks until read returns -1 or 0.
                char[] buffer = new char[4096];
                StringBuffer sb = new StringBuffer();
                while(true){
                    int len = params_ping.read(buffer);
                    if(len<=0){
                        break;
                    }
                    sb.append(buffer, 0, len);
                }
                params_ping.close();
                result = sb.toString().trim();
                // Empty output is replaced by a fixed message, so the log line is never blank.
                if(result.length()==0){
                    result = "Error. Maybe unknown host?";
                }


            } catch (IOException e) {
                // Any exception is stored as its text, so result is non-null on every path that
                // reaches onPostExecute.
                result = e.toString();
            }catch(Exception e){
                result = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);

            CGLog.d("[PING]", result);
        }
    }
}
