/*
 * Shows one audio playlist and drives its playback. The playlist is either built at once from
 * string-array resources or, when Playlist.isExpandable says so, requested from
 * Audio390321_PlaylistManager, whose broadcasts deliver it later through that class's static
 * current-playlist slot. onStart binds AudioService and AudioCacheService and registers three
 * local receivers, and onStop undoes this, so the bindings exist only between those two calls.
 * Commands reach the services as startService intents. Playback state comes back from the bound
 * service and its broadcasts and sets the seek bar, time labels, title and play/pause buttons.
 * Shuffle and repeat modes live in a shared preferences file and are copied into both the local
 * and the service playlist, while a per-track context menu drives ringtone, share, cache and
 * track-info actions through permission prompts, managed dialogs and background tasks.
 */
package com.selrivio.myapp;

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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio390321
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextListener
{
  private static boolean splashShowing = true;
  /**
   * Static, so it is shared by every instance of this screen; here it is used only by
   * isParentReachable.
   */
  private static AndromoActivity.Helper helper = new AndromoActivity.Helper();
  /**
   * The playlist shown in the list. It stays null until onCreate builds it or a
   * PlaylistManagerReceiver broadcast delivers it. playbackConnection can swap it for the
   * service's own instance when both are the same playlist, so code here must not assume it is a
   * private copy.
   */
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it. It
   * is saved and restored so onPrepareDialog refills the dialog after recreation, and onCreate
   * uses it to force a fresh playlist load.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the track-info ScrollView. onSaveInstanceState reads it from the live view,
   * and onPrepareDialog reapplies it. It is reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * The item whose info is being looked up. It is set before showDialog(3) and cleared when a
   * result arrives, the lookup fails or the progress dialog is cancelled. It is saved only while
   * non-null, so a lookup that was still running when the activity was recreated can be started
   * again when the progress dialog is prepared.
   */
  AudioItem trackInfoItem;
  /**
   * These text fields feed the sections of dialog 2. fillTrackInfo or the TrackInfoTask listener
   * fills them, and they are saved across recreation. A null or empty value hides its section.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The lookup now running for the dialog: a ShoutcastInfoTask for live items, or an asset or
   * remote TrackInfoTask otherwise. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last live stream whose info lookup returned null. isNewBadHtml compares against it,
   * so the same stream is not queried again and goes straight to empty info. It is saved under the
   * key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * serviceBindRequested is set as soon as bindService is called, and serviceBound once the
   * connection reports in. onStart binds only when both are false, and onStop unbinds when either
   * is true, so a bind that is still pending is also released.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * The same pair of flags for the cache service connection. onStart checks only cacheServiceBound
   * before binding again.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBindRequested;
  /**
   * Set from the binder in playbackConnection and cleared only in onDestroy. onStop unbinds
   * without clearing it, so a non-null value does not prove a live binding.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection and not cleared afterwards, even when the service disconnects.
   */
  private AudioCacheService audioCacheService;
  /**
   * Each of these flags gates both adding its entry in onItemContextMenu and acting on that entry
   * in onContextItemSelected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * onCreateOptionsMenu uses this to choose between pinning the share action to the bar and
   * removing it.
   */
  private boolean shareVisible = true;
  private AudioCacheListener cacheLoader;
  /**
   * Each receiver is non-null exactly while it is registered with localBroadcastManager. onStart
   * creates and registers it, and onStop unregisters it and sets it to null.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Result of Playlist.isExpandable, kept across recreation. When true, onStop saves the playlist
   * file and onRestart resumes ads.
   */
  private boolean playlistExpandable;
  private boolean startProgressOnReady;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
   * Either refreshAdapter or playbackConnection consumes it, whichever first sees both a playlist
   * and a service, and that method then resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Decides whether the options menu keeps its refresh item. It is set true for expandable
   * playlists and saved across recreation.
   */
  private boolean needRefreshAction;
  private boolean refreshProgressPending;
  /**
   * The refresh item of the current options menu, or null when the item was removed.
   * showRefreshProgress puts a ProgressBar into it as an action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Both buttons are looked up lazily and cached. updatePlayPauseButtons keeps exactly one of the
   * two visible.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The cached title view. playTrack and onStop set it to null, which makes setTrackTitle look the
   * view up again. updateServiceState treats null as a cue to take the title from the service.
   */
  private TextView titleView;
  private int toolbarColor;
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The label setters find these views lazily. updateServiceState looks seekBar up again on each
   * call, and onStop sets seekBar to null, which makes progressRunnable stop reposting itself.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * The last text given to setTrackTitle. It is saved across recreation and compared with the
   * no_track string to decide whether the service's title may replace it.
   */
  private String statusText;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * startCacheSync creates a sync only while this is null, and only onStop clears it. A finished
   * run therefore leaves it set, so one sync runs per start of the activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Read once from AppInfo. It is passed to AppInfo.getAppLabel to build the share text used when
   * there is no track.
   */
  int colorIndex = -1;
  /**
   * These two fields hold a set-as action (1 ringtone, 2 notification, 3 alarm) and its track
   * while a confirm dialog, permission request or the write-settings screen is open. -1 means
   * nothing is pending, and each outcome of those prompts resets both fields.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Created on first use by showToast, which then reuses this one Toast for later messages.
   */
  private Toast toast = null;
  /**
   * Created when the activity is constructed, so it posts to that thread's looper. Listener
   * callbacks use it to run dialog changes there.
   */
  private final Handler handler = new Handler();
  
  /**
   * Both colors feed the control icons and text. applyThemeColors replaces accentColor when a
   * swatch or toolbar theme supplies one, and it sets tintColor from accentColor on every call.
   */
  private int accentColor = -536870913;
  private int tintColor = -536870913;
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Builds the screen in a fixed order. First the controls are inflated and wired, then the list
   * is set up, then saved dialog and menu state is restored, and finally a playlist is obtained.
   * The list and its layout manager must exist before refreshAdapter runs in the non-expandable
   * branch.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio390321_activity_title);
    
    // The stub is inflated before the button lookups below, so views it adds can be found. NO_ID
    // keeps the inflated root's own id instead of giving it a new one.
    ViewStub controlsStub = findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      
      View inflated = controlsStub.inflate();
      if (inflated == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // A button may already be cached. Each control that exists gets this activity as its click
    // listener, and onClick tells them apart by view id.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // Unlike the controls, the recycler is used without a null check, so the audio_main layout
    // must contain it.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (colorIndex == -1) {
      colorIndex = AppInfo.getColorIndex(this);
    }
    // This becomes true if the dialog was showing or a lookup was running before recreation. The
    // load request below then asks for a max age of 0.
    boolean wasShowingTrackInfo = false;
    if (savedInstanceState != null)
    {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;
      
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      // A restored item means a lookup was in progress. That also counts as showing track info.
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        wasShowingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      // Puts the saved title back on screen at once. updateServiceState or a service broadcast may
      // replace it later.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // The key "StartProgressWhenActionReady" holds refreshProgressPending: a refresh indicator
      // was requested before the menu item existed.
      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent, which means no autoplay.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      
      intent.getBooleanExtra("fromNotification", false);
    }
    // Cleared on each create. Only the branches in refreshAdapter and playbackConnection read it.
    startProgressOnReady = false;
    
    // When the manager is already loading, no second request is sent. The playlist then arrives
    // through the running request's broadcast.
    boolean isPlaylistLoading = Audio390321_PlaylistManager.isLoading(this);
    if (!isPlaylistLoading)
    {
      // Expandable playlists come from the manager asynchronously, and the list stays empty until
      // PlaylistManagerReceiver receives PLAYLIST_LOADED. A PLAYLIST_NOT_LOADED reply makes it
      // call expandPlaylist instead.
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Normally a stored playlist up to 24 hours old is accepted. A max age of 0 is sent when
        // the track-info dialog was showing or its lookup was in progress before recreation.
        long maxAgeMillisecs = (!showingTrackInfo) && (!wasShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
        Intent loadIntent = new Intent("com.selrivio.myapp.Audio390321.PlaylistManager.action.LOAD", null, this, Audio390321_PlaylistManager.class);
        loadIntent.putExtra("com.selrivio.myapp.PlaylistManager.extra.FILENAME", "Audio390321_playlist.json");
        
        loadIntent.putExtra("com.selrivio.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
      }
      else
      {
        // A non-expandable playlist is built synchronously from four string arrays (files, titles,
        // descriptions, types), with modes read from the mode preferences, and shown at once
        // through refreshAdapter.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio390321/playlist_846182_253178_390321";
        builder.expansionMode = Playlist.Builder.ExpansionMode.RESOURCES;
        
        Resources res = getResources();
        builder.addTracks(res.getStringArray(R.array.Audio390321_track_files), res.getStringArray(R.array.Audio390321_track_titles), res.getStringArray(R.array.Audio390321_track_descriptions), res.getStringArray(R.array.Audio390321_track_types));
        
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        
        // The owner class name is one of the fields that syncServicePlaylist compares when it
        // decides whether two playlists match.
        builder.ownerClassName = getClass().getName();
        
        playlist = builder.build();
        refreshAdapter();
      }
    }
    else
    {
      // Without saved state the flags are recomputed. With saved state the restored values are
      // kept.
      if (savedInstanceState == null) {
        needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this));
      }
      // A running expansion shows the spinner. If the menu does not exist yet, this only sets
      // refreshProgressPending.
      if (Audio390321_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The hardware volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    findViewById(R.id.contentAdLayout);
    AdManager.loadAds();
    
    // Stores the current display rotation in the rotation field.
    Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }
    // -1 means there is no swatch yet, so colors come from the toolbar theme. onToolbarSwatchReady
    // calls this again with the real accent.
    applyThemeColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // There are two managed dialogs: 2 shows the collected track info, and 3 is an indeterminate
    // progress dialog shown while a lookup runs. onCreateDialog only builds them; onPrepareDialog
    // fills dialog 2 and starts the lookup for dialog 3 each time one is shown.
    switch (id)
    {
    case 2: 
    {
      // Inflated once per dialog instance and kept in trackInfoView, so onPrepareDialog can refill
      // the same views each time the dialog is shown.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    }
    case 3: 
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog abandons the lookup. The task is cancelled with
      // interruption, the item is cleared, and the dialog is removed rather than dismissed, so a
      // later showDialog(3) builds a new one. If no task is set, nothing happens.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // For id 2 the view is refreshed from the trackInfo fields, but only while showingTrackInfo is
    // set. For id 3, preparing the dialog starts the lookup, so showDialog(3) is also what
    // triggers the lookup.
    if (id == 2)
    {
      // Each section below follows the same rule. A non-empty value shows its heading, divider and
      // text. A null or empty value hides all three.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        // A missing title does not hide the section. It shows the track_has_no_title string
        // instead.
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so that it runs after the new text is laid out, which restores
            // the saved offset against the full content height.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // The description is the last section, so returning here skips nothing.
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Copied to a final local so the listeners below still have the item after trackInfoItem is
      // cleared.
      final AudioItem item = trackInfoItem;
      if (item != null)
      {
        // For live streams, a URI that last returned null info skips the query and shows empty
        // info at once. Otherwise ShoutcastInfoTask queries it. A null result records the URI in
        // lastBadHtml and also shows empty info, while a real result goes to showTrackInfo.
        if (item.mediaType.isLive())
        {
          if (isNewBadHtml(item.uri))
          {
            trackInfoItem = item;
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
            {
              @Override
              public void onShoutcastInfo(ShoutcastInfo info)
              {
                if (info == null)
                {
                  lastBadHtml = item.uri;
                  showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                  showTrackInfo(item, info);
                }
              }
            });
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        // Non-live items get tag info from a TrackInfoTask. Its listener copies the result into
        // the trackInfo fields, falls back to the item's own title when the tag title is empty,
        // and clears the live-stream text so that section hides.
        trackInfoItem = item;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(String title, String album, String artist, String year)
          {
            trackInfoTask = null;
            trackInfoItem = null;
            trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            // The dialog swap is queued on the handler rather than done inside the listener. It
            // removes dialog 3 before showing dialog 2.
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset items are opened as file descriptors and read by AssetTrackInfoTask; any other
        // item is read from its URI by RemoteTrackInfoTask. If openFd throws, the lookup ends with
        // empty info.
        if (item.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          trackInfoTask = assetTask;
          try
          {
            // Restored after recreation, the lookup can start before the playlist is loaded again.
            String audioFolder = (playlist != null) ? playlist.audioFolder : Playlist.Builder.AUDIO_FOLDER;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(item.assetPath(audioFolder)) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(item, ShoutcastInfo.empty());
                }
              });
            }
            return;
          }
        }
        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // With no item to look up, the progress dialog is removed on the next loop instead of being
      // left spinning.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareVisible)
    {
      // Pinned to the action bar.
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only when needRefreshAction is set. Its reference is kept so
    // showRefreshProgress can reach it later. When it is removed, the reference is cleared so
    // showRefreshProgress only records a pending request.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs each time the menu opens, so a mode changed through the indicator buttons is also
    // checked here. Both modes come from the mode preferences, not from the playlist.
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null)
    {
      SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeMenu != null)
      {
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        int selectedId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        
        MenuItem selectedMenuItem = shuffleModeMenu.findItem(selectedId);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null)
    {
      SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selectedId;
        // A repeat mode not listed below checks repeat off.
        switch (repeatMode)
        {
        default: 
          selectedId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          selectedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          selectedId = R.id.repeat_mode_all;
        }
        MenuItem selectedMenuItem = repeatModeMenu.findItem(selectedId);
        if (selectedMenuItem != null) {
          selectedMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    // Here this item only shows the no_current_track toast.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Saves the scroll and track position first, then asks the manager to rebuild the playlist.
    // The result arrives as PLAYLIST_EXPANDED.
    case R.id.refresh: 
      handled = true;
      savePlaybackState();
      expandPlaylist();
      
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Repeat items are handled only when a playlist exists. Otherwise they fall through to super.
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      break;
    // The share text prefers the service's track: its title, unless it is empty or the no_track
    // placeholder, plus the URI for remote items. For example, title "Song" with remote URI "u"
    // becomes the listening_to text for "Song" followed by " u". Without a service track, the text
    // comes from the playlist's current item, and if there is still none, it names the app.
    case R.id.share: 
    {
      handled = true;
      String nowPlaying = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String trackTitle = audioService.getTrackTitle();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          nowPlaying = getString(R.string.listening_to, new Object[] { trackTitle });
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        AudioItem currentItem = playlist.getCurrentItem();
        nowPlaying = buildNowPlayingText(currentItem);
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, new Object[] { AppInfo.getAppLabel(this, colorIndex) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
      startActivity(shareIntent);
      break;
    }
    // Not gated on a playlist, because setShuffleMode checks for a null playlist itself.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    // Reported as handled even when no service is bound, in which case nothing is sent.
    case R.id.stop: 
      if (audioService != null)
      {
        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      handled = true;
      break;
    }
    return handled ? true : super.onOptionsItemSelected(item);
  }
  
  /**
   * Formats one item for sharing. With a title, the non-empty album, artist and year are added in
   * parentheses in that order, separated by commas, and remote items also get their URI. Without a
   * title, the URI alone is used. For example, title "Song", artist "Band", year "1999" and remote
   * URI "u" give "Song (Band, 1999) u", which is then passed to the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      String title = item.title;
      if ((title == null) || (title.length() <= 0))
      {
        String uriString = item.uri;
        if ((uriString != null) && (uriString.length() > 0)) {
          nowPlaying = item.uri;
        }
      }
      else
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          title = title + " (";
          if (hasAlbum)
          {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasArtist)
          {
            title = title + artist;
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasYear)
          {
            title = title + year;
          }
          title = title + ")";
        }
        nowPlaying = title;
        if (item.isRemote())
        {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { nowPlaying });
  }
  
  /**
   * Fills the dialog fields for a live stream. info is compared with ShoutcastInfo.empty() by
   * reference. Real info puts the current song under the item title after a blank line and builds
   * a five-line block: online or offline (status non-zero means online), current and unique
   * listeners, peak, max and bitrate. Artist, album and year are emptied so their sections hide.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcastText;
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * Ends a live-stream lookup. The task and item are cleared at once, while removing the progress
   * dialog, filling the fields and showing dialog 2 are posted to the handler in that order.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  @Override
  protected void onPause()
  {
    // The scroll and current track are written each time the activity leaves the foreground, so
    // refreshAdapter can restore the list position later.
    super.onPause();
    savePlaybackState();
    configRetained = false;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
  {
    // Request codes are the menu actions set by setAudioAs. An empty result array, as from an
    // interrupted request, is treated as denied.
    switch (requestCode)
    {
    case 1: 
      if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, results);
    }
    // Pending state is reset after every code, including codes passed to super.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code that requestWriteSettingsPermission uses for the write-settings
    // screen. The result code is not checked; canWriteSettings is asked again. If access is
    // granted, the stored action resumes through setAudioAs, which may still ask for storage
    // permission.
    switch (requestCode)
    {
    case 50: 
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          setAudioAs(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Entries carry the track index as their item id and the action as their group id, as set in
    // onItemContextMenu. An id of -1 is not a track and goes to super.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
    // Set-as actions need system settings write access first. Without it the user is sent to the
    // system settings screen, and the action resumes in onActivityResult. A disabled action breaks
    // out and is still reported as handled.
    case 1: 
      if (ringtoneEnabled)
      {
        if (canWriteSettings()) {
          setAudioAs(1, trackIndex);
        } else {
          requestWriteSettingsPermission(1, trackIndex);
        }
        return true;
      }
      break;
    case 2: 
      if (notificationEnabled)
      {
        if (canWriteSettings()) {
          setAudioAs(2, trackIndex);
        } else {
          requestWriteSettingsPermission(2, trackIndex);
        }
        return true;
      }
      break;
    case 3: 
      if (alarmEnabled)
      {
        if (canWriteSettings()) {
          setAudioAs(3, trackIndex);
        } else {
          requestWriteSettingsPermission(3, trackIndex);
        }
        return true;
      }
      break;
    // Shares one track's text through ACTION_SEND. Without a playlist or item, a toast explains
    // why, and the case falls through to the final return of true.
    case 4: 
      if (shareEnabled)
      {
        Intent chooserIntent = null;
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            String nowPlaying = buildNowPlayingText(audioItem);
            if (nowPlaying.length() == 0) {
              nowPlaying = getString(R.string.listening_to, new Object[] { AppInfo.getAppLabel(this, colorIndex) });
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
            
            chooserIntent = shareIntent;
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (chooserIntent != null)
        {
          startActivity(chooserIntent);
          
          return true;
        }
      }
      break;
    // Groups 14 and 15 both start the track. They differ only in the label added by
    // onItemContextMenu.
    case 14: 
    case 15: 
      playTrack(trackIndex);
      
      getEventName();
      getActivityTitleForAnalytics();
      
      return true;
    // Pause and stop act only when the service holds this playlist and this row is its current
    // track. Auto-advance is turned off and the skip counter is reset before the intent goes out.
    case 16: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
      {
        audioService.skippedTracks = 0;
        audioService.setAutoAdvance(false);
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
        return true;
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
      {
        audioService.skippedTracks = 0;
        audioService.setAutoAdvance(false);
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
        return true;
      }
      break;
    // For the current track, playback seeks to 0 and any cached progress is reset. For another
    // track, only the cached progress is reset, which needs the cache service. The list is redrawn
    // when either happened.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean didRestart = false;
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
        {
          audioService.skippedTracks = 0;
          audioService.setAutoAdvance(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
          {
            String currentUri = playlist.getItemUri(trackIndex);
            audioCacheService.updateProgress(currentUri, 0);
          }
          didRestart = true;
        }
        else if (audioCacheService != null)
        {
          String currentUri = playlist.getItemUri(trackIndex);
          audioCacheService.updateProgress(currentUri, 0);
          didRestart = true;
        }
        if (didRestart)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    // Download-and-play builds a PendingIntent that plays the track once it is cached. It carries
    // a second PendingIntent for loading the playlist file. Each PendingIntent gets a new code
    // from RequestCodes, since an equal intent with the same request code would return the
    // existing PendingIntent with its old extras.
    case 11: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.mediaType.isLive()))
        {
          int requestCode = RequestCodes.nextRequestCode();
          
          Playlist currentPlaylist = playlist;
          String title = audioItem.title;
          
          Intent playIntent = new Intent("com.selrivio.myapp.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.selrivio.myapp.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.selrivio.myapp.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.selrivio.myapp.extra.PLAYLIST_ID", currentPlaylist.playlistId);
          }
          playIntent.putExtra("com.selrivio.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio390321_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.selrivio.myapp.extra.TITLE", title);
          }
          Intent loadPlaylistIntent = Audio390321_PlaylistManager.createLoadIntent(this, "Audio390321_playlist.json");
          
          PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadPlaylistIntent, 0);
          
          playIntent.putExtra("com.selrivio.myapp.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
          
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null)
          {
            // With a bound cache service, the download is requested directly. Otherwise the
            // DOWNLOAD intent starts the service with the same play-after-download request.
            if (audioCacheService != null)
            {
              audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.selrivio.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.selrivio.myapp.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.selrivio.myapp.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.selrivio.myapp.extra.AUTOPLAY_INTENT", playPendingIntent);
              
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          // A null PendingIntent is reported with a toast, and the item still counts as handled.
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      break;
    // Download without playing. Live or non-cacheable items break out, and the item is still
    // reported as handled.
    case 12: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.mediaType.isLive()))
        {
          if (audioCacheService != null)
          {
            audioCacheService.download(audioItem.uri);
            
            return true;
          }
          Intent downloadIntent = new Intent("com.selrivio.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.selrivio.myapp.extra.FROM_URI", audioItem.uri);
          downloadIntent.putExtra("com.selrivio.myapp.extra.AUTOPLAY", false);
          startService(downloadIntent);
          
          return true;
        }
      }
      break;
    // Cancel needs a bound cache service and a record that is QUEUED or DOWNLOADING. The intent
    // goes to FileDownloader with a timestamp and the cache file name, started from the cache
    // service's context.
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          String uriString = audioItem.uri;
          if ((audioCacheService.cacheMap != null) && (uriString != null) && (uriString.length() > 0))
          {
            CacheItem.Status itemState = audioCacheService.cacheMap.getState(uriString);
            if ((itemState == CacheItem.Status.QUEUED) || (itemState == CacheItem.Status.DOWNLOADING))
            {
              Intent cancelIntent = new Intent("com.selrivio.myapp.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
              cancelIntent.putExtra("com.selrivio.myapp.extra.FROM_URI", uriString);
              
              long timestamp = System.currentTimeMillis();
              cancelIntent.putExtra("com.selrivio.myapp.extra.TIMESTAMP", timestamp);
              
              cancelIntent.putExtra("com.selrivio.myapp.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
              audioCacheService.startService(cancelIntent);
              
              return true;
            }
          }
        }
      }
      break;
    // Delete goes through the bound cache service when there is one, and otherwise through a
    // DELETE intent.
    case 19: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteItem(audioItem.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.selrivio.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          
          deleteIntent.putExtra("com.selrivio.myapp.extra.FROM_URI", audioItem.uri);
          startService(deleteIntent);
          
          return true;
        }
      }
      break;
    // Stores the item and shows dialog 3. Its onPrepareDialog starts the lookup.
    case 6: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          audioItem.mediaType.isLive();
          
          trackInfoItem = audioItem;
          
          showDialog(3);
        }
      }
      return true;
    default: 
      return super.onContextItemSelected(item);
    }
    // Enabled checks that fail, and other breaks, still report the item as handled.
    return true;
  }
  
  /**
   * Second step of set-as, which needs WRITE_EXTERNAL_STORAGE. The pending fields are stored first
   * so the dialog and permission callbacks can find the track. When a rationale is due, a confirm
   * dialog comes first. Otherwise the system prompt is shown with the action code as request code,
   * and onRequestPermissionsResult handles the answer. If the permission is already held, the
   * ringtone step runs at once.
   */
  private void setAudioAs(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any answer other than positive drops the pending action.
            case DialogInterface.BUTTON_POSITIVE: 
              // pendingRequestCode equals requestCode here, since it was stored at the top of
              // setAudioAs.
              ActivityCompat.requestPermissions(Audio390321.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
            default: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // Menu actions 1, 2 and 3 map to the ringtone, notification and alarm types.
      switch (requestCode)
      {
      case 1: 
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Both buttons share one listener, which tells them apart by its which argument. The cancel
   * listener covers the back key and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
  }
  
  /**
   * Returns "audio_event": "Audio" in lower case followed by "_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Negative positions are ignored.
   */
  @Override
  public void onItemClicked(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the per-track menu. Each entry's group id is its action and its item id is the track
   * position, which onContextItemSelected decodes. Nothing is added for an invalid position.
   */
  @Override
  public void onItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null)
    {
      menu.setHeaderTitle(audioItem.title);
      
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry needs telephony, while the notification and alarm entries do not.
    if ((ringtoneEnabled) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    // Groups 11 to 19, each where its handler in onContextItemSelected acts.
    if (audioItem != null)
    {
      // getItem must return a non-null record for any URI, since its state is read directly.
      boolean downloaded = (audioCacheService != null) && (audioCacheService.isDownloaded(audioItem.uri));
      CacheItem.Status cacheState = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri).state : CacheItem.Status.NONE;
      boolean isCurrent = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
      if ((audioItem.isCacheable()) && (!audioItem.mediaType.isLive()) && (!downloaded))
      {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
      }
      if ((cacheState == CacheItem.Status.QUEUED) || (cacheState == CacheItem.Status.DOWNLOADING)) {
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      }
      // Exactly one play entry is added: group 15 labelled play offline when the track is
      // downloaded, otherwise group 14.
      menu.add(downloaded ? 15 : 14, position, 0, downloaded ? R.string.audio_context_menu_play_offline : R.string.audio_context_menu_play);
      if (isCurrent)
      {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
      // Restart is offered for the current track, or whenever a cache service exists, because it
      // can then reset the cached progress.
      if ((audioService != null) && ((isCurrent) || (audioCacheService != null))) {
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
      }
      if (downloaded) {
        menu.add(19, position, 0, R.string.audio_context_menu_delete);
      }
    }
  }
  
  /**
   * Shows pause only when the service is playing and holds this playlist; otherwise play is shown.
   * For example, a service playing another screen's playlist leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showAsPlaying = (isPlaying) && (isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showAsPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showAsPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True for a non-null URI that differs from lastBadHtml. A null URI counts as not new, so its
   * lookup is skipped and empty info is shown.
   */
  private boolean isNewBadHtml(String uriString)
  {
    return (uriString != null) && (!uriString.equals(lastBadHtml));
  }
  
  /**
   * False without a cache service or file name. Otherwise it checks for the file at the cache's
   * path on disk. CacheSyncTask calls this from its worker thread.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getItemPath(fileName)).exists());
  }
  
  /**
   * First step of set-as when system settings write access is missing. After the user confirms,
   * this package's write-settings page opens with request code 50, which onActivityResult handles.
   * Declining or cancelling drops the pending action.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          Uri uri = Uri.parse("package:com.selrivio.myapp");
          intent.setData(uri);
          startActivityForResult(intent, 50);
          
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Below API 23 this check needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * A swatch of -1 makes the accent come from the toolbar theme. If the theme attribute is unset,
   * accentColor keeps its earlier value. tintColor starts as the accent and becomes the theme's
   * tint when a toolbar theme exists. Play, pause, prev, next and the text labels use the accent,
   * while the shuffle and repeat indicators start in the tint, which the icon updaters use for the
   * off state.
   */
  private void applyThemeColors(int swatchColor)
  {
    if (swatchColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        swatchColor = ThemeUtils.getToolbarColor(ThemeUtils.obtainTheme(this, toolbarTheme));
        accentColor = swatchColor;
      }
    }
    else
    {
      accentColor = swatchColor;
    }
    tintColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      tintColor = ThemeUtils.getToolbarTint(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
    }
    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleTextView = findViewById(R.id.track_title);
    if (trackTitleTextView != null) {
      trackTitleTextView.setTextColor(accentColor);
    }
    TextView currentTimeTextView = findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(accentColor);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeTextView = findViewById(R.id.time_total);
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor(accentColor);
    }
  }
  
  /**
   * Off shows the shuffle drawable in the tint color, and SHUFFLE keeps the current drawable in
   * the accent color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int iconColor;
      switch (mode)
      {
      case SEQUENTIAL: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        iconColor = tintColor;
        break;
      case SHUFFLE: 
        iconColor = accentColor;
        break;
      default: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to the local playlist, reshuffling it on SHUFFLE, and to the service's
   * playlist. There, the local shuffle order is copied when its size matches the service's item
   * count or the service list is empty, so both orders agree; otherwise the service shuffles on
   * its own. For example, orders of 10 and 10 items are copied, but 10 against 12 are not. The
   * mode is then shown, stored and optionally toasted.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean didShuffle = false;
        if (playlist != null)
        {
          Playlist prevPlaylist = playlist;
          if ((prevPlaylist != null) && (prevPlaylist.shuffleOrder != null) && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (prevPlaylist.shuffleOrder.size() == servicePlaylist.items.size())))
          {
            servicePlaylist.shuffleOrder = new ArrayList<>(prevPlaylist.shuffleOrder);
            didShuffle = true;
          }
        }
        if (!didShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    
    SharedPreferences prefs = getModePreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the repeat drawable in the tint. ONE_TRACK shows the repeat-one drawable in the
   * accent. ALL_TRACKS shows the repeat drawable, and the final filter sets it to the accent.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      int iconColor;
      switch (mode)
      {
      case OFF: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        iconColor = tintColor;
        break;
      case ONE_TRACK: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        iconColor = accentColor;
        break;
      case ALL_TRACKS: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        iconColor = accentColor;
        break;
      default: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        
        return;
      }
      repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Unlike shuffle, the service gets the mode through its own setRepeatMode instead of having its
   * playlist edited here.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    
    SharedPreferences prefs = getModePreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void updateModeIcons()
  {
    updateShuffleIcon(getPlaylistMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  /**
   * Last step of set-as. It requires mounted external storage, a valid index, a non-live item, and
   * telephony for ringtones. It then passes the item, the audio folder and the type to
   * SetRingtoneService, which reports through broadcasts that SetRingtoneReceiver listens for.
   * Each failure shows a toast, several of which name the sound type.
   */
  private void setAsRingtone(int trackIndex, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null)
        {
          if (audioItem.mediaType.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.selrivio.myapp.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.selrivio.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            serviceIntent.putExtra("com.selrivio.myapp.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private String getRingtoneTypeName(int type)
  {
    int typeNameResId;
    // Only the ringtone, notification and alarm types are accepted. Any other value throws.
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      typeNameResId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      typeNameResId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      typeNameResId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(typeNameResId);
  }
  
  private void showRefreshProgress()
  {
    // Before the options menu exists the request is only recorded in refreshProgressPending.
    // onCreateOptionsMenu applies it later, and it is saved across recreation.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      refreshProgressPending = false;
    }
    else
    {
      refreshProgressPending = true;
    }
  }
  
  /**
   * The pending flag is cleared even without a menu item, so a spinner requested earlier is
   * dropped.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshProgressPending = false;
  }
  
  private SharedPreferences getModePreferences()
  {
    // A fixed file name, unlike getPreferences, which is keyed to this activity's class. The
    // shuffle and repeat modes live here, while the scroll and track position live in the
    // per-activity file.
    return getSharedPreferences("com.selrivio.myapp.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Marks the index as current. If the adapter's playlist has that item and a service is known, it
   * hands the playlist to the service and sends a play intent for the index; without a service
   * only the selection changes. When the service is not bound, the play intent also serves as the
   * bind intent. Otherwise updateServiceState refreshes the controls.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    
    AudioItem audioItem = null;
    if ((listAdapter != null) && (listAdapter.playlist != null)) {
      audioItem = listAdapter.playlist.getItem(trackIndex);
    }
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.skippedTracks = 0;
      audioService.setAutoAdvance(false);
      
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.selrivio.myapp.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // Clearing the cached view lets updateServiceState take the new track's title from the
      // service.
      titleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateServiceState();
      }
    }
  }
  
  /**
   * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws on a stored name that is not a
   * ShuffleMode constant and does not return null, so the fallback chain below runs only when
   * prefs is null.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences prefs = getModePreferences();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getDefaultShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Same scheme as getPlaylistMode, using REPEAT_MODE with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getModePreferences();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getDefaultRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  /**
   * statusText is recorded even when no view is found, so the text is still saved and compared
   * later.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }
  
  /**
   * Finds and caches the label on first use. The call does nothing if the layout lacks the label.
   */
  private void setCurrentTime(String timeText)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  
  /**
   * Same lazy lookup as setCurrentTime, for the total-duration label.
   */
  private void setTotalTime(String timeText)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }
  
  /**
   * Writes to this activity's own preferences: the top fully visible row and, when a playlist
   * exists, its player state name and current index. refreshAdapter reads listIndex back to
   * restore the scroll.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // No position, when no row is fully visible or the list is empty, is stored as 0.
      int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topItemIndex == RecyclerView.NO_POSITION) {
        topItemIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", topItemIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True when the service's playlist is the same playlist by isSamePlaylist, whether or not it is
   * actually playing.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  // The sync needs both the cache service and the playlist, so whichever comes last starts it.
  private void startCacheSync()
  {
    if ((cacheSyncTask == null) && (audioCacheService != null) && (playlist != null))
    {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }
  
  /**
   * Runs whenever the playlist changes. It starts a cache sync, installs or updates the adapter,
   * restores the saved top row, and then consumes autoPlayTrack. Autoplay fires only when the
   * service is preparing, or is paused on another playlist. For example, a service playing
   * anything else skips autoplay, but autoPlayTrack is still reset to -1.
   */
  private void refreshAdapter()
  {
    startCacheSync();
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int topItemIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(topItemIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // Without an autoplay index, playback starts from track 0 only when startProgressOnReady
        // is set.
        if (!startProgressOnReady) {
          return;
        }
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrack(0);
        }
      }
      startProgressOnReady = false;
    }
  }
  
  // Hands the new playlist to the service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkInitialized();
        Playlist current = playlist;
        boolean samePlaylist = true;
        // Identical instances count as the same playlist. Otherwise ten fields are compared one by
        // one, and any difference means the service holds another version of the playlist.
        if (current != servicePlaylist)
        {
          if (current != null)
          {
            if ((!EqualityUtils.areEqual(servicePlaylist.name, current.name)) || (!EqualityUtils.areEqual(servicePlaylist.playlistId, current.playlistId))
              || (!EqualityUtils.areEqual(servicePlaylist.sourceUri, current.sourceUri)) || (!EqualityUtils.areEqual(servicePlaylist.audioFolder, current.audioFolder))
              || (!EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)) || (!EqualityUtils.areEqual(servicePlaylist.source, current.source))
              || (!EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)) || (!EqualityUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName))
              || (!EqualityUtils.areEqual(servicePlaylist.items, current.items)) || (!EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder))) {
              samePlaylist = false;
            }
          }
          else
          {
            samePlaylist = false;
          }
        }
        // When the versions differ, the new playlist is adjusted only if the service's playlist is
        // the same playlist by isSamePlaylist. The service's index is kept if it still points at
        // the item now playing. Otherwise that item is searched for by equals, then by
        // case-insensitive URI. For example, a service playing "A.mp3" with "a.mp3" at index 3 of
        // the new list makes index 3 current.
        if (!samePlaylist)
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            // A service holding a different playlist is left untouched and gets nothing.
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          if ((currentIndex == -1) || (!AudioItem.sameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            currentIndex = -1;
            if (currentItem != null)
            {
              if (newPlaylist.items != null)
              {
                int size = newPlaylist.items.size();
                for (int index = 0; index < size; index++) {
                  if (currentItem.equals(newPlaylist.items.get(index)))
                  {
                    currentIndex = index;
                    break;
                  }
                }
              }
              if (currentIndex == -1)
              {
                String currentUri = currentItem.uri;
                if ((newPlaylist.items != null) && (currentUri != null))
                {
                  int size = newPlaylist.items.size();
                  for (int index = 0; index < size; index++) {
                    if (currentUri.equalsIgnoreCase(newPlaylist.items.get(index).uri))
                    {
                      currentIndex = index;
                      break;
                    }
                  }
                }
              }
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The player state is copied even when the playlists matched, and then the service
        // receives the new playlist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.skippedTracks = 0;
    }
  }
  
  /**
   * Sends an EXPAND request. A new builder playlist with this screen's id and modes goes into the
   * manager's static slot, and the intent carries the resource ids of the four track arrays and
   * the file name so the manager can rebuild the playlist and save it afterwards. The spinner
   * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent loadIntent = new Intent("com.selrivio.myapp.Audio390321.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio390321_PlaylistManager.class);
    
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.playlistId = "Audio390321/playlist_846182_253178_390321";
    builder.source = Playlist.Source.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    
    Audio390321_PlaylistManager.setCurrentPlaylist(builder.build());
    
    loadIntent.putExtra("com.selrivio.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio390321_track_files);
    
    loadIntent.putExtra("com.selrivio.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio390321_track_titles);
    
    loadIntent.putExtra("com.selrivio.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio390321_track_descriptions);
    
    loadIntent.putExtra("com.selrivio.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio390321_track_types);
    
    loadIntent.putExtra("com.selrivio.myapp.PlaylistManager.extra.FILENAME", "Audio390321_playlist.json");
    
    loadIntent.putExtra("com.selrivio.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(loadIntent);
    showRefreshProgress();
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio390321_activity_title);
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return helper.checkReachable(this, "material");
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    
    findViewById(R.id.contentAdLayout);
    AdManager.loadAds();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * trackInfoItem is saved only while a lookup is pending. The scroll offset is read from the live
   * dialog and saved only while it is showing, so otherwise it restores as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    
    outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Binds both services and registers the receivers. Each step is guarded by flags or null checks
   * that onStop resets, so repeated starts do not register twice. updateServiceState runs at once
   * with whatever service reference is held, and again when the connection arrives.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBindRequested))
    {
      serviceBindRequested = true;
      Intent startIntent = new Intent("com.selrivio.myapp.audio.action.START", null, this, AudioService.class);
      
      startIntent.putExtra("com.selrivio.myapp.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      cacheServiceBindRequested = true;
      bindService(new Intent("com.selrivio.myapp.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selrivio.myapp.broadcast.STATE_CHANGED");
      filter.addAction("com.selrivio.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selrivio.myapp.broadcast.POSITION_CHANGED");
      filter.addAction("com.selrivio.myapp.broadcast.TRACK_CHANGED");
      filter.addAction("com.selrivio.myapp.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selrivio.myapp.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selrivio.myapp.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateServiceState();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resumeAds();
    }
  }
  
  /**
   * An expandable playlist is saved unless the manager reports a save already in progress. Tasks,
   * bindings and receivers are then released in that order.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio390321_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The bind flags are cleared so that onStart binds again. A bind that has not connected yet,
    // or whose service disconnected, is still held and is let go too.
    if ((serviceBound) || (serviceBindRequested))
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if ((cacheServiceBound) || (cacheServiceBindRequested))
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached views stops progressRunnable, which exits when seekBar is null, and
    // makes the next start look the views up again.
    titleView = null;
    seekBar = null;
    
    hideRefreshProgress();
  }
  
  /**
   * The lookup is cancelled, and audioService is cleared so that any runnable still posted finds
   * no service.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    
    audioService = null;
    
    super.onDestroy();
  }
  
  /**
   * The playlist reaches the manager through its static current-playlist slot, not through the
   * intent, so the slot must be set before the service starts.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.selrivio.myapp.Audio390321.PlaylistManager.action.SAVE", null, this, Audio390321_PlaylistManager.class);
    
    saveIntent.putExtra("com.selrivio.myapp.PlaylistManager.extra.FILENAME", "Audio390321_playlist.json");
    
    Audio390321_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  
  /**
   * A swatch of -1 leaves the controls' background alone. The accent is applied in both cases, and
   * -1 there makes applyThemeColors fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int accentColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(accentColor);
  }
  
  /**
   * Background pass that checks cache records against files on disk and against the service's
   * playback. It returns true if any record changed, and onPostExecute then redraws the list. It
   * reads activity fields from its worker thread.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Must be set before execute, since doInBackground uses it without a null check.
     */
    Audio390321 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        String storageState = Environment.getExternalStorageState();
        // Read-only storage still counts as available for checking whether files exist.
        boolean storageAvailable = ("mounted".equals(storageState)) || ("mounted_ro".equals(storageState));
        // Queued items start downloading only while Wi-Fi is connected.
        boolean autoDownload = NetworkChecker.isWifiConnected();
        if (activity.audioService != null)
        {
          boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isPlaylistPlaying) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // When another playlist is playing, a placeholder item stands in, and
            // isPlaylistPlaying already keeps rows from counting as current.
            currentItem = AudioItem.empty();
          }
          int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String itemUri = audioItem.uri;
              
              // URIs are normalized and compared ignoring case, so small spelling differences of
              // the same address still match.
              boolean isCurrentAudioItem = (currentItem != null) && (audioItem.uri != null) && (currentItem.uri != null) && (AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));
              if (activity.audioCacheService.hasItem(itemUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                // Pinned items lose their downloaded mark when storage is unavailable or the file
                // is gone. Unpinned DOWNLOADED items are marked again or reset to NONE, and either
                // way the record counts as changed.
                if (cacheItem.pinned)
                {
                  if (!((storageAvailable) && (activity.isCachedFilePresent(cacheItem.fileName))))
                  {
                    activity.audioCacheService.setDownloaded(itemUri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                {
                  if ((storageAvailable) && (activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(itemUri, true);
                  } else {
                    activity.audioCacheService.setItemState(itemUri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status itemState = cacheItem.state;
                // Queued items start downloading on Wi-Fi. PLAYING or STREAMING records that are
                // not the service's current track are set to STOPPED.
                if ((autoDownload) && (itemState == CacheItem.Status.QUEUED))
                {
                  if ((audioItem.isCacheable()) && (!audioItem.mediaType.isLive())) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                }
                else if (((itemState == CacheItem.Status.PLAYING) || (itemState == CacheItem.Status.STREAMING)) && ((!isPlaylistPlaying) || (!isCurrentAudioItem)))
                {
                  activity.audioCacheService.setItemState(itemUri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current track's record mirrors the service: STREAMING or PLAYING while it
              // plays, PAUSED while it is paused.
              if ((isPlaylistPlaying) && (isCurrentAudioItem))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(itemUri, CacheItem.Status.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(itemUri, CacheItem.Status.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemState(itemUri, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service, only the file checks run and no playback state is touched.
          int trackCount = activity.playlist.size();
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String itemUri = audioItem.uri;
              if (activity.audioCacheService.hasItem(itemUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                if (cacheItem.pinned)
                {
                  if ((storageAvailable) && (activity.isCachedFilePresent(cacheItem.fileName))) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(itemUri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(itemUri, true);
                  } else {
                    activity.audioCacheService.setItemState(itemUri, CacheItem.Status.NONE);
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
    protected final void onPostExecute(Object data)
    {
      // Skips the redraw if the task was cancelled, nothing changed, or the list is gone.
      boolean changed = ((Boolean)data).booleanValue();
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {}
  }
  
  int rotation = -1;
  
  /**
   * On connect it takes the service from the binder and refreshes the controls, blinking if the
   * service is paused on this playlist. It then reconciles playlists and finally consumes
   * autoPlayTrack or startProgressOnReady.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
      serviceBound = true;
      
      updateServiceState();
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist newPlaylist = audioService.getPlaylist();
        // A missing or empty service playlist is replaced by this screen's. If the service holds a
        // different non-empty playlist, neither side changes.
        if ((newPlaylist != null) && (newPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(newPlaylist))
          {
            playlist = newPlaylist;
            
            audioService.skippedTracks = 0;
            audioService.setAutoAdvance(false);
            
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.setPlaylist(newPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.skippedTracks = 0;
          audioService.setAutoAdvance(false);
        }
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startProgressOnReady = false;
        }
        else if (startProgressOnReady)
        {
          playTrack(0);
          startProgressOnReady = false;
        }
      }
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService stays set.
      serviceBound = false;
    }
  };
  
  /**
   * Points the cache service at the shared "audio_cache.dat" file. A service without a map
   * switches to it; one with no current file switches with true; one on another file first
   * registers and saves its current map. Then, if "Audio390321_cache.dat" is found and is not
   * current, AudioCacheLoader merges it in and deletes it. The sync starts last, once the playlist
   * is also ready.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      Audio390321.this.audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
      Audio390321.this.cacheServiceBound = true;
      
      if ("audio_cache.dat".length() > 0) {
        if (audioCacheService.cacheMap != null)
        {
          if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
            if ((audioCacheService.currentFile == null) || (audioCacheService.currentFile.length() <= 0))
            {
              audioCacheService.switchCurrentFile("audio_cache.dat", true);
            }
            else
            {
              AudioCacheService.registerCacheMap(audioCacheService.currentFile, audioCacheService.cacheMap);
              
              audioCacheService.startSaving(audioCacheService.currentFile);
              
              audioCacheService.switchCurrentFile("audio_cache.dat", false);
            }
          }
        }
        else {
          audioCacheService.switchCurrentFile("audio_cache.dat", false);
        }
      }
      if (("Audio390321_cache.dat".length() > 0) && (!AudioCacheService.isNotFound(audioCacheService, "Audio390321_cache.dat")) && (!"Audio390321_cache.dat".equals(audioCacheService.currentFile)))
      {
        Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
        
        loadIntent.putExtra("com.selrivio.myapp.extra.FILENAME", "Audio390321_cache.dat");
        
        loadIntent.putExtra("com.selrivio.myapp.extra.MERGE_AND_DELETE", true);
        
        audioCacheService.startService(loadIntent);
      }
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      Audio390321.this.cacheServiceBound = false;
      
      cacheLoader = null;
    }
  };
  
  /**
   * Each run flips the current time label between VISIBLE and INVISIBLE. INVISIBLE keeps
   * its layout space, so the controls do not shift while blinking.
   */
  private DelayedHider progressHider = new DelayedHider(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = (!blinkVisible);
      }
    }
  });
  
  /**
   * Ticks once a second while the service reports playing, moving the seek bar and the
   * current-time label. It stops rescheduling when playback stops, seekBar is null or the service
   * is gone. A position of -1 shows 0:00.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null) {
        return;
      }
      SeekBar sb = seekBar;
      if (sb == null) {
        return;
      }
      int pos = audioService.getPosition();
      if (pos != -1)
      {
        sb.setProgress(pos);
        String currentTimeText = TimeFormatter.formatTime(pos);
        setCurrentTime(currentTimeText);
      }
      else
      {
        sb.setProgress(pos);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) {
        sb.postDelayed(progressRunnable, 1000L);
      }
    }
  };
  
  private boolean blinkVisible = false;

  /**
   * Brings the controls in line with the service; nothing happens if the layout has no seekbar.
   * Without the service on this playlist, everything is reset to 0:00 and no_track, blinking stops
   * and the list is redrawn. Otherwise the max and position come from the service, and
   * progressRunnable is scheduled while it plays.
   */
  private void updateServiceState()
  {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if ((audioService == null) || (!isPlayingCurrentPlaylist()))
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      
      updatePlayPauseButtons(false);
      
      setCurrentTime("0:00");
      setTotalTime("0:00");
      
      setTrackTitle(getString(R.string.no_track));
      
      stopBlink();
      
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (audioService.hasTrack())
    {
      seekBar.setMax(audioService.getDuration());
      // The title is replaced only when the cached view was dropped, nothing was shown yet, or the
      // no_track placeholder is showing.
      if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
        setTrackTitle(audioService.getTrackTitle());
      }
      int pos = audioService.getPosition();
      String currentTimeText;
      if (pos != -1)
      {
        seekBar.setProgress(pos);
        currentTimeText = TimeFormatter.formatTime(pos);
      }
      else
      {
        seekBar.setProgress(0);
        currentTimeText = "0:00";
      }
      setCurrentTime(currentTimeText);
      
      int duration = audioService.getDuration();
      String totalTimeText = "0:00";
      if (duration != -1) {
        totalTimeText = TimeFormatter.formatTime(duration);
      }
      setTotalTime(totalTimeText);
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000L);
      }
    }
    else
    {
      seekBar.setProgress(0);
    }
    // A user drag seeks only when the service holds this playlist, but the time label follows the
    // thumb whenever a service exists.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {}
      
      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {}
      
      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser)
        {
          if (audioService != null)
          {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            String currentTimeText = TimeFormatter.formatTime(progress);
            setCurrentTime(currentTimeText);
          }
        }
      }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }
  
  /**
   * Resets the seek bar and time label after a stop, looking up the bar if it was dropped.
   */
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Posts progressHider's runnable once after its delay. The scheduled flag stops a second post
   * while one is pending.
   */
  private void startBlink()
  {
    if (progressHider != null)
    {
      if (!progressHider.scheduled)
      {
        progressHider.host.postDelayed(progressHider.hideRunnable, progressHider.delayMillis);
        progressHider.scheduled = true;
      }
    }
  }
  
  /**
   * Needs currentTimeView. If that view was not found yet, a scheduled blink stays scheduled.
   * Otherwise the label is left visible.
   */
  private void stopBlink()
  {
    if ((progressHider != null) && (currentTimeView != null))
    {
      progressHider.host.removeCallbacks(progressHider.hideRunnable);
      progressHider.scheduled = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Play uses the playlist's current index, or 0 without a playlist, and hands the playlist to the
   * service again first. Prev and next go to the service only when it holds this playlist.
   * Otherwise they move the local selection and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.skippedTracks = 0;
        
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra("com.selrivio.myapp.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.selrivio.myapp.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.Advance.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current state.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        String message = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
      }
      else
      {
        String message = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
      Playlist.RepeatMode prevMode = getRepeatMode();
      switch (prevMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }
  
  /**
   * Turns manager results into screen changes: a loaded or expanded playlist replaces the current
   * one, a missing saved file starts an expansion, and only an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean adjustServicePlaylist = true;
      if ("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Checked before the playlist is replaced. The service keeps getting the new playlist only
        // if it has none or holds the same playlist as the old one.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          adjustServicePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        
        // The playlist comes from the manager's static slot. The stored modes are put back, since
        // the loaded file may carry others.
        Playlist newPlaylist = Audio390321_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          
          // The playlist just loaded is written back through the manager at once.
          savePlaylist();
          if (adjustServicePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.skippedTracks = 0;
          }
          updateServiceState();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
        return;
      }
      // No saved playlist was found, so one is rebuilt from resources.
      if ("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          adjustServicePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        
        Playlist newPlaylist = Audio390321_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          if (adjustServicePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.skippedTracks = 0;
          }
        }
        hideRefreshProgress();
        return;
      }
      // A null status does nothing, and valueOf throws on a name that is not a PlaylistStatus
      // constant. Load and save errors are ignored, and an expansion error only hides the spinner.
      if ((!"com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.selrivio.myapp.Audio390321.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.selrivio.myapp.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus loadingStatus = PlaylistStatus.valueOf(status);
          switch (loadingStatus)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            hideRefreshProgress();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.selrivio.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.selrivio.myapp.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Ignores every broadcast unless the service holds this playlist, so another screen's playback
   * does not change these controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.selrivio.myapp.broadcast.STATE_CHANGED".equals(action))
      {
        String stateText = intent.getStringExtra("com.selrivio.myapp.extra.STATE");
        
        intent.getIntExtra("com.selrivio.myapp.extra.PLAYER_TYPE", 0);
        
        // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state)
        {
        // Preparing shows pause at once and resets the time to 0:00 before playback starts.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          updatePlayPauseButtons(true);
          
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        // After a stop, the title is blanked unless it already shows no_track.
        case Stopped: 
          resetSeekBar();
          
          updatePlayPauseButtons(false);
          
          stopBlink();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updateServiceState();
          
          updatePlayPauseButtons(true);
          
          stopBlink();
          
          break;
        // A pause makes the current time blink instead of hiding the controls.
        case Paused: 
          updatePlayPauseButtons(false);
          startBlink();
          break;
        default: 
          break;
        }
        // Every state change redraws the list so rows can reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.selrivio.myapp.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.selrivio.myapp.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(position);
          String currentTimeText = TimeFormatter.formatTime(position);
          setCurrentTime(currentTimeText);
        }
        return;
      }
      // Empty text shows no_track. Text arriving after a stop is blanked unless the title already
      // shows no_track.
      if ("com.selrivio.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.selrivio.myapp.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying == null) || (nowPlaying.length() == 0))
        {
          nowPlaying = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED needs no action here; an ERROR broadcast shows its message in the title.
      if ((!"com.selrivio.myapp.broadcast.TRACK_CHANGED".equals(action)) && ("com.selrivio.myapp.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.selrivio.myapp.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
}
