/*
 * A view that draws a random captcha. refreshCode picks the characters and, for each one, a colour
 * and a skew kept in arrays. onDraw lays the characters out over the background and adds noise
 * points and lines, which are drawn afresh on every draw. A click makes a new code. onMeasure
 * sizes the view from the text size and the character count.
 */
package com.lk.td.pay.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lk.td.pay.zxb.R;

import java.util.Random;

/**
 * 图形验证码：随机生成验证码并画出（带干扰点和干扰线），点击换一张；
 * verify / isCodeMatch / isCodeValid / isCorrect 校验输入（不区分大小写）。
 */
public class ValidationCode extends View {

	/** 去掉了易混淆的 0/O、1/I/L 等字符 */
	private static final String LETTERS_AND_DIGITS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";

	private final Random random = new Random();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** 验证码字符个数 */
	private int codeCount;
	/** 干扰点个数 */
	private int pointNumber;
	/** 干扰线条数 */
	private int lineNumber;
	/** 文字大小（像素） */
	private float codeTextSize;
	/** 背景色 */
	private int backgroundColor;
	/** 只用数字 */
	private boolean digitsOnly;

	/** 当前验证码 */
	private String code;
	/** 每个字符的颜色与倾斜，随验证码一起生成，重绘时不变 */
	private int[] charColors;
	private float[] charSkews;

	public ValidationCode(Context context) {
		this(context, null);
	}

	public ValidationCode(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ValidationCode(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// When an attribute is not set in XML, the defaults are 4 characters, 100 points, 2 lines,
		// 20sp text and a light grey background.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ValidationCode, defStyle, 0);
		codeCount = a.getInteger(R.styleable.ValidationCode_CodeCount, 4);
		pointNumber = a.getInteger(R.styleable.ValidationCode_PointNumber, 100);
		lineNumber = a.getInteger(R.styleable.ValidationCode_LineNumber, 2);
		codeTextSize = a.getDimension(R.styleable.ValidationCode_CodeTextSize,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
		backgroundColor = a.getColor(R.styleable.ValidationCode_BackGround, Color.rgb(238, 238, 238));
		digitsOnly = a.getBoolean(R.styleable.ValidationCode_num, false);
		a.recycle();
		// Must run before the first draw, because onDraw reads code, charColors and charSkews.
		refreshCode();
		// 看不清时点击换一张
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshCode();
			}
		});
	}

	/** 生成新的验证码并重绘 */
	public void refreshCode() {
		String chars = digitsOnly ? DIGITS : LETTERS_AND_DIGITS;
		StringBuilder sb = new StringBuilder();
		charColors = new int[codeCount];
		charSkews = new float[codeCount];
		for (int i = 0; i < codeCount; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
			charColors[i] = randomColor();
			// nextInt(11) gives 0 to 10, so the skew runs from -0.5 to 0.5 in steps of 0.1; for
			// example, 7 gives 0.2.
			charSkews[i] = (random.nextInt(11) - 5) / 10f;
		}
		code = sb.toString();
		invalidate();
	}

	/** 输入与当前验证码一致（不区分大小写）时返回 true */
	public boolean verify(String input) {
		// Only spaces around the input are trimmed; with the code "AB3K", the input " ab3k "
		// matches.
		return input != null && code.equalsIgnoreCase(input.trim());
	}

	public boolean isCodeMatch(String input) {
		return verify(input);
	}

	public boolean isCodeValid(String input) {
		return verify(input);
	}

	public boolean isCorrect(String input) {
		return verify(input);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One text-size cell per character plus one spare cell, and twice the text size in height;
		// for example, 4 characters at 60px give 300 by 120 plus padding. resolveSize then applies
		// the parent's limits.
		int width = (int) (codeTextSize * (codeCount + 1)) + getPaddingLeft() + getPaddingRight();
		int height = (int) (codeTextSize * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		canvas.drawColor(backgroundColor);

		// 字符均匀排开，纵向居中
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(codeTextSize);
		paint.setFakeBoldText(true);
		// The width is split into codeCount+1 steps, and character i sits near step*(i+1), shifted
		// left by a third of the text size.
		float step = (float) width / (codeCount + 1);
		// ascent is negative, so this baseline puts the middle of the text box at half the view
		// height.
		float baseline = (height - paint.ascent() - paint.descent()) / 2;
		for (int i = 0; i < codeCount; i++) {
			paint.setColor(charColors[i]);
			paint.setTextSkewX(charSkews[i]);
			canvas.drawText(String.valueOf(code.charAt(i)), step * (i + 1) - codeTextSize / 3, baseline, paint);
		}
		paint.setTextSkewX(0);

		// 干扰点
		paint.setStrokeWidth(3);
		for (int i = 0; i < pointNumber; i++) {
			paint.setColor(randomColor());
			// Math.max keeps the bound of nextInt at 1 or more, because nextInt throws on 0 before
			// the view has a size.
			canvas.drawPoint(random.nextInt(Math.max(width, 1)), random.nextInt(Math.max(height, 1)), paint);
		}

		// 干扰线
		paint.setStrokeWidth(2);
		for (int i = 0; i < lineNumber; i++) {
			paint.setColor(randomColor());
			canvas.drawLine(random.nextInt(Math.max(width, 1)), random.nextInt(Math.max(height, 1)),
					random.nextInt(Math.max(width, 1)), random.nextInt(Math.max(height, 1)), paint);
		}
	}

	/** 偏深的随机色，保证在浅色背景上看得清 */
	private int randomColor() {
		// Each channel stays below 160 of 255, which keeps the colours dark against the default
		// light background.
		return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
	}
}
