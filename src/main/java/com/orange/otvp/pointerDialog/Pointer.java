/*
 * Draws an arrow shape whose tip touches one side of the view, filled with one paint and outlined
 * with another. The shape comes from a fixed outline in unit coordinates. onDraw maps it to pixels
 * through mapX and mapY after setting scale and offset fields from the view size, the direction
 * and anchorY. setDirection, setAnchorY and setBackgroundColor only store values, which take
 * effect on the next draw.
 */
package com.orange.otvp.pointerDialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.orange.otvp.epg.Density;

public class Pointer extends View {
	
	/**
	 * Unit outline: x runs from the tip at 0 to the base at 1, and y from -0.85 to 0.85 around the
	 * anchor. The points between ±0.75 and ±0.85 at x = 1 extend the base edge.
	 */
	private static PointF[] outline = { new PointF( 1f, -.85f ), new PointF( 1f, -.75f ), new PointF( 0f, 0f ), new PointF( 1f, .75f ), new PointF( 1f, .85f ) };
	/**
	 * Stroke width in dp; onDraw also uses half of it as the horizontal margin that keeps the
	 * shape inside the view.
	 */
	private float strokeWidth = 3f;

	private Paint          fillPaint;
	private Paint          strokePaint;
	private PointerDirection direction = PointerDirection.LEFT;
	/**
	 * -1 centers the shape vertically in onDraw; the default 0 puts the tip at the top edge.
	 */
	private float anchorY;
	/**
	 * Mapping state is rewritten at the start of every onDraw, and mapX and mapY read it, so these
	 * values hold only during drawing.
	 */
	private float xOffset = 0;
	private float xScale = 1;
	private float yOffset = 0;
	private float yScale = 1;

	public Pointer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Pointer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		strokePaint = new Paint();
		strokePaint.setARGB(255, 204, 204, 204);
		strokePaint.setStrokeWidth(Density.getInstance().dpToPxFloat(strokeWidth));
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		strokePaint.setAntiAlias(true);
		// Only the later setStyle call takes effect, leaving this paint stroke-only.
		strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.argb(255, 204, 204, 204));
	
		// The fill paint copies the stroke settings, then switches to a white fill.
		fillPaint = new Paint(strokePaint);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.argb(255, 255, 255, 255));
	}
	
	/**
	 * 
	 * @param anchorY y-coordinate of anchor, in view's local coordinate system
	 */
	public final void setAnchorY(float anchorY) { this.anchorY = anchorY; }
	
	public final void setDirection(PointerDirection direction) {
		this.direction = direction;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Only the fill color changes and the view's own background is untouched, so PointerDialog
		// can match the pointer's interior to its content color.
		fillPaint.setColor(color);
	}
	
	/**
	 * Scales by xScale, shifts by xOffset and converts the result from dp to pixels. For example,
	 * LEFT with width 30 maps x = 0 to 1.5 and x = 1 to 28.5 before conversion; RIGHT reverses
	 * them.
	 */
	private float mapX(float x) {
		x *= xScale;
		x += xOffset;
		return Density.getInstance().dpToPxFloat(x);
	}
	
	/**
	 * yScale is the view width, so the shape's height follows its width: width 30 with anchorY 100
	 * spans y 74.5 to 125.5 before conversion.
	 */
	private float mapY(float y) {
		y *= yScale;
		y += yOffset;
		return Density.getInstance().dpToPxFloat(y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		{
			Path p = new Path();
	
			// These fields must be set before any mapX or mapY call below.
			if (direction == PointerDirection.LEFT) {
				xOffset = strokeWidth / 2;
				xScale = getWidth() - strokeWidth;
			}
			else {
				xOffset = getWidth() - strokeWidth / 2;
				xScale = -(getWidth() - strokeWidth);
			}
			
			if(anchorY == -1) { yOffset = getHeight() / 2; }
			else {yOffset = anchorY;}
			yScale = getWidth();
			// The fill path starts and ends at points shifted strokeWidth / 2 outline units past
			// the base ends, so the filled area reaches beyond the base on the side away from the
			// tip.
			p.moveTo( mapX( outline[0].x + strokeWidth / 2 ), mapY( outline[0].y ) );
			for ( int i = 0 ; i < outline.length ; ++i ) {
				p.lineTo(mapX(outline[i].x), mapY(outline[i].y));
			}
			p.lineTo(mapX(outline[outline.length - 1].x + strokeWidth / 2), mapY(outline[outline.length - 1].y));
			canvas.drawPath( p, fillPaint );
		}
		{
			// The stroke is an open path through the five points, so the base side is never
			// outlined. Drawing it after the fill keeps the outline on top.
			Path p = new Path();
			p.moveTo(mapX(outline[0].x), mapY(outline[0].y));
			for (int i = 1; i < outline.length; ++i) {
				p.lineTo(mapX(outline[i].x), mapY(outline[i].y));
			}
			canvas.drawPath(p, strokePaint);
		}
	}
	
}
