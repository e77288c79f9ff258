/*
 * Routes alert messages to whichever activity can display them. postMessage either shows a message
 * in the current activity or stores it in a FIFO queue. The activity-appeared callback later
 * drains that queue. MessageBuilder gathers the dialog fields into a Message, whose show() goes
 * back through the single instance. MyAlertDialog reads the Message's package-private fields to
 * draw the dialog, and Option pairs a button or list label with its click listener. The queue is
 * the only shared state, and every method that touches it is synchronized on the instance.
 */
package com.zenberel.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.menu.LoadingActivity;

/**
 * This singleton class is needed to safely present alert messages using current
 * activity context. If there is a current activity and it is not
 * LoadingActivity, the dialog will be presented at once. Otherwise, it will wait
 * until the next activity appears. Presentation always happens on the main
 * thread, so sending a message from any thread is safe.
 * 
 */
public enum Messenger implements MApplication.OnCurrentActivityChangedListener
{
	/**
	 * The constructor runs once, when the enum class is first initialized, for example by
	 * getInstance() inside Message.show().
	 */
	INSTANCE;

	/**
	 * Holds messages posted while no usable activity existed, in posting order. Access is guarded
	 * by the instance lock.
	 */
	private Queue<Message> delayedMessages = new LinkedList<Message>();

	public static Messenger getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Registering here means the listener is in place before the first message can be posted.
	 */
	Messenger()
	{
		MApplication.addOnCurrentActivityChangedListener(this);
	}

	public void postMessage(String title, String text)
	{
		// No buttons, no list and no hidden button row, so the dialog falls back to a single OK
		// button. Message's private constructor is reachable because it is nested in this class.
		postMessage(new Message(title, text, null, null, null, Icon.NONE, true, null, false));
	}

	/**
	 * A LoadingActivity counts as unusable, so messages posted while it is current are queued
	 * until another activity appears. The lock covers only the decision and queueing; when called
	 * off the main thread, the dialog itself is shown later on the main looper.
	 */
	public synchronized void postMessage(Message msg)
	{
		Context context = MApplication.getCurrentActivity();
		if (context != null && !(context instanceof LoadingActivity))
			presentMessageAsAlert(context, msg);
		else
			delayedMessages.offer(msg);
	}

