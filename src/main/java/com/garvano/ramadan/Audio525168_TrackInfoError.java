/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.garvano.ramadan;

import android.widget.Toast;

final class Audio525168_TrackInfoError implements Runnable {
	final Audio525168 activity;

	Audio525168_TrackInfoError(final Audio525168 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
