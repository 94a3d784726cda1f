package com.garvano.ramadan;

/**
 * The same result as a metadata read that found nothing. Only title and description come from
 * audioItem. Here access$5500 runs before the fields are filled, unlike the ID3 listener.
 */
final class Audio525168$18 implements Runnable {
	final /* synthetic */ Audio525168 activity;
	final AudioItem audioItem;

	Audio525168$18(final Audio525168 audio525168, final AudioItem audioItem) {
		this.activity = audio525168;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio525168.access$5300(this.activity);
		Audio525168.access$5500(this.activity);
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		Audio525168.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
