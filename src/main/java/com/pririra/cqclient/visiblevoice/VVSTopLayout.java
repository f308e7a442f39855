/*
 * Top strip of the viewer: display width, 20 pixels high, inflated from vvstoplayout. The
 * transparency seek bar and show/hide button only post messages to the Handler given through
 * setHandler. With no handler, before setHandler or after remove, those messages are dropped.
 * showUI and changeAlpha need the child views, so they must not run after remove.
 */
package com.pririra.cqclient.visiblevoice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pririra.cqclient.R;

public class VVSTopLayout extends LinearLayout {
	public static final int MESSAGE_TOPLAYOUT_BUTTON_CLICKED = 40001;
	public static final int MESSAGE_TOPLAYOUT_SEEKBAR_VALUE_CHANGED = 40002;
	
	private Context context = null;
	private Handler handler = null;
	
	private FrameLayout frameLayout = null;
	private ImageView backgroundImageView = null;
	private SeekBar transparencySeekBar = null;
	private ImageView transparencyImageView= null;
	private ImageButton transparencyButton = null;
	
	/**
	 * Holds the last seek bar value divided by 100. It stays 0 until the progress first changes.
	 */
	private float alpha;
	
	public VVSTopLayout(Context context) {
		super(context);
		this.context = context;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int width = d.getWidth();
		LayoutParams params = new LayoutParams(width, 20);
		setLayoutParams(params);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent and then added, so the findViewById lookups below search this
		// layout's own children.
		frameLayout = (FrameLayout) inflater.inflate(R.layout.vvstoplayout, null);
		addView(frameLayout);
		
		backgroundImageView = (ImageView) findViewById(R.id.vvstoplayout_background_imageview);
		backgroundImageView.setVisibility(View.VISIBLE);
		
		transparencyImageView = (ImageView) findViewById(R.id.vvstoplayout_transparency_imageview);
		transparencyImageView.setVisibility(View.VISIBLE);
		
		transparencySeekBar = (SeekBar) findViewById(R.id.vvstoplayout_transparency_seekbar);
		transparencySeekBar.setVisibility(View.VISIBLE);
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example, progress 70 gives 0.7f, which is posted as the message object.
				// fromUser is not checked, so progress set by changeAlpha is posted too.
				alpha = Float.valueOf(progress / 100f);
				sendMessage(MESSAGE_TOPLAYOUT_SEEKBAR_VALUE_CHANGED, alpha);
			}
		});
		
		transparencyButton = (ImageButton) findViewById(R.id.vvstoplayout_transparency_button);
		transparencyButton.setImageResource(R.drawable.vvstoplayout_button_hide);
		transparencyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				sendMessage(MESSAGE_TOPLAYOUT_BUTTON_CLICKED);
			}
		});
	}
	
	private void sendMessage(int what) {
		sendMessage(what, null);
	}
	
	/**
	 * Message.obtain ties the message to the handler, so what and obj arrive as given.
	 */
	private void sendMessage(int what, Object obj) {
		if (handler != null) {
			Message msg = Message.obtain(handler, what, obj);
			handler.sendMessage(msg);
		}		
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * INVISIBLE keeps the hidden views' space, so the strip does not change size. The background
	 * image is never hidden, and the button icon swaps to offer the opposite action.
	 */
	public void showUI(boolean show) {
		int visibility;
		int imageResourceID;
		if (show)
		{
			visibility = View.VISIBLE;
			imageResourceID = R.drawable.vvstoplayout_button_hide;
		}
		else
		{
			visibility = View.INVISIBLE;
			imageResourceID = R.drawable.vvstoplayout_button_show;			
		}
		
		transparencyImageView.setVisibility(visibility);
		transparencySeekBar.setVisibility(visibility);
		transparencyButton.setImageResource(imageResourceID);
	}
	
	public void changeAlpha(float alpha) {
		// Scales 0..1 to progress by multiplying by 100 and truncating, so 0.755f becomes 75.
		transparencySeekBar.setProgress((int)(alpha * 100));
	}
	
	public float getCurrentAlpha() {
		return alpha;
	}
	
	/**
	 * Only drops references and detaches no views or listeners. Clearing the handler stops further
	 * messages.
	 */
	public void remove() {
		handler = null;
		context = null;
		backgroundImageView = null;
		transparencyImageView = null;
		transparencySeekBar = null;
		transparencyButton = null;
		frameLayout = null;
	}
}
