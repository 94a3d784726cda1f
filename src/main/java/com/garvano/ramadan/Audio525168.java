/*
 * Runs an audio playlist screen: it shows the tracks in a list, binds to a player service and a
 * cache service, and keeps the on-screen controls in step with the player. The playlist comes
 * either straight from four parallel resource arrays or from a playlist manager service that loads
 * or expands it and answers through local broadcasts. The activity then hands the playlist to the
 * player and starts a background task that matches each track's cache entry against the files on
 * storage. Player state, position and title broadcasts drive the seek bar, the play and pause
 * buttons, the blinking time and the title, while per-track context menu actions open a
 * metadata-fed track info dialog, set a ringtone through a chain of permission requests, share
 * text or control downloads. onStart binds the services and registers three receivers, onStop
 * undoes all of it, and shuffle and repeat modes persist in a named preference file.
 */
package com.garvano.ramadan;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The click listener serves the control bar, onTrackClick plays a tapped row, and
 * onCreateTrackContextMenu encodes each menu action as a group id with the row position as item
 * id, which onContextItemSelected decodes.
 */
public class Audio525168 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
   private static boolean defaultEnabled = true;
   /**
    * Static, so one helper serves every instance; isParentReachable passes it this activity and
    * the key material.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
   /**
    * Background colour from the toolbar swatch, set only when onToolbarSwatchReady receives
    * something other than -1, and applied to the music controls bar.
    */
   private int toolbarColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
    * across recreation and compared with the no_track string to decide whether the title may be
    * overwritten.
    */
   private String statusText;
   /**
    * Taken from the binder in onServiceConnected; it stays set after onStop and is cleared only in
    * onDestroy, so callers check it for null.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * True between cacheConnection's connect callback and onStop or a disconnect; startCacheSync
    * starts nothing while it is false.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * At most one sync runs through this field; onStop and a cache service disconnect set it back
    * to null so startCacheSync can start another.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Inflated by onCreateDialog for dialog 2, then read by onPrepareDialog to fill the sections
    * and by onSaveInstanceState to read the scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track info dialog, saved while the dialog is open and applied after
    * layout; each new lookup result sets it back to 0.
    */
   int trackInfoScrollY;
   /**
    * Texts for the track info dialog sections; a null or empty value hides that section together
    * with its heading and divider.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being looked up; set before showDialog(3) and saved as a Parcelable, so a
    * restored progress dialog can start the lookup again.
    */
   AudioItem pendingTrackItem;
   /**
    * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   MetadataTask trackInfoTask;
   /**
    * Stream url whose Shoutcast lookup last came back empty; isNewUrl compares against it so the
    * same station is not queried again, and it is saved across recreation.
    */
   volatile String lastBadUrl;
   /**
    * Whether the playlist comes from the playlist manager rather than straight from resources; it
    * decides loading in onCreate, saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * When set, track 0 may be played once both the playlist and the player service are available;
    * it is cleared after that one use.
    */
   private boolean autoPlayFirstTrack;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action from the options menu, null before the menu exists or when the refresh item
    * was removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a showRefreshIcon call made before the menu existed, so onCreateOptionsMenu can
    * replay it.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is open; its OK button or a cancel clears it.
    */
   boolean showingTrackInfo;
   /**
    * The activity's playlist; onServiceConnected may replace it with the service's own instance
    * when both describe the same playlist, so index and state are then shared by one object.
    */
   private Playlist playlist;
   private CacheSyncTask cacheStatusTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Position of this class in the activity_000_classes array, or -1 when absent; sharing falls
    * back to the activity title at this index.
    */
   int activityIndex = -1;
   /**
    * -1 in both fields means no ringtone request is waiting; they carry the sound type code and
    * the track across permission prompts and the settings screen.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Read from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Both tints are replaced by applyToolbarTheme; the active one colours the buttons, title and
    * times, the inactive one the shuffle and repeat indicators when off.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * serviceBinding keeps onStart from binding again while a bind is pending, and playTrackAt sets
    * it when it binds; onStop clears both flags after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * The four menu flags gate their context menu entries and the matching branches in
    * onContextItemSelected; shareActionEnabled decides whether the options menu keeps the share
    * action.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * Visibility that the next blink step applies to the current time view.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity on the main thread, so lookup callbacks post their dialog work
    * through it.
    */
   private final Handler handler = new Handler();
   /**
    * Rotation of the default display at creation time.
    */
   private int displayRotation = -1;
   /**
    * Track to play from the launching intent's AutoPlayTrack extra, -1 for none; it is used once,
    * when both the playlist and the service are ready.
    */
   private int autoPlayTrackIndex = -1;
   /**
    * Adopts the bound player service and reconciles its playlist with this activity's.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The reference obtained through the binder may be null; the checks below allow for that.
         Audio525168.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         Audio525168.this.serviceBound = true;
         // Controls are refreshed first so they show the service's current state before the
         // playlists are reconciled.
         Audio525168.this.updatePlayerControls();
         // A paused session of this playlist makes the current time blink.
         if(Audio525168.this.audioService != null && Audio525168.this.isServicePlayingPlaylist() && Audio525168.this.audioService.getState() == AudioService.State.Paused) {
            Audio525168.this.startBlinking();
         }

         // If the service already holds a non-empty playlist equal to this one, the activity
         // adopts the service's instance so both share one object; a different playlist is left in
         // place. A service with no playlist is given this one. In both handoffs startPosition is
         // reset to 0 and auto play turned off.
         if(Audio525168.this.playlist != null && Audio525168.this.audioService != null) {
            Playlist servicePlaylist = Audio525168.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio525168.this.playlist.isSamePlaylist(servicePlaylist)) {
                  Audio525168.this.playlist = servicePlaylist;
                  Audio525168.this.audioService.startPosition = 0;
                  Audio525168.this.audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio525168.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio525168.this.audioService.setPlaylist(Audio525168.this.playlist);
               Audio525168.this.audioService.startPosition = 0;
               Audio525168.this.audioService.setAutoPlay(false);
            }

            // A track index from the intent wins over autoPlayFirstTrack, and both are cleared so
            // a later reconnect does not replay. playTrackAt hands this activity's playlist to the
            // service even if it was holding another one.
            if(Audio525168.this.autoPlayTrackIndex >= 0) {
               Audio525168.this.playTrackAt(Audio525168.this.autoPlayTrackIndex);
               Audio525168.this.autoPlayTrackIndex = -1;
               Audio525168.this.autoPlayFirstTrack = false;
            } else if(Audio525168.this.autoPlayFirstTrack) {
               Audio525168.this.playTrackAt(0);
               Audio525168.this.autoPlayFirstTrack = false;
            }
         }

         // The indicators read the modes from preferences, so they are right even before a
         // playlist exists.
         Audio525168.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps the last reference.
         Audio525168.this.serviceBound = false;
      }
   };
   /**
    * Points the bound cache service at the shared cache file, merges this activity's own cache
    * file into it, then starts the cache sync.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio525168.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         Audio525168.this.cacheServiceBound = true;
         AudioCacheService cacheService = Audio525168.this.audioCacheService;
         if("audio_cache.dat".length() > 0) {
            // A cache already open under another filename is saved before the shared
            // file is loaded. A cache open with no filename is loaded with the second argument
            // true instead.
            if(cacheService.currentCache != null) {
               if(!"audio_cache.dat".equals(cacheService.currentFileName)) {
                  if(cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                     cacheService.switchFile("audio_cache.dat", true);
                  } else {
                     cacheService.saveFile(cacheService.currentFileName);
                     cacheService.switchFile("audio_cache.dat", false);
                  }
               }
            } else {
               // The service has no cache open, so the shared file is loaded with false as the
               // second argument.
               cacheService.switchFile("audio_cache.dat", false);
            }
         }

         AudioCacheService service = Audio525168.this.audioCacheService;
         // The merge runs only if this activity's own file exists and the service is not already
         // using it as its current file.
         if("Audio525168_cache.dat".length() > 0 && !AudioCacheService.isNotFound(service, "Audio525168_cache.dat")
               && !"Audio525168_cache.dat".equals(service.currentFileName)) {
            // Merge this activity's own cache file into the shared cache and delete it afterwards
            Intent intent = new Intent(service, AudioCacheLoader.class);
            intent.putExtra("com.garvano.ramadan.extra.FILENAME", "Audio525168_cache.dat");
            intent.putExtra("com.garvano.ramadan.extra.MERGE_AND_DELETE", true);
            service.startService(intent);
         }

         // If no playlist exists yet, this does nothing and refreshPlaylistAdapter starts the sync
         // later.
         Audio525168.this.startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Clearing the task reference lets the next connection start a new sync; a running task
         // is not cancelled here.
         Audio525168.this.cacheServiceBound = false;
         Audio525168.this.cacheSyncTask = null;
      }
   };
   /**
    * Each run flips the current time between shown and hidden; startBlinking posts it, and
    * stopBlinking removes it and shows the view again.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if(Audio525168.this.currentTimeView != null) {
            // INVISIBLE keeps the view's space, so the time row does not shift while blinking.
            Audio525168.this.currentTimeView.setVisibility(Audio525168.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
            Audio525168.this.blinkVisible = !Audio525168.this.blinkVisible;
         }
      }
   });
   /**
    * Moves the seek bar and time text to the service's position and reposts itself every 1000 ms
    * while the service is playing; the chain ends as soon as playback stops or the service or seek
    * bar is gone.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(Audio525168.this.audioService != null && Audio525168.this.seekBar != null) {
            int position = Audio525168.this.audioService.getCurrentPosition();
            // -1 means the service has no position, shown as 0:00.
            if(position != -1) {
               Audio525168.this.seekBar.setProgress(position);
               Audio525168.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               Audio525168.this.seekBar.setProgress(position);
               Audio525168.this.setCurrentTimeText("0:00");
            }

            if(Audio525168.this.audioService.isPlaying()) {
               Audio525168.this.seekBar.postDelayed(Audio525168.this.progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds the text shared for a track. A title gets the non-empty artist, album and year in
    * parentheses: title Song, artist A, no album and year 2001 give Song (A, 2001), while album B
    * with year 2001 and no artist give Song (B, 2001). A shareable item then gets a space and its
    * url appended. Without a title the url alone is used, and with neither the text is empty. The
    * result always passes through the listening_to format.
    */
   private String buildListeningText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
         } else {
            String url = item.url;
            if(url != null && url.length() > 0) {
               text = item.url;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * requestCode 1, 2 or 3 becomes the ringtone, notification or alarm sound type. The pending
    * fields must stay set until onRequestPermissionsResult reads them.
    */
   private void requestStoragePermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      // An already granted permission skips the prompts and sets the sound at once below.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // When Android asks for a rationale, the explanation dialog comes first; its OK button
         // issues the request with pendingRequestCode, and the answer arrives in
         // onRequestPermissionsResult.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Any other answer or a cancel drops the pending request.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio525168.this.pendingRequestCode = -1;
                     Audio525168.this.pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio525168.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio525168.this.pendingRequestCode);
                     return;
                  default:
                     Audio525168.this.pendingRequestCode = -1;
                     Audio525168.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio525168.this.pendingRequestCode = -1;
                  Audio525168.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         // The request code is the sound type code 1 to 3, which onRequestPermissionsResult
         // switches on while taking the track from pendingTrackIndex.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      switch(requestCode) {
      case 1:
         this.setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         this.setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         this.setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
         break;
      default:
         break;
      }

      // Cleared here only on the immediate path; the prompt paths clear them in their callbacks or
      // in onRequestPermissionsResult.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager to load the saved playlist file with a maximum age in milliseconds;
    * the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    * PlaylistManagerReceiver, and the latter makes it expand the playlist instead.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.garvano.ramadan.Audio525168.PlaylistManager.action.LOAD", null, this, Audio525168_PlaylistManager.class);
      intent.putExtra("com.garvano.ramadan.PlaylistManager.extra.FILENAME", "Audio525168_playlist.json");
      intent.putExtra("com.garvano.ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Fills the dialog fields for a live stream. Real Shoutcast data, meaning anything but the
    * shared empty instance, appends the song title after a blank line and builds five lines:
    * online or offline from a non-zero streamStatus, current and unique listeners, peak, maximum
    * and bitrate. Artist, album and year are emptied so values from an earlier file lookup do not
    * show.
    */
   private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
      String shoutcast;
      if(info != null && info != ShoutcastInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
         shoutcast = new StringBuilder()
               .append(this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, info.bitrate))
               .toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcast = "";
      }

      this.trackInfoShoutcast = shoutcast;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Called when a Shoutcast lookup ends, possibly off the main thread, so the dialog swap is
    * posted to the handler. The task and pending item are cleared first so onSaveInstanceState
    * stops saving a finished lookup.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // Dialog 3 is removed rather than dismissed so the next showDialog(3) builds a
               // fresh progress dialog.
               Audio525168.this.removeDialog(3);
               Audio525168.this.fillShoutcastInfo(item, info);
               Audio525168.this.trackInfoScrollY = 0;
               Audio525168.this.showingTrackInfo = true;
               Audio525168.this.showDialog(2);
               // A station whose lookup failed is not asked again.
               if(info == ShoutcastInfo.empty() && Audio525168.this.isNewUrl(item.url)) {
                  Audio525168.this.lastBadUrl = item.url;
               }
            }
         });
      }
   }

   /**
    * Shows track info for a stream's metadata as showTrackInfo does
    * (Audio525168_StreamTrackInfoListener).
    */
   static void showStreamTrackInfo(Audio525168 activity, AudioItem item, ShoutcastInfo info) {
      activity.showTrackInfo(item, info);
   }

   /**
    * Scrolls the next track info dialog to its top (Audio525168_Id3TrackInfoListener,
    * Audio525168_NoTagsTrackInfo).
    */
   static void resetTrackInfoScroll(Audio525168 activity) {
      activity.trackInfoScrollY = 0;
   }

   /**
    * Clears the finished lookup, so that onSaveInstanceState no longer saves it.
    */
   static void clearTrackInfoLookup(Audio525168 activity) {
      activity.trackInfoTask = null;
      activity.pendingTrackItem = null;
   }

   /**
    * Removes dialog 2, so that showDialog(2) builds it afresh.
    */
   static void removeTrackInfoDialog(Audio525168 activity) {
      activity.removeDialog(2);
   }

   /**
    * SEQUENTIAL resets the icon with the inactive tint, SHUFFLE keeps the icon and applies the
    * active tint, and any other mode falls back to the inactive look.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.inactiveColor;
            break;
         case SHUFFLE:
            color = this.activeColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to the activity playlist first, so a fresh shuffle order exists to copy into
    * the service's playlist. The copy is taken only when the service list is empty or has as many
    * items as the order, say 10 and 10; with 10 and 12 the service list shuffles on its own.
    * Turning shuffle off keeps the existing order and changes only the mode. The mode is then
    * shown, stored under PLAYLIST_MODE, and announced by toast when a message is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            boolean copied = false;
            if(this.playlist != null) {
               Playlist current = this.playlist;
               // Reuse the activity's shuffle order so both playlists stay in step
               if(current != null && current.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                     || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                  // A new list, so a later reshuffle of one playlist does not alter the other's
                  // order.
                  servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                  copied = true;
               }
            }

            if(!copied) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so getShuffleMode sees the new value at once.
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the active
    * tint, and ALL_TRACKS the plain icon with the active tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.inactiveColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.activeColor;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            color = this.activeColor;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The service takes the mode through its setter and the activity playlist through its field,
    * and the choice is stored under REPEAT_MODE so getRepeatMode and newly built playlists pick it
    * up.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Both buttons share the click listener, which tells them apart by the which value; a cancel
    * goes to the separate cancel listener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
      builder.setNegativeButton(android.R.string.cancel, clickListener);
      builder.setOnCancelListener(cancelListener).create().show();
   }

   private void updatePlayPauseButtons(boolean playing) {
      // The pause button shows only when the service is playing and holds this activity's
      // playlist. Exactly one of the two buttons is visible.
      boolean showPause = playing && this.isServicePlayingPlaylist();
      // Buttons are looked up lazily and cached, since the controls come from the ViewStub
      // inflated in onCreate.
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Called from CacheSyncTask's background thread; a missing cache service or an empty path
    * counts as no file.
    */
   private boolean isCacheFileAvailable(String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCacheFilePath(path)).exists();
   }

   /**
    * A null url is never new, so a live stream without a url skips the Shoutcast query and shows
    * empty info.
    */
   private boolean isNewUrl(String url) {
      return url != null && !url.equals(this.lastBadUrl);
   }

   /**
    * Explains the need and, on OK, opens the system screen for modifying settings for this package
    * with request code 50; onActivityResult then moves on to the storage permission using the
    * pending fields.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio525168.this.pendingRequestCode = -1;
               Audio525168.this.pendingTrackIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.garvano.ramadan"));
               Audio525168.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio525168.this.pendingRequestCode = -1;
               Audio525168.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio525168.this.pendingRequestCode = -1;
            Audio525168.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Hands a newly loaded or expanded playlist to the service while keeping its place. When the
    * activity's playlist differs field by field from the service's, and the service holds some
    * other playlist, the service is left alone. Otherwise the current index is carried over: the
    * service's index is kept if that slot still holds the service's current item, else the new
    * list is searched by equal item, then by url ignoring case. For example, a service list whose
    * slot 3 holds the playing item passes 3 on unchanged.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.checkConsistency();
            Playlist current = this.playlist;
            boolean same = true;
            if(current != servicePlaylist) {
               if(current != null) {
                  if(!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                        || !ObjectUtils.equal(servicePlaylist.type, current.type) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                        || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
                        || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.owner, current.owner)
                        || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                     same = false;
                  }
               } else {
                  same = false;
               }
            }

            if(!same) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // An unknown index, or a slot no longer holding the playing item, forces the search
               // below; a search that finds nothing leaves the index at -1.
               if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getAudioItem(index), this.audioService.getCurrentItem())) {
                  // Find the service's current track in the new playlist, first by item, then by URL
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  index = -1;
                  if(currentItem != null) {
                     if(newPlaylist.items != null) {
                        int size = newPlaylist.items.size();
                        for(int n = 0; n < size; n++) {
                           if(currentItem.equals(newPlaylist.items.get(n))) {
                              index = n;
                              break;
                           }
                        }
                     }

                     if(index == -1) {
                        String url = currentItem.url;
                        if(newPlaylist.items != null && url != null) {
                           int size = newPlaylist.items.size();
                           for(int n = 0; n < size; n++) {
                              if(url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                 index = n;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The service's player state is copied onto the new playlist, where savePlaybackState
            // later stores it.
            newPlaylist.playerState = this.audioService.getState();
         }

         // A service that held no playlist is given the new one directly.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * A single Toast is reused so quick messages replace each other instead of queueing.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Derives the active and inactive tints and applies them to the controls. -1 means use the text
    * colour of the toolbar theme; without that attribute the active colour keeps its previous
    * value. The inactive tint is the theme's secondary text colour, or equals the active one when
    * there is no toolbar theme.
    */
   private void applyToolbarTheme(int color) {
      if(color == -1) {
         int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            this.activeColor = color;
         }
      } else {
         this.activeColor = color;
      }

      this.inactiveColor = this.activeColor;
      int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
      }

      ImageView playView = this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.activeColor);
      }

      TextView currentView = this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.activeColor);
      }

      ImageView prevView = this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.activeColor);
      }
   }

   /**
    * The checks run in order: external storage mounted, playlist present, valid index, not a live
    * stream, and a phone radio for the ringtone. Each failure shows a long toast.
    */
   private void setRingtoneForTrack(int index, int type) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getAudioItem(index);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only the ringtone needs telephony. Notification and alarm sounds are allowed on
               // devices without it.
               if(!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The service receives the item, the playlist folder and the sound type; its
               // outcome is broadcast to SetRingtoneReceiver.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.garvano.ramadan.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.garvano.ramadan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.garvano.ramadan.SetRingtoneService.RINGTONE_TYPE", type);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
   }

   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Selects the index on the activity playlist first, so the service receives a list already
    * pointing at the track. Playback starts only if the adapter's playlist has an item there and a
    * service is bound; the index change stays either way.
    */
   private void playTrackAt(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? (adapter.playlist != null ? adapter.playlist.getAudioItem(index) : null) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.garvano.ramadan.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Dropping the cached title view makes updatePlayerControls treat the title as stale and
         // reload the now playing text.
         this.trackTitleView = null;
         // Once bound, onServiceConnected refreshes the controls, so there is no refresh here.
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updatePlayerControls();
      }
   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   private static String getAudioEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Only the ringtone, notification and alarm types are valid. Any other value throws.
    */
   private String getSoundTypeName(int type) {
      int resId;
      if(type != RingtoneManager.TYPE_ALARM) {
         switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      } else {
         resId = R.string.alarm_sound;
      }

      return this.getString(resId);
   }

   /**
    * statusText is updated even if the view is missing, so saved state and later comparisons see
    * the latest text.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Starts an expansion of the resource track arrays by the playlist manager. A fresh descriptor
    * with the same name as in onCreate, the stored modes and this class as owner goes into the
    * manager's current slot first; the intent carries the four array ids and asks for the result
    * to be saved. PLAYLIST_EXPANDED later replaces the activity playlist, and the refresh spinner
    * runs until then.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.garvano.ramadan.Audio525168.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio525168_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.name = "Audio525168/playlist_965911_503402_525168";
      builder.type = Playlist.Type.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio525168_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.garvano.ramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525168_track_files);
      intent.putExtra("com.garvano.ramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525168_track_titles);
      intent.putExtra("com.garvano.ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525168_track_descriptions);
      intent.putExtra("com.garvano.ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525168_track_types);
      intent.putExtra("com.garvano.ramadan.PlaylistManager.extra.FILENAME", "Audio525168_playlist.json");
      intent.putExtra("com.garvano.ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshIcon();
   }

   /**
    * Shows the current playlist, then starts the cache sync and scrolls to the row stored under
    * listIndex by savePlaybackState. A pending auto play runs only when the service is stopped, or
    * paused on a different playlist, so an ongoing session is not interrupted; a service playing
    * another list blocks it. The request is cleared either way, but only once both the playlist
    * and the service exist.
    */
   private void refreshPlaylistAdapter() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         // The activity serves as all three listeners of the adapter.
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.startCacheSync();

      // getPreferences is this activity's own preference file, separate from the shared file
      // used by getPrefs.
      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrackIndex >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(this.autoPlayTrackIndex);
            }

            this.autoPlayTrackIndex = -1;
         } else {
            if(!this.autoPlayFirstTrack) {
               return;
            }

            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrackAt(0);
            }
         }

         this.autoPlayFirstTrack = false;
      }
   }

   /**
    * Runs CacheSyncTask once the cache service is connected and a playlist is shown. onStop
    * cancels it.
    */
   private void startCacheSync() {
      // The task reads its activity field in the background, so it is set before execute.
      if(this.cacheServiceBound && this.playlist != null && this.cacheSyncTask == null) {
         this.cacheSyncTask = new CacheSyncTask();
         this.cacheSyncTask.activity = this;
         this.cacheSyncTask.execute();
      }
   }

   /**
    * A named file, separate from the activity's own getPreferences file that savePlaybackState
    * uses.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.garvano.ramadan.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Reads the stored mode, defaulting to OFF; the playlist and then the service are consulted
    * only when no preferences are available. valueOf throws for a stored name that matches no
    * mode.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.RepeatMode mode;
      if(preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.repeatMode;
         }

         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
    * to SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences preferences = this.getPrefs();
      Playlist.ShuffleMode mode;
      if(preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Stores the first fully visible row and, when a playlist exists, its player state and current
    * index in this activity's preferences; nothing is written without a layout manager.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // No item is fully visible, and the list restores to the top.
         if(position == RecyclerView.NO_POSITION) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  // Stored by enum name.
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True whenever the service holds this activity's playlist, whatever its playback state.
    */
   private boolean isServicePlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Before Android M, writing system settings needs no separate grant.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      // A missing TelephonyManager is treated as phone-capable.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh item's action view; when the menu is not built yet, the request is kept
    * in startProgressWhenReady for onCreateOptionsMenu.
    */
   private void showRefreshIcon() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }
   }

   /**
    * Returns the seek bar and current time to zero, looking the bar up again if onStop dropped it.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Also clears any deferred request so a later menu build does not show the spinner again.
    */
   private void hideRefreshIcon() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Refreshes the seek bar, times, title and buttons from the service. With the service on this
    * playlist and prepared, the maximum becomes the duration, the position is shown and progress
    * updates start while playing; when not prepared the bar is enabled at 0. If the service is
    * absent or on another playlist, the bar is disabled, times reset, the title set to no_track,
    * blinking stopped and rows redrawn.
    */
   private void updatePlayerControls() {
      // Looked up on every call, since onStop drops the cached bar.
      this.seekBar = this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isServicePlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when it looks stale, so error text or text set by
               // broadcasts survives a refresh.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String currentText;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  currentText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  currentText = "0:00";
               }

               this.setCurrentTimeText(currentText);
               int duration = this.audioService.getDuration();
               // A duration of -1 shows 0:00.
               this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A user drag seeks the service only while it still plays this playlist; the time text
            // follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio525168.this.audioService != null) {
                     if(Audio525168.this.isServicePlayingPlaylist()) {
                        Audio525168.this.audioService.seekTo(progress);
                     }

                     Audio525168.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.stopBlinking();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Publishes the playlist through the manager's current slot before asking it to write the
    * playlist file, since the intent carries only the filename.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.garvano.ramadan.Audio525168.PlaylistManager.action.SAVE", null, this, Audio525168_PlaylistManager.class);
      intent.putExtra("com.garvano.ramadan.PlaylistManager.extra.FILENAME", "Audio525168_playlist.json");
      Audio525168_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * The running flag keeps a second call from posting the blink step twice.
    */
   private void startBlinking() {
      if(this.blinkTimer != null) {
         BlinkTimer timer = this.blinkTimer;
         if(!timer.running) {
            timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
            timer.running = true;
         }
      }
   }

   /**
    * Nothing happens while the time view has not been looked up; otherwise the view is forced
    * visible, since blinking may have left it hidden.
    */
   private void stopBlinking() {
      if(this.blinkTimer != null && this.currentTimeView != null) {
         BlinkTimer timer = this.blinkTimer;
         timer.handler.removeCallbacks(timer.runnable);
         timer.running = false;
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   @Override
   public final void onTrackClick(int position) {
      // Negative positions such as RecyclerView.NO_POSITION are ignored.
      if(position < 0) {
         return;
      }

      this.playTrackAt(position);
      getAudioEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Group ids name the action and the item id carries the row: 6 track info, 1 ringtone, 2
    * notification sound, 3 alarm sound, 4 share. Nothing is added for an invalid row, and the
    * ringtone entry also needs telephony.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getAudioItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio525168_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Asks the shared navigation helper, with the key material, whether the parent screen can be
    * reached.
    */
   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the return from the settings screen opened by
    * requestWriteSettingsPermission. The result code is not consulted; the grant is checked
    * directly, and if present the ringtone chain moves on to the storage permission with the
    * pending code and track.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands this playlist to the service and starts its current track, or track 0 without a
    * playlist; pause and stop only send the action, and the screen changes when the STATE_CHANGED
    * broadcast arrives.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               // This replaces whatever playlist the service was holding.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.garvano.ramadan.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.garvano.ramadan.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getAudioEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            // The service moves to the previous track only when it plays this playlist; otherwise
            // only the highlighted position in the list moves, without starting playback.
            if(this.isServicePlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }

               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if(id == R.id.next) {
            // Same rule as prev, using a manual advance on the local list.
            if(this.isServicePlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }

               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if(id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, with a toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               return;
            }

            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         } else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
            switch(this.getRepeatMode()) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               return;
            default:
               return;
            }
         }
      }
   }

   /**
    * Decodes the group id set in the context menu. Every handled group returns true, including
    * entries whose feature flag is off; an item id of -1 or an unknown group goes to the
    * superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // The item is remembered and the progress dialog shown; onPrepareDialog for dialog 3 starts
      // the actual lookup.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getAudioItem(itemId);
            if(audioItem != null) {
               audioItem.type.isLiveStream();
               this.pendingTrackItem = audioItem;
               this.showDialog(3);
            }
         }

         return true;
      }

      menuSwitch:
      switch(groupId) {
      // On Android M and later without the write settings grant, that grant is asked first; the
      // storage permission and the setting itself follow in requestStoragePermission.
      case 1:
         if(this.ringtoneMenuEnabled) {
            if(this.canWriteSettings()) {
               this.requestStoragePermission(1, itemId);
               return true;
            }

            this.requestWriteSettingsPermission(1, itemId);
            return true;
         }
         break;
      case 2:
         if(this.notificationMenuEnabled) {
            if(this.canWriteSettings()) {
               this.requestStoragePermission(2, itemId);
               return true;
            }

            this.requestWriteSettingsPermission(2, itemId);
            return true;
         }
         break;
      case 3:
         if(this.alarmMenuEnabled) {
            if(this.canWriteSettings()) {
               this.requestStoragePermission(3, itemId);
               return true;
            }

            this.requestWriteSettingsPermission(3, itemId);
            return true;
         }
         break;
      case 4:
         if(this.shareMenuEnabled) {
            Intent intent = null;
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getAudioItem(itemId);
               if(audioItem != null) {
                  String text = this.buildListeningText(audioItem);
                  // An empty share text falls back to listening_to with this activity's title.
                  String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(intent != null) {
               this.startActivity(intent);
               return true;
            }
         }
         break;
      default:
         switch(groupId) {
         // Download and then play: the play intent carries the track, playlist id, manager prefix
         // and optional title, plus a PendingIntent that reloads the playlist file. Two request
         // codes from RequestCodes keep the two PendingIntents distinct. A bound cache service
         // takes the request directly; otherwise a DOWNLOAD intent starts the service with the
         // play PendingIntent attached.
         case 11:
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getAudioItem(itemId);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  int requestCode = RequestCodes.next();
                  Playlist current = this.playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.garvano.ramadan.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.garvano.ramadan.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.garvano.ramadan.extra.PLAYER_TYPE", 0);
                  if(current != null) {
                     playIntent.putExtra("com.garvano.ramadan.extra.PLAYLIST_ID", current.id);
                  }

                  playIntent.putExtra("com.garvano.ramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio525168_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.garvano.ramadan.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio525168_PlaylistManager.createLoadIntent(this, "Audio525168_playlist.json");
                  playIntent.putExtra("com.garvano.ramadan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(pendingIntent != null) {
                     if(this.audioCacheService != null) {
                        this.audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                        break;
                     }

                     Intent downloadIntent = new Intent("com.garvano.ramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.garvano.ramadan.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.garvano.ramadan.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.garvano.ramadan.extra.AUTOPLAY_INTENT", pendingIntent);
                     this.startService(downloadIntent);
                     break;
                  }

                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
            }
            break menuSwitch;
         // Download only, with auto play off.
         case 12:
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getAudioItem(itemId);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(audioItem.url);
                     return true;
                  }

                  Intent downloadIntent = new Intent("com.garvano.ramadan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.garvano.ramadan.extra.FROM_URI", audioItem.url);
                  downloadIntent.putExtra("com.garvano.ramadan.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
                  return true;
               }
            }
            break menuSwitch;
         // Cancelling applies only to queued or downloading entries and goes to FileDownloader
         // with the url, the current time and the cache filename.
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem audioItem = this.playlist.getAudioItem(itemId);
               if(audioItem != null) {
                  AudioCacheService service = this.audioCacheService;
                  String url = audioItem.url;
                  if(service.currentCache != null && url != null && url.length() > 0) {
                     CacheItem.Status status = service.currentCache.getStatus(url);
                     // Only queued or running downloads can be cancelled
                     if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.garvano.ramadan.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.garvano.ramadan.extra.FROM_URI", url);
                        cancelIntent.putExtra("com.garvano.ramadan.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.garvano.ramadan.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                        service.startService(cancelIntent);
                        return true;
                     }
                  }
               }
            }
            break menuSwitch;
         // Both ids play the row.
         case 14:
         case 15:
            this.playTrackAt(itemId);
            break;
         // Pause and stop act only when the row is the current track of the playlist the service
         // holds.
         case 16:
            if(this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               // startPosition is reset and auto play turned off before the action is sent, as in
               // the other handoffs.
               this.audioService.startPosition = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return true;
            }
            break menuSwitch;
         case 17:
            if(this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.startPosition = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return true;
            }
            break menuSwitch;
         // Restart from the beginning: the playing row is sought to 0 and its stored progress
         // reset; any other row only has its stored progress reset, which needs the cache service.
         // Rows are redrawn after a change.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                  }

                  changed = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break menuSwitch;
         // Removes the cached file, directly or through a DELETE intent when the cache service is
         // not bound.
         case 19:
            if(this.playlist != null) {
               AudioItem audioItem = this.playlist.getAudioItem(itemId);
               if(audioItem != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteCachedFile(audioItem.url);
                     return true;
                  }

                  Intent deleteIntent = new Intent("com.garvano.ramadan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.garvano.ramadan.extra.FROM_URI", audioItem.url);
                  this.startService(deleteIntent);
                  return true;
               }
            }
            break menuSwitch;
         default:
            return super.onContextItemSelected(item);
         }

         getAudioEventName();
         this.getActivityTitleForAnalytics();
         return true;
      }

      return true;
   }

   /**
    * Sets up in order: controls from the ViewStub and their listeners, the list, this class's
    * index, saved state, the auto play extra, and finally the playlist source.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio525168_activity_title);
      ViewStub stub = this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated root keeps the id it has in its own layout.
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Compares the full class name with the package name plus each array entry, so an entry
      // Audio525168 matches com.garvano.ramadan.Audio525168.
      if(this.activityIndex == -1) {
         String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
         String name = this.getClass().getName();
         String prefix = this.getPackageName() + ".";
         int length = classNames.length;
         int index = -1;
         for(int n = 0; n < length; n++) {
            if(name.equals(prefix + classNames[n])) {
               index = n;
               break;
            }
         }

         this.activityIndex = index;
      }

      boolean restoringTrackInfo;
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         // Keys here must match those written in onSaveInstanceState.
         this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
         // A saved pending item means a lookup was under way, which also counts as restoring track
         // info.
         this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayFirstTrack = false;
      // While the manager is still loading for an earlier instance no new load starts; the result
      // arrives by broadcast.
      if(!Audio525168_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // 0 is passed while track info is shown or being restored.
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         } else {
            // A non-expandable playlist is built at once from four parallel resource arrays and
            // shown.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.name = "Audio525168/playlist_965911_503402_525168";
            builder.source = Playlist.Builder.Source.RESOURCES;
            Resources resources = this.getResources();
            builder.setTracks(resources.getStringArray(R.array.Audio525168_track_files),
                  resources.getStringArray(R.array.Audio525168_track_titles),
                  resources.getStringArray(R.array.Audio525168_track_descriptions),
                  resources.getStringArray(R.array.Audio525168_track_types));
            builder.type = Playlist.Type.AUTOMATIC;
            builder.shuffleMode = this.getShuffleMode();
            builder.repeatMode = this.getRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            this.playlist = builder.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // After recreation the flags come from saved state, so they are recomputed only on a
         // fresh start; an expansion in progress brings the spinner back.
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
         }

         if(Audio525168_PlaylistManager.isExpanding(this)) {
            this.showRefreshIcon();
         }
      }

      // The hardware volume keys change playback volume here.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.showContentAd(this, this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies a colour.
      this.applyToolbarTheme(-1);
   }

   /**
    * Dialog 2 is the track info dialog around an inflated view, dialog 3 the indeterminate
    * progress shown during a lookup. Cancelling 3 cancels the task and removes the dialog so it is
    * rebuilt next time.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.track_info_dialog_title);
         return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // Closing clears the flag that onSaveInstanceState stores.
               Audio525168.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio525168.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio525168.this.trackInfoTask != null) {
                  Audio525168.this.trackInfoTask.cancel(true);
                  Audio525168.this.trackInfoTask = null;
                  Audio525168.this.pendingTrackItem = null;
                  Audio525168.this.removeDialog(3);
               }
            }
         });
         return dialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Pins the share action when enabled and keeps the refresh action only when needRefreshAction
    * is set, replaying a spinner requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshIcon();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.showContentAd(this, this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      // A running lookup is cancelled before the activity goes away, and the service reference is
      // dropped.
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Handled items return true; shuffle items return false after acting, so the superclass sees
    * them too, and repeat items with no playlist go to the superclass unhandled.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         // The list scrolls to the current track's row, as onStart scrolls to the stored one.
         if(this.playlist != null && this.playlist.getCurrentIndex() != -1 && this.layoutManager != null) {
            this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
         } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         handled = true;
         break;
      // Scroll and player state are saved before the expansion replaces the playlist.
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         getAudioEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }
         handled = false;
         break;
      // With a prepared service, the text is listening_to around its now playing text plus a
      // shareable url, even when it plays another activity's playlist; otherwise the current track
      // of this playlist is described; an empty result falls back to the activity title.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.hasShareableUrl()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.url;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildListeningText(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex)) : text;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      if(!handled) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         }

         return false;
      }

      return true;
   }

   /**
    * Saves the list scroll and player state whenever the activity leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   /**
    * Fills dialog 2 from the track info fields, or for dialog 3 starts the lookup for
    * pendingTrackItem. Live streams get a Shoutcast query unless the url is known to fail; other
    * tracks get a tag lookup from the packaged asset or the stream url. Each result removes the
    * progress dialog and shows dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Each section is hidden when its text is empty, and the heading and divider go with it.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                     : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Only the description branch restores the saved scroll offset, since it returns
                  // right after.
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Restore the scroll position once the dialog has been laid out
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio525168.this.trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // With no pending item the progress dialog is simply removed.
         final AudioItem item = this.pendingTrackItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               if(this.isNewUrl(item.url)) {
                  this.pendingTrackItem = item;
                  ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                     @Override
                     public void onShoutcastInfo(ShoutcastInfo info) {
                        Audio525168.this.showTrackInfo(item, info);
                     }
                  });
                  this.trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{item.url});
                  return;
               }

               // A url that failed before, or a null one, shows empty stream info without a
               // network query.
               this.showTrackInfo(item, ShoutcastInfo.empty());
               return;
            }

            this.pendingTrackItem = item;
            MetadataTask.Listener listener = new MetadataTask.Listener() {
               @Override
               public void onMetadata(final String artist, final String album, final String year) {
                  Audio525168.this.trackInfoTask = null;
                  Audio525168.this.pendingTrackItem = null;
                  if(Audio525168.this.handler != null) {
                     Audio525168.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio525168.this.removeDialog(3);
                           Audio525168.this.trackInfoTitle = item.title;
                           Audio525168.this.trackInfoArtist = artist;
                           Audio525168.this.trackInfoAlbum = album;
                           Audio525168.this.trackInfoYear = year;
                           Audio525168.this.trackInfoShoutcast = "";
                           Audio525168.this.trackInfoDescription = item.description;
                           Audio525168.this.trackInfoScrollY = 0;
                           Audio525168.this.showingTrackInfo = true;
                           Audio525168.this.showDialog(2);
                        }
                     });
                  }
               }
            };
            // Packaged assets are opened relative to the playlist folder: folder tracks and url
            // a.mp3 give tracks/a.mp3, and an empty folder leaves the url as is.
            if(item.isAsset()) {
               AssetMetadataTask assetTask = new AssetMetadataTask(listener);
               this.trackInfoTask = assetTask;
               try {
                  String url = item.url;
                  // A dialog restored before its playlist is back has no folder.
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  // An asset that cannot be opened ends the lookup and removes the progress dialog
                  // without showing info.
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.pendingTrackItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio525168.this.removeDialog(3);
                        }
                     });
                  }

                  return;
               }
            }

            // Any other track is read from its url.
            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.url});
            return;
         }

         if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio525168.this.removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Checks the radio items matching the stored shuffle and repeat modes each time the menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1 to 3 come from requestStoragePermission and carry the sound type, while the track
    * comes from pendingTrackIndex. The pending fields are cleared for every code, granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty grantResults means the prompt was interrupted and is treated as a denial.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setRingtoneForTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * For an expandable playlist the manager's stored status decides: EXPANDED expands again, SAVED
    * reloads with a one-day maximum age, and other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus status = Audio525168_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration change; onPause clears it again.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the pending lookup item only while one exists, the scroll offset only while the info
    * dialog is open, and the remaining fields always, under the keys onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            // The offset is read from the live dialog view so onCreate can restore it.
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the player with a START action and player type 0 unless a bind exists or is pending,
    * binds the cache service, and registers three local receivers for player, ringtone and
    * playlist manager broadcasts. The final refresh uses audioService as it stands, which after a
    * restart is still the reference from the previous binding until onServiceConnected replaces
    * it.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.garvano.ramadan.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.garvano.ramadan.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is bound beside the player; cacheConnection switches it to the shared
      // cache file.
      if(!this.cacheServiceBound) {
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garvano.ramadan.broadcast.STATE_CHANGED");
         filter.addAction("com.garvano.ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.garvano.ramadan.broadcast.POSITION_CHANGED");
         filter.addAction("com.garvano.ramadan.broadcast.TRACK_CHANGED");
         filter.addAction("com.garvano.ramadan.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garvano.ramadan.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.garvano.ramadan.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updatePlayerControls();
   }

   /**
    * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds both
    * services, unregisters the receivers and drops cached views so they are looked up again after
    * a restart.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio525168_PlaylistManager.isBusy(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshIcon();
   }

   /**
    * A background colour other than -1 recolours the controls bar; the foreground colour, possibly
    * -1, goes to applyToolbarTheme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout layout = this.findViewById(R.id.music_controls);
         if(layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarTheme(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Supplies the layout for the base activity's content view hook.
    */
   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.garvano.ramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.garvano.ramadan.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * For LOADED and EXPANDED, whether to push the playlist to the service is decided before the
    * activity playlist is replaced: only a bound service holding no playlist or the same one as
    * before is updated. The new playlist takes the stored modes, is synced with the service and
    * shown; only a loaded playlist is saved again.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean updateService = true;
         if(loaded) {
            if(Audio525168.this.audioService == null
                  || Audio525168.this.audioService.getPlaylist() != null && !Audio525168.this.audioService.getPlaylist().isSamePlaylist(Audio525168.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio525168.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio525168.this.getShuffleMode();
            Playlist loadedPlaylist = Audio525168_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio525168.this.playlist = loadedPlaylist;
               Audio525168.this.playlist.repeatMode = repeatMode;
               Audio525168.this.playlist.shuffleMode = shuffleMode;
               Audio525168.this.syncServicePlaylist(Audio525168.this.playlist);
               Audio525168.this.refreshPlaylistAdapter();
               Audio525168.this.updateModeIndicators();
               Audio525168.this.savePlaylist();
               if(updateService) {
                  // updateService is false when the service is null, so a service exists here.
                  Audio525168.this.audioService.setPlaylist(Audio525168.this.playlist);
                  Audio525168.this.audioService.startPosition = 0;
               }

               // After loading, the controls are refreshed and a paused session of this playlist
               // blinks again.
               Audio525168.this.updatePlayerControls();
               if(Audio525168.this.audioService != null && Audio525168.this.isServicePlayingPlaylist()
                     && Audio525168.this.audioService.getState() == AudioService.State.Paused) {
                  Audio525168.this.startBlinking();
               }
            }

            return;
         }

         // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
         if("com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio525168.this.expandPlaylist();
            return;
         }

         if("com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio525168.this.audioService == null
                  || Audio525168.this.audioService.getPlaylist() != null && !Audio525168.this.audioService.getPlaylist().isSamePlaylist(Audio525168.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio525168.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio525168.this.getShuffleMode();
            Playlist expandedPlaylist = Audio525168_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio525168.this.playlist = expandedPlaylist;
               Audio525168.this.playlist.repeatMode = repeatMode;
               Audio525168.this.playlist.shuffleMode = shuffleMode;
               Audio525168.this.syncServicePlaylist(Audio525168.this.playlist);
               Audio525168.this.refreshPlaylistAdapter();
               Audio525168.this.updateModeIndicators();
               if(updateService) {
                  Audio525168.this.audioService.setPlaylist(Audio525168.this.playlist);
                  Audio525168.this.audioService.startPosition = 0;
               }
            }

            // The spinner started by expandPlaylist stops once expansion is reported, even if no
            // playlist came back.
            Audio525168.this.hideRefreshIcon();
            return;
         }

         // Only an ERROR_EXPANDING status changes the screen, by stopping the spinner; valueOf
         // throws for a status name it does not know.
         if(!"com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.garvano.ramadan.Audio525168.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.garvano.ramadan.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio525168.this.hideRefreshIcon();
                  return;
               default:
                  return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Mirrors player broadcasts on the screen, ignoring all of them while the service holds another
    * playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio525168.this.isServicePlayingPlaylist()) {
            return;
         }

         if("com.garvano.ramadan.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.garvano.ramadan.extra.STATE");
            intent.getIntExtra("com.garvano.ramadan.extra.PLAYER_TYPE", 0);
            // Preparing shows the pause button and the new title at position 0, Stopped resets and
            // clears a real title, Playing does a full refresh, and Paused shows play and starts
            // blinking; rows are redrawn after each state.
            switch(AudioService.State.valueOf(state)) {
            case Preparing:
               if(Audio525168.this.audioService != null) {
                  Audio525168.this.setTrackTitle(Audio525168.this.audioService.getNowPlayingText());
               }

               Audio525168.this.updatePlayPauseButtons(true);
               Audio525168.this.stopBlinking();
               if(Audio525168.this.seekBar != null) {
                  Audio525168.this.seekBar.setProgress(0);
               }

               Audio525168.this.setCurrentTimeText("0:00");
               break;
            case Stopped:
               Audio525168.this.resetSeekBar();
               Audio525168.this.updatePlayPauseButtons(false);
               Audio525168.this.stopBlinking();
               if(Audio525168.this.statusText != null
                     && !Audio525168.this.statusText.equals(Audio525168.this.getString(R.string.no_track))) {
                  Audio525168.this.setTrackTitle("");
               }
               break;
            case Playing:
               Audio525168.this.updatePlayerControls();
               Audio525168.this.updatePlayPauseButtons(true);
               Audio525168.this.stopBlinking();
               break;
            case Paused:
               Audio525168.this.updatePlayPauseButtons(false);
               Audio525168.this.startBlinking();
               break;
            default:
               break;
            }

            RecyclerView.Adapter adapter = Audio525168.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         if("com.garvano.ramadan.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio525168.this.seekBar != null) {
               // The seek position defaults to 0 when the extra is missing.
               int position = intent.getIntExtra("com.garvano.ramadan.extra.SEEK_POSITION", 0);
               Audio525168.this.seekBar.setProgress(position);
               Audio525168.this.setCurrentTimeText(TimeFormatter.format(position));
            }

            return;
         }

         // An empty text shows no_track; a stopped service blanks a real title instead of showing
         // the new text.
         if("com.garvano.ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.garvano.ramadan.extra.NOW_PLAYING_TEXT");
            if(text != null && text.length() != 0) {
               if(Audio525168.this.audioService != null && Audio525168.this.audioService.getState() == AudioService.State.Stopped
                     && Audio525168.this.statusText != null
                     && !Audio525168.this.statusText.equals(Audio525168.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Audio525168.this.getString(R.string.no_track);
            }

            Audio525168.this.setTrackTitle(text);
            return;
         }

         // An ERROR broadcast with a message puts the message in the title; TRACK_CHANGED changes
         // nothing here.
         if(!"com.garvano.ramadan.broadcast.TRACK_CHANGED".equals(action)
               && "com.garvano.ramadan.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.garvano.ramadan.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio525168.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Reconciles each track's cache entry with storage in the background and reports whether any
    * entry changed. Storage counts as available when mounted read-write or read-only. A cached
    * entry whose file is gone is marked unavailable; a downloaded but uncached one becomes
    * available when its file exists, or NONE otherwise. With a service, queued items download
    * while online, stale PLAYING or STREAMING entries become STOPPED, and the current item takes
    * PLAYING, STREAMING or PAUSED.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by startCacheSync before execute; its fields are read from the background thread.
       */
      Audio525168 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if(playlist != null && this.activity.audioCacheService != null) {
            String externalStorageState = Environment.getExternalStorageState();
            boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
            boolean online = NetworkChecker.isAvailable();
            if(this.activity.audioService != null) {
               boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem currentItem;
               if(samePlaylist) {
                  currentItem = this.activity.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               int size = this.activity.playlist.size();
               changed = false;
               // The loop stops early once the task is cancelled, as onStop does.
               for(int n = 0; n < size && !this.isCancelled(); n++) {
                  AudioItem item = this.activity.playlist.getAudioItem(n);
                  if(item != null) {
                     String url = item.url;
                     boolean isCurrent;
                     if(currentItem != null && item.url != null && currentItem.url != null) {
                        // Urls are compared after normalizeUrl, ignoring case.
                        isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                     } else {
                        isCurrent = false;
                     }

                     if(this.activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        // Drop cache entries whose file is gone, restore ones whose file is back
                        if(cacheItem.cached) {
                           if(!(storageAvailable && this.activity.isCacheFileAvailable(cacheItem.filePath))) {
                              this.activity.audioCacheService.setItemAvailable(url, false);
                              changed = true;
                           }
                        } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           if(storageAvailable && this.activity.isCacheFileAvailable(cacheItem.filePath)) {
                              this.activity.audioCacheService.setItemAvailable(url, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.Status status = cacheItem.status;
                        if(online && status == CacheItem.Status.QUEUED) {
                           if(item.isCacheable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.download(item.url);
                           }
                        } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                              && (!samePlaylist || !isCurrent)) {
                           this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }

                     if(samePlaylist && isCurrent) {
                        CacheItem.Status newStatus;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              newStatus = CacheItem.Status.STREAMING;
                           } else {
                              newStatus = CacheItem.Status.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              // A current item that is neither playing nor paused keeps its
                              // status.
                              continue;
                           }

                           newStatus = CacheItem.Status.PAUSED;
                        }

                        this.activity.audioCacheService.setItemStatus(url, newStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only file availability is reconciled.
               int size = this.activity.playlist.size();
               changed = false;
               for(int n = 0; n < size && !this.isCancelled(); n++) {
                  AudioItem item = this.activity.playlist.getAudioItem(n);
                  if(item != null) {
                     String url = item.url;
                     if(this.activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        if(cacheItem.cached) {
                           if(storageAvailable && this.activity.isCacheFileAvailable(cacheItem.filePath)) {
                              continue;
                           }

                           this.activity.audioCacheService.setItemAvailable(url, false);
                        } else {
                           if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                              continue;
                           }

                           if(storageAvailable && this.activity.isCacheFileAvailable(cacheItem.filePath)) {
                              this.activity.audioCacheService.setItemAvailable(url, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // Rows are redrawn only for a changed, uncancelled result while the list still exists.
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
