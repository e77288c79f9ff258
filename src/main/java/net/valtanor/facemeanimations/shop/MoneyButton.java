/*
 * Displays the current user's balance inside a compound layout and forwards click settings to its
 * inner button. It observes the User only while attached to a window, and it re-reads the balance
 * on balance and authorization changes.
 */
package net.valtanor.facemeanimations.shop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.User;

public class MoneyButton extends RelativeLayout implements User.UserObserver {
	private Button button;
	private TextView text;

	public MoneyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The child views exist only after inflation, so setOnClickListener and setClickable must
		// be called after this point; before it, button is null.
		button = (Button) findViewById(R.id.button);
		text = (TextView) findViewById(R.id.text);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		button.setOnClickListener(l);
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		button.setClickable(clickable);
	}

	private void refresh() {
		int balance = User.getCurrentUser().getBalance();
		// An unknown balance shows as empty text instead of "-1".
		if (balance == User.BALANCE_UNKNOWN) {
			text.setText("");
		} else {
			text.setText(Integer.toString(balance));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Edit mode skips all User access, so the layout preview can render without it.
		if (!isInEditMode()) {
			User.getCurrentUser().addObserver(this);
			refresh();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (!isInEditMode()) {
			User.getCurrentUser().removeObserver(this);
		}
	}

	@Override
	public void balanceUpdated() {
		refresh();
	}
	
	@Override
	public void purchasedItemsUpdated() {
	}

	@Override
	public void authorizationChanged() {
		refresh();
	}
}
