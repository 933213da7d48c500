/*
 * Linear layout that paints a rounded panel behind its children: a mostly opaque dark grey fill
 * and a 2-pixel white outline with corner radius 5, both covering its full measured size.
 */
package de.talnolor.j2me;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundedBorderLayout extends LinearLayout {

 private Paint strokePaint;
 private Paint fillPaint;
 
 public RoundedBorderLayout(Context context) {
  super(context);
  this.initPaints();
 }
 
 public RoundedBorderLayout(Context context, AttributeSet attrs) {
  super(context, attrs);
  this.initPaints();
 }

 private void initPaints() {
  this.fillPaint = new Paint();
  // Alpha 225 of 255 lets a little of what lies behind show through the fill.
  this.fillPaint.setARGB(225, 75, 75, 75);
  this.fillPaint.setAntiAlias(true);
  
  this.strokePaint = new Paint();
  this.strokePaint.setARGB(255, 255, 255, 255);
  this.strokePaint.setAntiAlias(true);
  this.strokePaint.setStyle(Paint.Style.STROKE); 
  this.strokePaint.setStrokeWidth(2);
 }
 
 @Override 
 protected void dispatchDraw(Canvas canvas) {
  // To draw a rounded rectangle, define the position using a RectF
  RectF rect = new RectF();
  rect.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
  int cornerRadius = 5;
  
  // Fill first and outline second so the border stays on top; children are drawn last by
  // super.dispatchDraw, above both.
  canvas.drawRoundRect(rect, cornerRadius, cornerRadius, this.fillPaint);
  canvas.drawRoundRect(rect, cornerRadius, cornerRadius, this.strokePaint);
  
  super.dispatchDraw(canvas);
 }
}
