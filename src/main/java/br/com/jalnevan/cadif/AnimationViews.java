/*
 * Shows a view with an opening animation and hides it with a closing animation once a countdown
 * ends. setView must be called before either start method. The timer ticks every second but onTick
 * does nothing, so only its finish matters.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationViews {

	private Animation animationOpen, animationClose;
	private int duration;

	private View view;
	private CountDownTimer countDownTimer;

	/**
	 * The default display time is 4000 ms. The timer is built here with that value; setDuration
	 * builds it anew with the new length.
	 */
	public AnimationViews(Context ctx){
		animationOpen = AnimationUtils.loadAnimation(ctx, R.anim.from_top_animation);
		animationClose = AnimationUtils.loadAnimation(ctx, R.anim.to_top_animation);
		duration = 4000;

		countDownTimer = new MyCountDownTimer(this.duration, 1000);
	}

	public void setDuration(int duration) {
		this.duration = duration;
		// Builds a new timer for later calls to startAnimationOpen; a timer already started is not
		// touched.
		countDownTimer = new MyCountDownTimer(this.duration, 1000);
	}

	public void setAnimationOpen(Animation animationOpen) {
		this.animationOpen = animationOpen;
	}

	public void setAnimationClose(Animation animationClose) {
		this.animationClose = animationClose;
	}

	public void setView(View view) {
		this.view = view;
	}
	
	public void startAnimationOpen(){
		// The timer starts on every call, but the open animation plays only if the view was GONE,
		// so an already visible view just gets a countdown.
		countDownTimer.start();

		if(this.view.getVisibility() == View.GONE) {
			this.view.setVisibility(View.VISIBLE);
			this.view.startAnimation(animationOpen);
		}
	}

	public void startAnimationClose(){
		this.view.startAnimation(animationClose);
	}

	// Esconde a view quando o tempo termina
	public class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// Starts the close animation and sets the view GONE at once; a view already hidden is
			// left alone.
			if(view.getVisibility() == View.VISIBLE) {
				startAnimationClose();
				view.setVisibility(View.GONE);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}



}
