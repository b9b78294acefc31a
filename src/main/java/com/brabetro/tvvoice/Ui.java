/*
 * Shared palette and factory helpers that build the app's TV-style views in code. dp converts
 * density-independent units to pixels, and most sizes here pass through it. background builds the
 * rounded, optionally outlined shape that button reuses for both its idle and focused looks. text,
 * column, space and logo create plain views and layout params for callers to assemble.
 */
package com.brabetro.tvvoice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
	static final int BG = Color.rgb(12, 19, 30);
	static final int PANEL = Color.rgb(23, 34, 49);
	static final int TEXT = Color.rgb(238, 245, 250);
	static final int MUTED = Color.rgb(151, 170, 189);
	static final int CYAN = Color.rgb(127, 242, 210);
	static final int ORANGE = Color.rgb(255, 192, 126);
	static final int LINE = Color.rgb(48, 65, 83);

	private Ui() {
	}

	/**
	 * Rounds to whole pixels; at density 2.0, dp(c, 56) gives 112 and dp(c, 2) gives 4.
	 */
	static int dp(Context c, int value) {
		return Math.round(value * c.getResources().getDisplayMetrics().density);
	}

	static GradientDrawable background(int fill, int stroke, int radiusDp, Context c) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(fill);
		shape.setCornerRadius(dp(c, radiusDp));
		// A stroke colour of 0 means no outline; any outline is always 2dp wide.
		if (stroke != 0) shape.setStroke(dp(c, 2), stroke);
		return shape;
	}

	static GradientDrawable page() {
		return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
				Color.rgb(20, 34, 48), BG, Color.rgb(18, 25, 43)});
	}

	static Button button(Context c, String text, final boolean primary) {
		return button(c, text, primary, false);
	}

	static Button button(final Context c, String text, final boolean primary, boolean unsupported) {
		final Button b = new Button(c);
		b.setText(text);
		b.setTextSize(20);
		b.setTextColor(primary ? CYAN : TEXT);
		b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		b.setAllCaps(false);
		b.setMinHeight(dp(c, 56));
		b.setPadding(dp(c, 20), 0, dp(c, 20), 0);
		b.setBackground(background(primary ? Color.rgb(29, 61, 61) : PANEL,
				primary ? Color.rgb(60, 104, 96) : LINE, 16, c));
		// Focus decides the look: a focused button gets a cyan fill and outline with BG-coloured
		// text. On losing focus it goes back to its primary or plain colours, rebuilt as a fresh
		// drawable each time.
		b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				((Button) v).setTextColor(hasFocus ? BG : primary ? CYAN : TEXT);
				v.setBackground(background(hasFocus ? CYAN : primary
						? Color.rgb(29, 61, 61) : PANEL,
						hasFocus ? CYAN : primary ? Color.rgb(60, 104, 96) : LINE, 16, c));
			}
		});
		return b;
	}

	static TextView text(Context c, String value, float size, int color) {
		TextView t = new TextView(c);
		t.setText(value);
		t.setTextSize(size);
		t.setTextColor(color);
		return t;
	}

	static LinearLayout column(Context c) {
		LinearLayout l = new LinearLayout(c);
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}

	/**
	 * Only height and top margin are converted from dp. A negative height such as MATCH_PARENT or
	 * WRAP_CONTENT passes through unchanged, and width is used as given.
	 */
	static LinearLayout.LayoutParams space(Context c, int width, int height, int topDp) {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width,
				height >= 0 ? dp(c, height) : height);
		p.topMargin = dp(c, topDp);
		return p;
	}

	static ImageView logo(Context c) {
		ImageView image = new ImageView(c);
		image.setImageResource(R.drawable.ic_launcher);
		image.setContentDescription("电视语音助手");
		return image;
	}
}
