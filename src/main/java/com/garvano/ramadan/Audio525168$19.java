package com.garvano.ramadan;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that no track info could be fetched.
 */
final class Audio525168$19 implements Runnable {
	final /* synthetic */ Audio525168 activity;

	Audio525168$19(final Audio525168 audio525168) {
		this.activity = audio525168;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
