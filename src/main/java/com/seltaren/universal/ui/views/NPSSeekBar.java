/*
 * Draws the current progress value as a number at the top of the seek bar, moved along the padded
 * width so that it follows the thumb.
 */
package com.seltaren.universal.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.seltaren.android.gotomeeting.R;

public class NPSSeekBar extends SeekBar {
	
	public NPSSeekBar(Context context) {
		super(context);
	}
	
	public NPSSeekBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public NPSSeekBar(Context context, AttributeSet attributeSet, int style) {
		super(context, attributeSet, style);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int seekBarStartPadding = this.getResources().
				getDimensionPixelSize(R.dimen.Post_Meeting_Feedback_NPS_SeekBar_Start_Padding);
		int seekBarEndPadding = this.getResources().
				getDimensionPixelSize(R.dimen.Post_Meeting_Feedback_NPS_SeekBar_End_Padding);
		int seekBarThumbOffset = this.getResources().
				getDimensionPixelSize(R.dimen.Post_Meeting_Feedback_NPS_SeekBar_Thumb_Offset);
		int scoreFontSize = this.getResources().
				getDimensionPixelSize(R.dimen.Post_Meeting_Feedback_NPS_Score_Font_Size);
		
		// Calculate the start position of the score
		float widthWithPaddings = this.getWidth() - seekBarStartPadding - seekBarEndPadding;
		// At progress 0 the text is pushed right by twice the thumb offset; otherwise it is pulled
		// left by half of it. With an offset of 8, progress 0 gives -16, so the text starts at x
		// 16.
		int offset = (this.getProgress() == 0) ? seekBarThumbOffset * -2 : seekBarThumbOffset / 2;
		// Progress over max scales the padded width; for example width 500, paddings 20 and 30,
		// max 10, progress 5 and offset 8 give 450 × 0.5 − 4 = 221.
		int startPosition = (int)(widthWithPaddings * 
				((float)this.getProgress() / this.getMax())) - offset;
		
		// Put the score on the canvas
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(scoreFontSize);
		// The baseline y equals the font size, so the digits sit just inside the top edge of the
		// view.
		canvas.drawText(Integer.toString(this.getProgress()), 
				startPosition, 
				scoreFontSize, 
				paint);
	}
}
