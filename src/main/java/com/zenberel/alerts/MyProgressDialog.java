/*
 * Shows a non-cancelable dialog with a spinner to the left of the message text and no buttons. The
 * static show overloads resolve resource ids through the application instance and build a Message
 * with cancellable false. They then show the dialog at once in the given context and return it, so
 * the caller can dismiss it when the work ends. It reuses MyAlertDialog's layout, and the
 * overridden hooks extend the parent's setup instead of replacing it.
 */
package com.zenberel.alerts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenberel.utils.DIPConvertor;

import net.valtanor.facemeanimations.MApplication;

public class MyProgressDialog extends MyAlertDialog {

	public static MyProgressDialog show(Context context, int titleId,
			int messageId) {
		return show(context, MApplication.getInstance().getString(titleId),
				MApplication.getInstance().getString(messageId));
	}

	public static MyProgressDialog show(Context context, int titleId,
			CharSequence message) {
		return show(context, MApplication.getInstance().getString(titleId),
				message);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			int messageId) {
		return show(context, title,
				MApplication.getInstance().getString(messageId));
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message)
	{
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		// Calls show() on the dialog directly, skipping Messenger's queue and its hop to the main
		// thread.
		MyProgressDialog progressDialog = new MyProgressDialog(context, builder.create());
		progressDialog.show();
		return progressDialog;
	}

	private MyProgressDialog(Context context, Messenger.Message msg) {
		super(context, msg);
	}

	@Override
	protected void setupContent() {
		// Runs first so messageView already has its text, or is GONE when the message is empty,
		// before it is moved.
		super.setupContent();

		LinearLayout progressContainer = new LinearLayout(getContext());
		progressContainer.setOrientation(LinearLayout.HORIZONTAL);
		progressContainer.setWeightSum(1.0f);
		// The same 8 dp value pads the container and separates the spinner from the text.
		int padding = DIPConvertor.dptopx(8);
		progressContainer.setPadding(padding, padding, padding, padding);

		ProgressBar progressBar = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyle);
		progressContainer.addView(progressBar, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// A view can have only one parent, so it must leave contentContainer before it is added to
		// progressContainer.
		contentContainer.removeView(messageView);
		messageView.setGravity(Gravity.CENTER_VERTICAL);
		// Width 0 with weight 1 out of a sum of 1 gives the text all horizontal space left after
		// the spinner, its 8 dp margin and the padding.
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		textLayoutParams.leftMargin = padding;
		progressContainer.addView(messageView, textLayoutParams);
		
		contentContainer.addView(progressContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void setupButtons() {
		// The parent's button setup still runs, then the divider and the whole row are hidden, so
		// the dialog can only be closed by code.
		super.setupButtons();

		buttonsDelimeter.setVisibility(View.GONE);
		buttonsContainer.setVisibility(View.GONE);
	}

}
