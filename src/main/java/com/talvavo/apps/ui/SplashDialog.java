/*
 * Shows a splash sequence and then dismisses itself. On start it restores a saved Facebook session
 * when the account is logged in that way. It then either runs a two-step 3D flip from the vendor
 * image to the user image, or goes straight to the zoom-exit that dismisses the dialog, depending
 * on the animation preference. The flip path chains timers, animation listeners and posted
 * runnables: a 2 s delay, a 0→-90 turn, a view swap with a 90→0 turn, and a 5 s timer that starts
 * the exit. The handler and run fields always hold the latest timer, which onStop cancels after
 * saving the skip choice.
 */
package com.talvavo.apps.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.talvavo.app.R;
import com.talvavo.apps.util.AccountUtils;
import com.talvavo.apps.util.AppHelper;
import com.talvavo.apps.util.FBUtils;
import com.talvavo.apps.util.Rotate3dAnimation;
import com.talvavo.apps.util.SharePref;
import com.talvavo.apps.util.UIUtils;
import com.facebook.android.Facebook;

public class SplashDialog extends Dialog {
	private static final String tag = SplashDialog.class.getSimpleName();
	/**
	 * Hidden when the flip sequence plays, so it can only be changed on the direct-exit path.
	 */
	private CheckBox cbSkipNexttime;
	/**
	 * Always the runnable most recently scheduled on handler; onStop removes only this one.
	 */
	private Runnable run;
	private ViewGroup mContainer;
	private Context ctx;
	private ImageView imageTalvavo, imageUser;
	private String appId;
	private Handler handler;
	/**
	 * Set on any change of the checkbox, in either direction, and never cleared; it gates the
	 * preference write in onStop.
	 */
	protected boolean checkedSkip;

	public SplashDialog(Context context, int theme, String appId) {
		super(context, theme);
		this.ctx = context;
		this.appId = appId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_animation);
		imageTalvavo = (ImageView) findViewById(R.id.iv_talvavo);
		imageUser = (ImageView) findViewById(R.id.iv_user);
		cbSkipNexttime = (CheckBox) findViewById(R.id.cb_never);
		cbSkipNexttime
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The value itself is not kept here; onStop reads the box state when the
						// dialog stops.
						checkedSkip = true;
					}
				});

		mContainer = (ViewGroup) findViewById(R.id.container);
		// Keeps the children's drawing caches after an animation, since the container is rotated
		// twice in a row.
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		UIUtils.setUserSplash(ctx, imageUser, appId);
		UIUtils.setVendorSplash(ctx, imageTalvavo, appId);
	}

	public void onStart() {
		super.onStart();
		
		// Runs on every start, before either path is chosen.
		restoreFBTokenIfExist(ctx);
		
		// True plays the flip sequence; false runs the zoom-exit at once.
		if (SharePref.getPrefAnimation(ctx))
			play_animation_talvavo();
		else
			startSystem();
	}

	private void restoreFBTokenIfExist(Context context) {
		if (AccountUtils.isLoggedInWithFacebook()) {
			// Each logged-in start replaces any instance already held in FBUtils.facebook.
			FBUtils.facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			FBUtils.restore(FBUtils.facebook, context);
		}
	}

	private void startNotification(boolean prefNotification) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The stored value is the negation of the box: ticking it saves false for this appId.
		if(checkedSkip)
			AppHelper.setSplashPref(ctx, appId, !cbSkipNexttime.isChecked());
		
		// The handler is null on the direct-exit path, where nothing was scheduled.
		if(handler!=null)
			handler.removeCallbacks(run);
	}

	/**
	 * Called from SwapViews once the second half-turn starts; it replaces handler and run, so
	 * onStop then cancels this exit timer instead of the finished rotation.
	 */
	private void play_animation_user() {
		handler = new Handler();
		run = new Runnable() {

			@Override
			public void run() {
				startSystem();
			}
		};

		Runnable play_text = new Runnable() {

			@Override
			public void run() {
			}
		};

		handler.postDelayed(play_text, 1500L);
		// The exit starts 5000 ms after the swap, about 7.5 s after onStart.
		handler.postDelayed(run, 5000L);
	}

	/**
	 * Timeline: the turn to -90 starts at 2000 ms and takes 500 ms, the swap and the return turn
	 * follow at about 2500 ms, and the user-phase timer is set at that point.
	 */
	private void play_animation_talvavo() {
		cbSkipNexttime.setVisibility(View.GONE);
		handler = new Handler();
		run = new Runnable() {
			@Override
			public void run() {
				// Position 0 makes SwapViews take its first branch and reveal the user image.
				applyRotation(0, 0, -90);
			}
		};

		handler.postDelayed(run, 2000L);
	}

	private void applyRotation(int position, float start, float end) {

		// Find the center of the container
		final float centerX = mContainer.getWidth() / 2.0f;
		// The pivot is the container centre, e.g. a 480x800 container turns about (240, 400).
		final float centerY = mContainer.getHeight() / 2.0f;
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
				centerX, centerY, 310.0f, true);
		
		rotation.setDuration(500);
		// Fill-after leaves the container edge-on at -90 until SwapViews starts the next rotation.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));
		mContainer.startAnimation(rotation);
	}

	/**
	 * The listener is attached in the same call as startAnimation, before any frame runs, so
	 * onAnimationEnd still fires.
	 */
	private void startSystem() {
		final Animation anim = AnimationUtils.loadAnimation(ctx,
				R.anim.zoom_exit);
		imageUser.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Dismissing triggers onStop, which saves the skip preference and cancels the
				// pending timer.
				SplashDialog.this.dismiss();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});

	}

	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posted to run on a later turn of the message loop, after this end callback has
			// returned.
			mContainer.post(new SwapViews(mPosition));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int position) {
			mPosition = position;
		}

		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			// Both branches turn from 90 to 0, so the newly shown image comes in edge-on and ends
			// flat.
			if (mPosition > -1) {
				imageTalvavo.setVisibility(View.GONE);
				imageUser.setVisibility(View.VISIBLE);
				imageUser.requestFocus();
				play_animation_user();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			} else {
				imageUser.setVisibility(View.GONE);
				imageTalvavo.setVisibility(View.VISIBLE);
				imageTalvavo.requestFocus();
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mContainer.startAnimation(rotation);
		}
	}

	/**
	 * getDefaultSize with a zero minimum makes the view take whatever size the spec allows:
	 * EXACTLY 720 gives 720, AT_MOST 720 also gives 720, and UNSPECIFIED gives 0, whatever the
	 * video's own size.
	 */
	public class MyVideoView extends VideoView {

		public MyVideoView(Context context) {
			super(context);
		}

		public MyVideoView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = getDefaultSize(0, widthMeasureSpec);
			int height = getDefaultSize(0, heightMeasureSpec);
			setMeasuredDimension(width, height);
		}

	}

}
