/*
 * Shows one animation, or steps through the animations of a pack, with a title, a price, a
 * thumbnail and one action button. The button's label and effect follow the purchase and download
 * state: buy, download, show progress, or open the creation screen. show() builds the intent with
 * either an animation id or a pack id. onCreate resolves that id against Storage and closes
 * through closeWithError when nothing matches. Between onResume and onPause the screen observes
 * the shown animation, and observer callbacks, purchases and download polling all redraw through
 * refreshView. Tapping the thumbnail plays a downloaded video in the VideoView, and completion or
 * error restores the thumbnail.
 */
package net.valtanor.facemeanimations.catalog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.create.SourceSelect;
import net.valtanor.facemeanimations.model.Animation;
import net.valtanor.facemeanimations.model.AnimationsPack;
import net.valtanor.facemeanimations.model.ListItem;
import net.valtanor.facemeanimations.model.ListItemObserver;
import net.valtanor.facemeanimations.model.Storage;
import net.valtanor.facemeanimations.model.User;

public class Preview extends BaseActivity implements ListItemObserver, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

	/**
	 * onCreate checks the animation id first, so if both extras are present the pack id is
	 * ignored.
	 */
	public static final String INTENT_PARAM_PACK_ID = "pack_id";
	public static final String INTENT_PARAM_ANIMATION_ID = "animation_id";

	/**
	 * Set only when the screen is opened with an animation id; when it is non-null,
	 * getCurrentAnimation returns it and pack stays null.
	 */
	private Animation animation;
	private AnimationsPack pack;
	/**
	 * Position of the shown animation in pack's list. It starts at 0 and is wrapped by the next
	 * and previous buttons.
	 */
	private int indexInPack;

	private Button backButton;
	private Button nextButton;
	private Button prevButton;
	private Button creatButton;
	private Button play2Button;
	private TextView animationTitle;
	private TextView animationPrice;
	private ImageView preview;
	private VideoView videoView;
	private MediaController playerControls;

	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set by closeWithError so the lifecycle methods skip getCurrentAnimation, which has no
	 * animation to return after a failed lookup.
	 */
	private boolean animationNotFound = false;

	/**
	 * Any item other than an Animation or an AnimationsPack gets no extra, and onCreate then
	 * throws.
	 */
	public static void show(Activity context, ListItem item) {
		Intent i = new Intent(context, Preview.class);
		if (item instanceof Animation) {
			i.putExtra(Preview.INTENT_PARAM_ANIMATION_ID, item.getId());
		} else if (item instanceof AnimationsPack) {
			i.putExtra(Preview.INTENT_PARAM_PACK_ID, item.getId());
		}
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_dialog);

		backButton = (Button) findViewById(R.id.back_btn);
		creatButton = (Button) findViewById(R.id.create_btn);
		play2Button = (Button) findViewById(R.id.play2_btn);
		nextButton = (Button) findViewById(R.id.next_btn);
		prevButton = (Button) findViewById(R.id.prev_btn);
		animationTitle = (TextView) findViewById(R.id.animationTitle);
		animationPrice = (TextView) findViewById(R.id.animationPrice);
		preview = (ImageView) findViewById(R.id.preview_btn);
		videoView = (VideoView) findViewById(R.id.video_view);

		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);

		playerControls = new MediaController(this);
		playerControls.setMediaPlayer(videoView);
		playerControls.setAnchorView(videoView);
		videoView.setMediaController(playerControls);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Preview.this.finish();
			}
		});

		creatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The pack's purchase is checked before the current animation's, so inside an
				// unbought pack the button buys the whole pack. Otherwise it buys, downloads or
				// starts creation for the shown animation, matching the label refreshView chose.
				Animation currentAnimation = getCurrentAnimation();
				if (pack != null && !pack.isPurchased()) {
					buy(pack);
				} else if (currentAnimation != null) {
					if (!currentAnimation.isPurchased()) {
						buy(currentAnimation);
					} else if (!currentAnimation.isDownloaded()) {
						download();
					} else {
						createAnimation();
					}
				}
			}
		});

		View.OnClickListener launchPreviewListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A downloaded animation plays from its local file. Otherwise its YouTube link is
				// opened with ACTION_VIEW, but only when notifyUserIfNoConnection returns false.
				Animation currentAnimation = getCurrentAnimation();
				if (currentAnimation.isDownloaded()) {
					startLocalPlayback();
				} else {
					if (!InternetConnection.notifyUserIfNoConnection()) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentAnimation.getYoutubeLink())));
					}
				}
			}
		};

		preview.setOnClickListener(launchPreviewListener);
		play2Button.setOnClickListener(launchPreviewListener);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Playback is stopped and the observer is moved from the old animation to the new
				// one, so only the shown animation triggers redraws. With three animations, index
				// 2 becomes 3, which equals the size and wraps to 0.
				stopLocalPlayback();
				getCurrentAnimation().removeObserver(Preview.this);
				indexInPack++;
				if (indexInPack == pack.getAnimations().size()) {
					indexInPack = 0;
				}
				getCurrentAnimation().addObserver(Preview.this);
				refreshView();
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Stepping back from 0 gives -1, which wraps to the last index: 2 for a three-item
				// pack.
				stopLocalPlayback();
				getCurrentAnimation().removeObserver(Preview.this);
				indexInPack--;
				if (indexInPack < 0) {
					indexInPack = pack.getAnimations().size() - 1;
				}
				getCurrentAnimation().addObserver(Preview.this);
				refreshView();
			}
		});

		// The lookup is a linear search and the first matching id wins. The loop variable shadows
		// the field, hence this.animation. Next and previous are hidden because a single animation
		// has nothing to step to.
		if (getIntent().hasExtra(INTENT_PARAM_ANIMATION_ID)) {
			String animationId = getIntent().getStringExtra(INTENT_PARAM_ANIMATION_ID);
			for (Animation animation : Storage.getInstance().getAnimations()) {
				if (animation.getId().equals(animationId)) {
					this.animation = animation;
					nextButton.setVisibility(View.INVISIBLE);
					prevButton.setVisibility(View.INVISIBLE);
					break;
				}
			}
			if (this.animation == null) {
				closeWithError();
			} else {
				refreshView();
			}
		} else if (getIntent().hasExtra(INTENT_PARAM_PACK_ID)) {
			String packId = getIntent().getStringExtra(INTENT_PARAM_PACK_ID);
			for (AnimationsPack pack : Storage.getInstance().getAnimationsPacks()) {
				if (pack.getId().equals(packId)) {
					this.pack = pack;
					nextButton.setVisibility(View.VISIBLE);
					prevButton.setVisibility(View.VISIBLE);
					break;
				}
			}
			// An empty pack is rejected too, because getCurrentAnimation would read element 0 of
			// its list.
			if (this.pack == null || this.pack.getAnimations().size() == 0) {
				closeWithError();
			} else {
				refreshView();
			}
		} else {
			// An intent carrying neither id is not accepted.
			throw new RuntimeException();
		}
	}

	private void closeWithError() {
		animationNotFound = true;
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!animationNotFound) {
			MApplication.setCurrentActivity(this);
			getCurrentAnimation().addObserver(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!animationNotFound) {
			MApplication.setCurrentActivity(null);
			getCurrentAnimation().removeObserver(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the download polling, which would otherwise go on with the closed screen.
		mainLoopHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Completion redraws so the price and button reflect the purchase; a failed purchase leaves
	 * the view as it was.
	 */
	private void buy(final ListItem item) {
		User.getCurrentUser().buyItem(item, new User.ItemPurchaseObserver() {

			@Override
			public void onPurchaseFailed() {
			}

			@Override
			public void onPurchaseComplete() {
				if (item instanceof Animation) {
					refreshView();
				} else if (item instanceof AnimationsPack) {
					refreshView();
				}
			}
		});
	}

	private void download() {
		// Nothing starts while offline. After downloadData, the redraw shows the progress label
		// and starts polling if the animation reports itself as downloading.
		if (!InternetConnection.notifyUserIfNoConnection()) {
			if (getCurrentAnimation() != null) {
				getCurrentAnimation().downloadData();
			}
			refreshView();
		}
	}

	private void createAnimation() {
		Intent i = new Intent(this, SourceSelect.class);
		// The current animation travels as an intent extra for SourceSelect to read.
		i.putExtra(SourceSelect.INTENT_PARAM_ANIMATION, getCurrentAnimation());
		startActivity(i);
	}

	/**
	 * Single-animation mode takes precedence. In pack mode this returns the element at
	 * indexInPack, which the next and previous buttons keep in range.
	 */
	private Animation getCurrentAnimation() {
		if (animation != null) {
			return animation;
		} else {
			return pack.getAnimations().get(indexInPack);
		}
	}

	private void refreshView() {
		Animation currentAnimation = getCurrentAnimation();
		ListItem item;
		// In pack mode the title and price come from the pack, so the pack's price is shown.
		// Whether the price shows at all depends on the current animation's purchase flag.
		item = (animation != null) ? animation : pack;

		animationTitle.setText(item.getTitle());
		if (currentAnimation.isPurchased()) {
			animationPrice.setVisibility(View.GONE);
		} else {
			animationPrice.setVisibility(View.VISIBLE);
			animationPrice.setText(Integer.toString(item.getPrice()));
		}

		// Re-enabled on every pass, because only the downloading branch disables it and that state
		// ends.
		creatButton.setEnabled(true);
		// The branches run from the first missing step to the last: buy pack, buy animation, wait
		// for download, download, create. A progress of 42.6 is labelled 43%.
		if (pack != null && !pack.isPurchased()) {
			creatButton.setText(getString(R.string.buy_btn));
		} else if (!currentAnimation.isPurchased()) {
			creatButton.setText(getString(R.string.buy_btn));
		} else if (currentAnimation.isDownloading()) {
			creatButton.setEnabled(false);
			creatButton.setText(String.format("%.0f%%", currentAnimation.getDownloadProgress()));
			// While downloading, the view re-polls itself every 500 ms on the main looper. The
			// loop ends once the animation is no longer downloading, or with the screen.
			mainLoopHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Preview.this.refreshView();
				}
			}, 500);
		} else if (!currentAnimation.isDownloaded()) {
			creatButton.setText(getString(R.string.download_btn));
		} else {
			creatButton.setText(getString(R.string.create_btn));
		}

		refreshPreview();
	}

	@Override
	public void previewUpdated(ListItem item) {
		refreshView();
	}

	private void refreshPreview() {
		// Makes the thumbnail visible again and falls back to the app logo when the animation has
		// no thumbnail yet.
		Animation currentAnimation = getCurrentAnimation();
		preview.setVisibility(View.VISIBLE);
		Bitmap thumb = currentAnimation.getThumb();
		if (thumb != null) {
			preview.setImageBitmap(thumb);
		} else {
			preview.setImageResource(R.drawable.logo);
		}
	}

	private void startLocalPlayback() {
		// Hiding the thumbnail and the play button reveals the video view beneath them; the video
		// plays from the downloaded file's absolute path.
		preview.setVisibility(View.GONE);
		play2Button.setVisibility(View.GONE);
		videoView.setVideoPath(getCurrentAnimation().getVideoFilepath().getAbsolutePath());
		videoView.start();
	}

	private void stopLocalPlayback() {
		// Undoes startLocalPlayback. It runs on completion, on error and before switching to
		// another animation in the pack.
		preview.setVisibility(View.VISIBLE);
		play2Button.setVisibility(View.VISIBLE);
		videoView.stopPlayback();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i("Playback info: " + what + " " + extra);
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Restores the thumbnail so a failed file does not leave an empty video area; returning
		// false marks the error as not handled by this listener.
		Log.e("Playback error: " + what + " " + extra);
		stopLocalPlayback();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("Playback complete");
		stopLocalPlayback();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}
}
