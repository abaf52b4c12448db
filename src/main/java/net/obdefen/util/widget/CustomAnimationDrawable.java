/*
 * An AnimationDrawable built from another's frames. It calls onAnimationStart right after start,
 * and calls onAnimationFinish on the main thread once the summed frame durations have passed.
 */
package net.obdefen.util.widget;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * 開始時と終了時に通知を受けられるAnimationDrawable
 */
public abstract class CustomAnimationDrawable extends AnimationDrawable {

	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 元のアニメーションのフレームをコピーする
	 */
	public CustomAnimationDrawable(AnimationDrawable animationDrawable) {
		for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
			addFrame(animationDrawable.getFrame(i), animationDrawable.getDuration(i));
		}
		setOneShot(animationDrawable.isOneShot());
	}

	@Override
	public void start() {
		super.start();
		onAnimationStart();
		// 全フレームの時間が経ったら終了を通知
		int duration = 0;
		for (int i = 0; i < getNumberOfFrames(); i++) {
			duration += getDuration(i);
		}
		// Example: three 100 ms frames post the finish call 300 ms later. This is posted once per
		// start, even for a looping animation.
		handler.postDelayed(new Runnable() {
			public void run() {
				onAnimationFinish();
			}
		}, duration);
	}

	public abstract void onAnimationStart();

	public abstract void onAnimationFinish();
}
