package com.pririra.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the text into pages that fit the view height and draws one page at a time. It can
 * optionally advance pages on a timer.
 */
public class CGTextView extends TextView {
	private static final String NEW_LINE = "\n";
	
	private Paint mPaint;
	private int mAvailableWidth = 0;
	private int mAvailableHeight = 0;
	private float mLineSpacingExtra = 0;
	private float mLineSpacingMultiplier = 0;
	
	private List<String> mPageStr = new ArrayList<String>();
	private boolean mAutoPageScroll = false;
	private int mCurPageIdx = 0;
	
	private CountDownTimer countDownTimer = null;
	private long mCountDownInterval = 0;
	
	public CGTextView(Context context){
		super(context);
	}
	
	public CGTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	/**
	 * Only this String overload resets to the first page and stops a pending page timer.
	 */
	public void setText(String text){
		super.setText(text);
		mCurPageIdx = 0;
		if(countDownTimer != null) countDownTimer.cancel();
	}
	
	public void setAutoPageScroll(boolean auto_page_flag, int interval){
		mAutoPageScroll = auto_page_flag;
		if(countDownTimer != null) countDownTimer.cancel();
		
		if(mAutoPageScroll){
			// Interval is in seconds, and zero or negative turns auto scrolling off. Example: 3
			// gives 3000 ms for both total time and tick.
			if(interval <= 0) mAutoPageScroll = false;
			else{
				mCountDownInterval = interval*1000;
				countDownTimer = new CountDownTimer(mCountDownInterval, mCountDownInterval){

					@Override
					public void onFinish() {
						// Wraps after the last page. With 3 pages the index goes 0, 1, 2, 0.
						mCurPageIdx = (mCurPageIdx+1) % mPageStr.size();
						invalidate();
					}

					@Override
					public void onTick(long millisUntilFinished) {
						// The timer ticks once as it starts; only its end turns a page.
					}
					
				};
			}
		}
	}
	
	private int setTextInfo(String str, int textView_width, int textView_height){
		mPaint = getPaint();
		mPaint.setColor(getTextColors().getDefaultColor());
		mPaint.setTextSize(getTextSize());
		int height = textView_height;
		
		if(textView_width > 0){
			String [] strArry = str.split(NEW_LINE);
			int maxLineNums;
			int testvalue;
			mPageStr.clear();

			mAvailableWidth = textView_width - getPaddingLeft() - getPaddingRight();
			mAvailableHeight = textView_height - getPaddingTop() - getPaddingBottom();

			// Lines per page, e.g. 200 px available / 50 px line = 4. Less than one line still gives
			// one line a page, since this value is used as a modulus below.
			maxLineNums = Math.max(1, mAvailableHeight / getLineHeight());
			testvalue = mAvailableHeight % getLineHeight();

			CGLog.i("[CQS]", "mAvailableHeight : " + mAvailableHeight);
			CGLog.i("[CQS]", "getLineHeight : " + getLineHeight() + ", maxLineNums : " + maxLineNums + ", testvalue : " + testvalue);

			int lineCount = 0;
			String tmpPage = "";
			for(int i = 0; i < strArry.length; i++){
				String text = strArry[i];

				while(true){
					// breakText returns how many characters fit the width. Each fitted piece
					// becomes one line ending in a newline, and a page is flushed every
					// maxLineNums lines.
					int end = mPaint.breakText(text, true, mAvailableWidth, null);
					if(end > 0){
						tmpPage += text.substring(0, end)+NEW_LINE;
						text = text.substring(end);

						lineCount++;
						if((lineCount % maxLineNums) == 0){
							mPageStr.add(tmpPage);
							tmpPage ="";
						}
					}else{
						break;
					}
				}

				if(text.length() > 0){
					tmpPage += text;

					lineCount++;
					if((lineCount % maxLineNums) == 0){
						mPageStr.add(tmpPage);
						tmpPage="";
					}
				}
			}
			height += lineCount * getLineHeight() + getPaddingTop() + getPaddingBottom();
			
			// The trailing partial page is always added. It is empty when the line count is an
			// exact multiple of maxLineNums. Fewer pages than before start again at the first.
			mPageStr.add(tmpPage);
			if(mCurPageIdx >= mPageStr.size()) mCurPageIdx = 0;
		}else{
			height += getPaddingTop() + getPaddingBottom();
		}
		
		return height;
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		// The first baseline sits one line height below the top padding. The line height already
		// holds the line spacing, as in the pagination.
		float height = getPaddingTop() + getLineHeight();
		float lineHeight = getLineHeight();
		// Needs pagination to have run with a positive width, otherwise the page list is empty.
		String [] strArry = mPageStr.get(mCurPageIdx).split(NEW_LINE);
		
		for(int i = 0; i < strArry.length; i++){
			canvas.drawText(strArry[i], getPaddingLeft(), height, mPaint);
			height += lineHeight;
		}
		
		// The timer restarts on every draw, so a page change comes one interval after the last
		// draw. A single page never scrolls.
		if((mPageStr.size() != 1) && (mAutoPageScroll)){
			countDownTimer.cancel();
			countDownTimer.start();
		}
	}
	
	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		mLineSpacingExtra = add;
		mLineSpacingMultiplier = mult;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int textView_width = MeasureSpec.getSize(widthMeasureSpec);
		int textView_height = MeasureSpec.getSize(heightMeasureSpec);
		
		String str = getText().toString();
		
		int height = setTextInfo(str, textView_width, textView_height);
		
		// 전달받은 높이가 0이면 계산한 높이를 사용
		if(textView_height == 0) textView_height = height;
		
		setMeasuredDimension(textView_width, textView_height);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		setTextInfo(text.toString(), getWidth(), getHeight());
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// Only a width change repaginates.
    	if(w != oldw){
    		setTextInfo(getText().toString(), w, h);
    	}
    }
}
