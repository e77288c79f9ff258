/*
 * Static shortcuts for showing a cancelable alert. Overloads that take a string resource id
 * resolve it through the application instance. A missing title becomes null and a missing icon
 * becomes Icon.NONE. Every path ends in show(String, String, Icon), which builds a Messenger
 * message and calls its show(). Whether the dialog appears now or waits for a later activity is
 * decided by Messenger, not here.
 */
package com.zenberel.alerts;

import net.valtanor.facemeanimations.MApplication;

public class MessageBox
{

	/**
	 * Target of all other overloads. A null or empty title hides the dialog's title row, and since
	 * no buttons are set, the dialog shows a single OK button.
	 */
	public static final void show(String title, String message, Icon icon)
	{
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setIcon(icon);
		builder.create().show();
	}

	public static final void show(int titleId, String message, Icon icon)
	{
		String title = MApplication.getInstance().getString(titleId);
		show(title, message, icon);
	}

	public static final void show(String title, int messageId, Icon icon)
	{
		String message = MApplication.getInstance().getString(messageId);
		show(title, message, icon);
	}

	public static final void show(int titleId, int messageId, Icon icon)
	{
		String title = MApplication.getInstance().getString(titleId);
		String message = MApplication.getInstance().getString(messageId);
		show(title, message, icon);
	}

	/**
	 * The title is null, so the dialog shows only the icon-less body and its OK button.
	 */
	public static final void show(String message, Icon icon)
	{
		show(null, message, icon);
	}

	public static final void show(int messageId, Icon icon)
	{
		String message = MApplication.getInstance().getString(messageId);
		show(null, message, icon);
	}

	/**
	 * Icon.NONE carries resource id 0, so no drawable is drawn next to the title.
	 */
	public static final void show(int titleId, int messageId)
	{
		show(titleId, messageId, Icon.NONE);
	}

	public static final void show(String title, int messageId)
	{
		show(title, messageId, Icon.NONE);
	}

	public static final void show(int titleId, String message)
	{
		show(titleId, message, Icon.NONE);
	}

	public static final void show(String title, String message)
	{
		show(title, message, Icon.NONE);
	}

}
