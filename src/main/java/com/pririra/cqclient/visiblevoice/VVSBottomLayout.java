/*
 * A horizontal strip, as wide as the default display and 20 pixels high, that inflates the
 * vvsbottomlayout resource and shows its background image and a single-line yellow text; showUI
 * toggles both views and remove drops the held references.
 */
package com.pririra.cqclient.visiblevoice;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririra.cqclient.R;

public class VVSBottomLayout extends LinearLayout {

	private Context context;
	private FrameLayout frameLayout;
	private ImageView backgroundImageView;
	private TextView bottomTextView;

	public VVSBottomLayout(Context context) {
		super(context);
		this.context = context;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		// LayoutParams sizes are in pixels, so the height stays 20 px whatever the screen density.
		LinearLayout.LayoutParams layoutParam = new LayoutParams(width, 20);
		this.setLayoutParams(layoutParam);
		LayoutInflater inflater = LayoutInflater.from(context);
		frameLayout = (FrameLayout) inflater.inflate(R.layout.vvsbottomlayout, null);
		// The inflated frame must be added before the lookups below, because findViewById on this
		// layout searches only its attached children.
		this.addView(frameLayout);
		backgroundImageView = (ImageView) this.findViewById(R.id.vvsbottomlayout_background_imageview);
		backgroundImageView.setVisibility(VISIBLE);
		bottomTextView = (TextView) this.findViewById(R.id.vvsbottomlayout_textview);
		bottomTextView.setVisibility(VISIBLE);
		bottomTextView.setTextColor(Color.YELLOW);
		bottomTextView.setSingleLine();
		// A repeat limit of -1 makes a marquee repeat without end.
		bottomTextView.setMarqueeRepeatLimit(-1);
	}

	public void showUI(boolean isShow) {
		int visibility = VISIBLE;
		if (isShow) {
			visibility = VISIBLE;
		} else {
			// INVISIBLE rather than GONE keeps the strip's space in the layout.
			visibility = INVISIBLE;
		}
		backgroundImageView.setVisibility(visibility);
		bottomTextView.setVisibility(visibility);
	}


	/**
	 * Call showUI only before this, since it uses the views cleared here.
	 */
	public void remove() {
		context = null;
		backgroundImageView = null;
		bottomTextView = null;
		frameLayout = null;
	}

}
