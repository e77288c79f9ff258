/*
 * Shows one PointsPack as an icon and a "buy" caption, and keeps the pack so a click handler can
 * read it back.
 */
package net.valtanor.facemeanimations.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.IngameCurrency;

public class PointsPackView extends LinearLayout {
	private ImageView icon;
	private TextView text;
	private PointsPack pack;

	public PointsPackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		icon = (ImageView) findViewById(R.id.icon);
		text = (TextView) findViewById(R.id.text);
		refresh();
	}

	public PointsPack getPack() {
		return pack;
	}

	public void setPack(PointsPack pack) {
		this.pack = pack;
		refresh();
	}

	/**
	 * Called from both onFinishInflate and setPack, so whichever runs last fills the view, and the
	 * null checks cover the earlier call. For SMALL the caption is the buy string, then 100, then
	 * the currency name IngameCurrency returns for 100.
	 */
	private void refresh() {
		if (pack != null) {
			if (icon != null) {
				icon.setImageResource(pack.getIconRes());
			}
			
			if (text != null) {
				text.setText(String.format("%s %d %s", MApplication.getContext().getString(R.string.buy), pack.getPackSize(), IngameCurrency.currencyName(pack.getPackSize())));
			}
		}
	}
}
