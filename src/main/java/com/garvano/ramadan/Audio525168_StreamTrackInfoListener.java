/*
 * Passes stream metadata for one AudioItem to Audio525168.showStreamTrackInfo, and stores the URL
 * on certain errors.
 */
package com.garvano.ramadan;

final class Audio525168_StreamTrackInfoListener implements
		StreamMetadataTask.Listener {
	final Audio525168 activity;
	final AudioItem audioItem;

	Audio525168_StreamTrackInfoListener(final Audio525168 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final ShoutcastInfo metadata) {
		Audio525168.showStreamTrackInfo(this.activity, this.audioItem,
				metadata);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 store the URL in lastBadUrl. Any other code is ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}

		this.activity.lastBadUrl = url;
	}
}
