/*
 * Fills the activity's track-info fields from an ID3 read of one AudioItem, then shows dialog 2.
 * Title and description always come from the item; artist, album and year come from the tags.
 */
package com.garvano.ramadan;

final class Audio525168_Id3TrackInfoListener implements Id3MetadataListener {
	final Audio525168 activity;
	final AudioItem audioItem;

	Audio525168_Id3TrackInfoListener(final Audio525168 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataRead(final Id3Metadata idv3Metadata) {
		this.activity.removeDialog(3);
		Audio525168.clearTrackInfoLookup(this.activity);
		this.activity.trackInfoTitle = this.audioItem.title;
		// A null result counts as no tags, so artist, album and year become empty strings, not
		// null.
		if (idv3Metadata != null) {
			this.activity.trackInfoArtist = idv3Metadata.artist;
			this.activity.trackInfoAlbum = idv3Metadata.album;
			this.activity.trackInfoYear = idv3Metadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		Audio525168.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		Audio525168.removeTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