	private void presentMessageAsAlert(final Context context, final Message msg)
	{
		// Off the main thread, the same call is re-posted to the main looper. On that second run
		// this check fails and the else branch builds the dialog.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					presentMessageAsAlert(context, msg);
				}
			});
		} else
		{
			MyAlertDialog messageBox = new MyAlertDialog(context, msg);
			messageBox.show();
		}
	}

	@Override
	public synchronized void onActivityDidAppear(Activity activity)
	{
		// Each queued message is shown in this activity in order. Clearing happens after the loop,
		// because removing inside a for-each would throw ConcurrentModificationException. Both
		// this and postMessage hold the lock, so a message from another thread is never lost.
		if (activity instanceof LoadingActivity)
			return;
		for (Message msg : delayedMessages)
		{
			presentMessageAsAlert(activity, msg);
		}
		delayedMessages.clear();
	}

	/**
	 * No action here: whether to queue is decided in postMessage from the current activity at the
	 * moment of posting.
	 */
	@Override
	public void onActivityDidDisappear()
	{
	}

	/**
	 * Defaults: cancellable true, icon null (no title drawable), no buttons and no list. With
	 * these defaults the dialog shows message text and an OK button.
	 */
	public static class MessageBuilder
	{

		/**
		 * Used only to resolve string resource ids. The dialog's own context comes from
		 * postMessage or the caller of MyAlertDialog.
		 */
		private Context context = MApplication.getInstance();
		private CharSequence title, message;
		private Option positiveOption, negativeOption;
		/**
		 * Created lazily by addListOption. Null means the dialog shows message text instead of a
		 * list.
		 */
		private ArrayList<Option> listOptions;
		private boolean cancellable = true;
		private Icon icon;
		private DialogInterface.OnCancelListener listener;
		/**
		 * When true, the whole button row is hidden, even if positive or negative options are set.
		 */
		private boolean noStandartButtons = false;
		
		public MessageBuilder()
		{
		}

		public MessageBuilder setTitle(CharSequence title)
		{
			this.title = title;
			return this;
		}

		public MessageBuilder setTitle(int resId)
		{
			this.title = context.getString(resId);
			return this;
		}

		public MessageBuilder setMessage(CharSequence message)
		{
			this.message = message;
			return this;
		}

		public MessageBuilder setMessage(int resId)
		{
			this.message = context.getString(resId);
			return this;
		}

		public MessageBuilder setPositiveButton(int resId, DialogInterface.OnClickListener l)
		{
			this.positiveOption = new Option(context.getString(resId), l);
			return this;
		}

		public MessageBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l)
		{
			this.positiveOption = new Option(text, l);
			return this;
		}

		public MessageBuilder setNegativeButton(int resId, DialogInterface.OnClickListener l)
		{
			this.negativeOption = new Option(context.getString(resId), l);
			return this;
		}

		public MessageBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l)
		{
			this.negativeOption = new Option(text, l);
			return this;
		}

		public MessageBuilder addListOption(int resId, DialogInterface.OnClickListener onClickListener)
		{
			return addListOption(context.getString(resId), onClickListener);
		}

		/**
		 * Options are shown top to bottom in the order they are added.
		 */
		public MessageBuilder addListOption(CharSequence title, DialogInterface.OnClickListener onClickListener)
		{
			if (listOptions == null)
				listOptions = new ArrayList<Option>();

			listOptions.add(new Option(title, onClickListener));
			return this;
		}

		public MessageBuilder setCancelable(boolean cancellable)
		{
			this.cancellable = cancellable;
			return this;
		}

		public MessageBuilder setIcon(Icon icon)
		{
			this.icon = icon;
			return this;
		}

		public MessageBuilder setOnCancelListener(DialogInterface.OnCancelListener listener)
		{
			this.listener = listener;
			return this;
		}
		
		public MessageBuilder setStandartButtonsHidden(boolean hidden)
		{
			noStandartButtons = hidden;
			return this;
		}		

		/**
		 * The options list is handed over by reference, so options added to this builder after
		 * create() also appear in the returned message.
		 */
		public Message create()
		{
			return new Message(title, message, positiveOption, negativeOption, listOptions, icon, cancellable, listener, noStandartButtons);
		}
	}

	/**
	 * Fields are package-private and final, and MyAlertDialog reads them directly. The private
	 * constructor limits creation to the builder and postMessage(String, String).
	 */
	public static class Message
	{

		final CharSequence title, message;
		final Icon icon;
		final Option positiveOption, negativeOption;
		final List<Option> listOptions;
		final boolean cancellable;
		final DialogInterface.OnCancelListener onCancelListener;
		final boolean noStandartButtons;
		
		private Message(CharSequence title, CharSequence message, Option positiveOption, Option negativeOption, List<Option> listOptions, Icon icon, boolean cancellable, DialogInterface.OnCancelListener listener, boolean noStandartButtons)
		{
			this.title = title;
			this.message = message;
			this.icon = icon;
			this.positiveOption = positiveOption;
			this.negativeOption = negativeOption;
			this.listOptions = listOptions;
			this.cancellable = cancellable;
			this.onCancelListener = listener;
			this.noStandartButtons = noStandartButtons;
		}

		/**
		 * Routes through postMessage, so the dialog appears now or after the next suitable
		 * activity appears.
		 */
		public void show()
		{
			Messenger.getInstance().postMessage(this);
		}

	}

	/**
	 * A label plus a listener that may be null. When it is null, a click just dismisses the
	 * dialog.
	 */
	public static class Option
	{
		public final CharSequence title;
		public final DialogInterface.OnClickListener listener;

		private Option(CharSequence title, DialogInterface.OnClickListener listener)
		{
			this.title = title;
			this.listener = listener;
		}
	}
}
