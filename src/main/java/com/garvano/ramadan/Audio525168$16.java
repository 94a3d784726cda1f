package com.garvano.ramadan;

/**
 * Hands stream metadata for audioItem back to the activity.
 */
final class Audio525168$16 implements
		StreamMetadataTask.Listener {
	final /* synthetic */ Audio525168 activity;
	final AudioItem audioItem;

	Audio525168$16(final Audio525168 audio525168, final AudioItem audioItem) {
		this.activity = audio525168;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		Audio525168.access$3300(this.activity, this.audioItem,
				metadata);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only error codes -1 and -3 record the URL in lastBadUrl. Other codes are ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}

		this.activity.lastBadUrl = url;
	}
}
