package com.garvano.ramadan;

/**
 * The same result as a metadata read that found nothing. Only title and description come from
 * audioItem. Here removeTrackInfoDialog runs before the fields are filled, unlike the ID3 listener.
 */
final class Audio525168_NoTagsTrackInfo implements Runnable {
	final Audio525168 activity;
	final AudioItem audioItem;

	Audio525168_NoTagsTrackInfo(final Audio525168 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio525168.clearTrackInfoLookup(this.activity);
		Audio525168.removeTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		Audio525168.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
