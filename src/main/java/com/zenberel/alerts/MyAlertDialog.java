/*
 * Draws a Messenger.Message in a custom inflated layout. The constructor applies the message's
 * cancel rules. onCreate inflates the layout and stores its child views in protected fields, then
 * calls setupTitle, setupContent and setupButtons in that order before setContentView. Subclasses
 * override these hooks and rely on the fields already being assigned. The content area holds a
 * custom view, a vertical list of option buttons, or the message text. The button row is either
 * hidden, shows one or two caller buttons, or shows a default OK.
 */
package com.zenberel.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.utils.DIPConvertor;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

public class MyAlertDialog extends AlertDialog
{

	/**
	 * The only data source for the setup hooks. Subclasses read it too.
	 */
	protected Messenger.Message message;

	protected TextView titleView;
	protected View titleDelimeter;
	protected ViewGroup contentContainer;
	protected TextView messageView;
	protected View buttonsDelimeter;
	protected LinearLayout buttonsContainer;
	protected View delimeter1, delimeter2;
	protected Button positiveButton;
	protected Button negativeButton;
	protected Button neutralButton;
	private View customView;
	
	public MyAlertDialog(Context context, Messenger.Message msg)
	{
		this(context, msg, null);
	}
	
	/**
	 * A non-null contentView takes precedence over both list options and message text in
	 * setupContent.
	 */
	public MyAlertDialog(Context context, Messenger.Message msg, View contentView)
	{
		super(context);
		message = msg;
		setCancelable(msg.cancellable);
		// The cancellable flag also controls dismissal on a tap outside the dialog. A cancel
		// listener is attached only when one was given.
		setCanceledOnTouchOutside(msg.cancellable);
		if (msg.onCancelListener != null)
			setOnCancelListener(msg.onCancelListener);
		
		customView = contentView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every view lookup must finish before the setup hooks run, because each hook dereferences
		// these fields without null checks.
		ViewGroup mainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);
		titleView = (TextView) mainLayout.findViewById(R.id.titleView);
		titleDelimeter = mainLayout.findViewById(R.id.titleDelimeter);
		contentContainer = (ViewGroup) mainLayout.findViewById(R.id.contentContainer);
		messageView = (TextView) mainLayout.findViewById(R.id.messageView);
		buttonsDelimeter = mainLayout.findViewById(R.id.buttonsDelimeter);
		buttonsContainer = (LinearLayout) mainLayout.findViewById(R.id.buttonsContainer);
		positiveButton = (Button) mainLayout.findViewById(R.id.positiveButton);
		delimeter1 = mainLayout.findViewById(R.id.delimeter1);
		neutralButton = (Button) mainLayout.findViewById(R.id.neutralButton);
		delimeter2 = mainLayout.findViewById(R.id.delimeter2);
		negativeButton = (Button) mainLayout.findViewById(R.id.negativeButton);
		
		setupTitle();
		setupContent();
		setupButtons();
		
		setContentView(mainLayout);
	}

	protected void setupTitle()
	{
		// A null or empty title hides the title and its divider together, and with them the icon.
		if (TextUtils.isEmpty(message.title))
		{
			titleView.setVisibility(View.GONE);
			titleDelimeter.setVisibility(View.GONE);
		} else
		{
			titleView.setText(message.title);
			// The icon is drawn as a left compound drawable of the title. Icon.NONE's id 0 draws
			// nothing, and a null icon skips the call.
			if (message.icon != null)
				titleView.setCompoundDrawablesWithIntrinsicBounds(message.icon.resourceId, 0, 0, 0);
		}
	}

	/**
	 * Shared by all list buttons, with each button's Option stored in its tag. The listener always
	 * receives 0 as the index, whatever the row's position, and the dialog is dismissed afterwards
	 * whether or not a listener exists.
	 */
	private View.OnClickListener onOptionItemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Messenger.Option option = (Messenger.Option) v.getTag();
			if (option.listener != null)
				option.listener.onClick(MyAlertDialog.this, 0);
			dismiss();
		}
	};

	private Button createButton(Messenger.Option option)
	{
		// Each list row is a plain Button, styled as a list item and left-aligned.
		Button button = new Button(getContext());
		button.setText(option.title);
		button.setBackgroundResource(R.drawable.list_selector);
		button.setTextAppearance(getContext(), R.style.DialogText);
		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		button.setTag(option);
		button.setOnClickListener(onOptionItemClickListener);
		return button;
	}

	/**
	 * Precedence is custom view, then option list, then message text. A non-null but empty option
	 * list still hides the message and leaves an empty container.
	 */
	protected void setupContent()
	{
		if (customView != null)
		{
			messageView.setVisibility(View.GONE);
			contentContainer.addView(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		else if (message.listOptions != null)
		{
			messageView.setVisibility(View.GONE);
			LinearLayout buttonsContaienr = new LinearLayout(getContext());
			buttonsContaienr.setOrientation(LinearLayout.VERTICAL);
			for (Messenger.Option option : message.listOptions)
			{
				Button btn = createButton(option);
				// Each row is 48 dp high, converted to pixels for the current screen density.
				buttonsContaienr.addView(btn, ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(48));
			}
			contentContainer.addView(buttonsContaienr, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else
		{
			if (TextUtils.isEmpty(message.message))
			{
				messageView.setVisibility(View.GONE);
			} else
			{
				messageView.setText(message.message);
			}
		}
	}

	protected void setupButtons()
	{
		// Hiding the row takes priority over any positive or negative options in the message.
		if (message.noStandartButtons)
		{
			buttonsContainer.setVisibility(View.GONE);
		}
		else if (message.positiveOption != null || message.negativeOption != null)
		{
			// The neutral button is never used; it and both dividers start hidden and only
			// delimeter1 may be shown again.
			neutralButton.setVisibility(View.GONE);
			delimeter1.setVisibility(View.GONE);
			delimeter2.setVisibility(View.GONE);

			if (message.positiveOption != null)
			{
				positiveButton.setText(message.positiveOption.title);
				positiveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (message.positiveOption.listener != null)
							message.positiveOption.listener.onClick(MyAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
						dismiss();
					}
				});
			} else
			{
				positiveButton.setVisibility(View.GONE);
			}

			if (message.negativeOption != null)
			{
				negativeButton.setText(message.negativeOption.title);
				negativeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (message.negativeOption.listener != null)
							message.negativeOption.listener.onClick(MyAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
						dismiss();
					}
				});
			} else
			{
				negativeButton.setVisibility(View.GONE);
			}

			// With both buttons, the weight sum is 2 and the divider between them is shown again.
			// With one button, the weight sum is 1.
			if (message.positiveOption != null && message.negativeOption != null)
			{
				buttonsContainer.setWeightSum(2f);
				delimeter1.setVisibility(View.VISIBLE);
			} else
			{
				buttonsContainer.setWeightSum(1f);
			}
		} else
		{
			// With no options at all, only the positive button remains, labelled from the app's ok
			// string, and a click just dismisses.
			negativeButton.setVisibility(View.GONE);
			delimeter1.setVisibility(View.GONE);
			neutralButton.setVisibility(View.GONE);
			delimeter2.setVisibility(View.GONE);

			buttonsContainer.setWeightSum(1f);
			positiveButton.setText(MApplication.getInstance().getString(R.string.ok));
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dismiss();
				}
			});

		}
	}
}
