/*
 * Draws a score dial from a SesameModel: a thin outer arc filled up to the score, a thick inner
 * arc split into labelled score bands, and lines of centred text. angleOf maps any score onto the
 * 240-degree sweep, and the arcs, the end marker and every band use it, so they share one scale
 * from minScore to maxScore. setDataModel only stores the model and redraws, and until a model is
 * set only the background is drawn.
 */
package com.lk.td.pay.wedget.integral;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 积分仪表盘：一段 240 度的圆弧按分数段分开并标出名称，已得分数的部分高亮，
 * 圆弧中间显示标签、分数、等级描述和评估时间，底部显示标语。
 */
public class SesameCreditPanel extends View {

	/** 圆弧起始角度（从左下方开始）与总角度 */
	private static final float START_ANGLE = 150;
	/**
	 * Canvas angles run clockwise from the positive x axis, so the arc starts at 150 degrees at
	 * lower left and ends at 390 at lower right, leaving the gap at the bottom.
	 */
	private static final float SWEEP_ANGLE = 240;

	private static final int PANEL_BACKGROUND = Color.rgb(72, 148, 236);

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF outerRect = new RectF();
	private final RectF innerRect = new RectF();
	private final float density;

	private SesameModel model;

	public SesameCreditPanel(Context context) {
		this(context, null);
	}

	public SesameCreditPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SesameCreditPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = getResources().getDisplayMetrics().density;
		arcPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.WHITE);
	}

	/** 设置数据并重绘 */
	public void setDataModel(SesameModel model) {
		this.model = model;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize((int) (300 * density), widthMeasureSpec);
		// Width defaults to 300 dp, and height defaults to four fifths of the width unless the
		// parent fixes it.
		setMeasuredDimension(width, resolveSize(width * 4 / 5, heightMeasureSpec));
	}

	/** 分数对应的角度，超出范围时取端点 */
	private float angleOf(int score) {
		// At least 1, so equal minimum and maximum scores do not divide by zero.
		int range = Math.max(1, model.getMaxScore() - model.getMinScore());
		float ratio = (float) (score - model.getMinScore()) / range;
		// With scores from 350 to 950, a score of 650 gives ratio 0.5 and angle 270, straight up;
		// a score of 1000 is clamped to ratio 1 and angle 390.
		return START_ANGLE + SWEEP_ANGLE * Math.max(0, Math.min(1, ratio));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The default fill is painted only when no background has been set on the view.
		if (getBackground() == null) {
			canvas.drawColor(PANEL_BACKGROUND);
		}
		if (model == null) {
			return;
		}
		float cx = getWidth() / 2f;
		// height times 1.25 equals the width when the view has its default 5:4 shape, and 24 dp
		// are kept clear around the circle.
		float radius = Math.min(getWidth(), getHeight() * 1.25f) / 2f - 24 * density;
		// The centre sits one radius plus 24 dp below the top, so the top of the circle is 24 dp
		// down and the open bottom of the arc leaves room for the slogan.
		float cy = radius + 24 * density;
		outerRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		float innerRadius = radius - 14 * density;
		innerRect.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);

		// 外圈细弧：整体为淡色，已得分部分为白色，末端一个圆点
		float scoreAngle = angleOf(model.getScore());
		arcPaint.setStrokeWidth(2 * density);
		arcPaint.setColor(0x66ffffff);
		canvas.drawArc(outerRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
		arcPaint.setColor(Color.WHITE);
		// The sweep is scoreAngle minus the start, so a score at or below minScore draws no white
		// arc.
		canvas.drawArc(outerRect, START_ANGLE, scoreAngle - START_ANGLE, false, arcPaint);
		double rad = Math.toRadians(scoreAngle);
		textPaint.setStyle(Paint.Style.FILL);
		// cos and sin with y growing downward match Canvas angles, so the dot sits at the end of
		// the white arc.
		canvas.drawCircle(cx + (float) (radius * Math.cos(rad)), cy + (float) (radius * Math.sin(rad)), 4 * density,
				textPaint);

		// 内圈粗弧：各分数段，段间留空，段名写在段的中间外侧
		arcPaint.setStrokeWidth(8 * density);
		// The same textPaint also fills the marker dot, which is why its style is set to FILL
		// above.
		textPaint.setTextSize(11 * density);
		if (model.getItemModels() != null) {
			for (SesameItemModel item : model.getItemModels()) {
				float from = angleOf(item.getMin());
				float to = angleOf(item.getMax());
				// A band is highlighted once the score reaches its lower bound, even when the
				// score is above its upper bound.
				boolean reached = model.getScore() >= item.getMin();
				arcPaint.setColor(reached ? 0xccffffff : 0x44ffffff);
				// One degree is trimmed from each end to leave a 2-degree gap between bands, and
				// max(0, ...) draws nothing for bands narrower than that.
				canvas.drawArc(innerRect, from + 1, Math.max(0, to - from - 2), false, arcPaint);
				double middle = Math.toRadians((from + to) / 2);
				// Labels sit 18 dp inside the inner arc at the band's middle angle; the extra 4 dp
				// roughly centres the text on that point vertically.
				float labelRadius = innerRadius - 18 * density;
				canvas.drawText(item.getLevelName() == null ? "" : item.getLevelName(),
						cx + (float) (labelRadius * Math.cos(middle)),
						cy + (float) (labelRadius * Math.sin(middle)) + 4 * density, textPaint);
			}
		}

		// 中间文字
		drawCenterText(canvas, model.getBadgeText(), 12, cx, cy - radius * 0.35f);
		// Sizes are in dp and drawCenterText turns them into pixels. Each y is a text baseline,
		// since textPaint centres text only horizontally.
		drawCenterText(canvas, String.valueOf(model.getScore()), 40, cx, cy + 4 * density);
		drawCenterText(canvas, model.getLevelDesc(), 16, cx, cy + radius * 0.25f);
		drawCenterText(canvas, model.getAssessTime(), 11, cx, cy + radius * 0.45f);
		// The slogan is placed from the bottom edge of the view, not from the dial.
		drawCenterText(canvas, model.getSlogan(), 14, cx, getHeight() - 12 * density);
	}

	private void drawCenterText(Canvas canvas, String text, int sizeDp, float x, float y) {
		// Null fields are simply not drawn, so the model may leave any of these texts unset.
		if (text == null) {
			return;
		}
		textPaint.setTextSize(sizeDp * density);
		canvas.drawText(text, x, y, textPaint);
	}
}
