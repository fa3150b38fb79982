/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the rest of the app as a local broadcast. One playlist is held in a
 * static field: a successful load or expansion replaces it, and expansion and saving start from
 * it. Every step records a status in both a volatile field and a private preferences file, so the
 * static queries can answer without a running service. Cancel requests are acted on when they
 * arrive, by flagging the file handler and builder that the worker thread is using, which the
 * worker checks after each stage.
 */
package com.selrivio.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues the intents it receives and hands them to onHandleIntent one at a time on a
 * single worker thread, so a load, expansion and save never overlap within one instance.
 */
public class Audio390321_PlaylistManager extends IntentService {
    /**
     * Shared by the command actions and the broadcast actions, so a receiver can match every
     * action through getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.selrivio.myapp.Audio390321.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.selrivio.myapp.PlaylistManager.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The same keys are used in request intents and in reply broadcasts, for example
     * EXTRA_FILENAME in both a load request and its PLAYLIST_LOADED reply.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The status is stored here under PREF_STATUS as the enum constant name, so it is still there
     * after this service instance has been destroyed.
     */
    private static final String PREFERENCES_FILENAME =
            "com.selrivio.myapp.Audio390321.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Static, so it outlives any one service instance; the worker thread writes it and other
     * components read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile like expander and cancelled: the main thread sets these from onStartCommand and
     * onDestroy while the worker thread is using them.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    //Constructor obligatoriu
    public Audio390321_PlaylistManager(){
        // IntentService uses this name for its worker thread.
        super("Audio390321_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which turns the freshness check off, so a file loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(final Context context,
                                   final String playlistFilename){
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null, context, Audio390321_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist){
        Audio390321_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * An expansion counts as loading, and isSaving also counts it as saving, because an expansion
     * may end in a save.
     */
    static boolean isLoading(final ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into the enum constant.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context){
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFERENCES_FILENAME,
                        Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)){
            theStatus = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return theStatus;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Set here, before any intent is handled, because every success and error path sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread. While the status is SAVING the file handler is left alone so a save
     * in progress can finish; otherwise a handler still loading or saving is marked CANCELLED, and
     * a builder still pending or running is cancelled.
     */
    @Override
    public void onDestroy(){
        //Mark an unfinished load or save as cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.state == Playlist.FileHandler.State.LOADING) ||
                        (loader.state == Playlist.FileHandler.State.SAVING))) {
            loader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if((expander != null) &&
                ((expander.state == Playlist.Builder.State.PENDING) ||
                        (expander.state == Playlist.Builder.State.RUNNING))){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent){
        final Playlist theNewPlaylist;
        final String filename;
        final String affectedPlaylistId;

        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)){
                // Each branch records its status first, so isLoading and isSaving report the work
                // while it is still running.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 h default applies only when the extra is absent; a value of 0 or less
                // disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // When filename is null, broadcastError leaves out EXTRA_FILENAME, so the error
                // broadcast carries only the status.
                if ((filename == null) || ("".equals(filename))){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the final status itself: FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING.
                theNewPlaylist = loadPlaylist(filename, maxAge);
                // Checked after the load, so a cancel that arrives during the read wins even when
                // the file was read completely, and the current playlist is not replaced.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }else if (theNewPlaylist != null){
                    if (theNewPlaylist != null){
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        setCurrentPlaylist(theNewPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, theNewPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }else{
                    // EXTRA_STATUS lets receivers tell a STALE, NOT_FOUND or ERROR_LOADING result
                    // apart.
                    final Intent replyIntent = new Intent();
                    replyIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    replyIntent.putExtra(EXTRA_STATUS, status.name());
                    replyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(replyIntent);
                }

            }else{
                if (ACTION_EXPAND_PLAYLIST.equals(action)){
                    setStatus(PlaylistStatus.EXPANDING);
                    final Playlist oldPlaylist = currentPlaylist;
                    // An expansion adds tracks to the current playlist, so with no current
                    // playlist there is nothing to expand.
                    if (oldPlaylist == null){
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    affectedPlaylistId = oldPlaylist.playlistId;

                    // Get the ID of the resource containing file names from the intent.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Get the ID of the resource containing titles from the intent.
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    // Get the ID of the resource containing descriptions from the intent.
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // Get the ID of the resource
                    // containing the track types from the intent.
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    //Get the filename to which to save the playlist.
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    //Should we save the playlist?
                    final boolean saveChanges = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Resources resources;

                    // A cancel that arrived before this point skips building altogether.
                    if (cancelled){
                        theNewPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, affectedPlaylistId);
                    }else{
                        if ((oldPlaylist != null) &&
                                ((resources = getResources()) != null)) {
                            // The builder is stored in the expander field so that a cancel request
                            // or onDestroy can reach it while addTracks runs.
                            expander = new Playlist.Builder(
                                    oldPlaylist.playlistId, oldPlaylist.name);
                            if (expander != null){
                                // Each resource ID defaults to 0 when its extra is missing, and
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // an ID that does not exist.
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] types =
                                        resources.getStringArray(trackTypesResId);
                                // The saved state, play history, options and extras are assigned
                                // as they are, so the expanded playlist keeps the old playlist's
                                // position and settings.
                                expander.savedState = oldPlaylist.savedState;
                                expander.playHistory = oldPlaylist.playHistory;
                                expander.playOptions = oldPlaylist.playOptions;
                                expander.extras = oldPlaylist.extras;
                                theNewPlaylist =
                                        expander.addTracks(files, titles, descriptions, types).build();
                            }else{
                                theNewPlaylist = null;
                            }
                        }else{
                            theNewPlaylist = null;
                        }
                    }

                    // Checked after build, so a cancel that arrives during addTracks discards the
                    // result and keeps the old playlist current.
                    if ((expander != null) && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, affectedPlaylistId);
                    }else if (theNewPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist here, before setCurrentPlaylist
                        // swaps in the expanded one.
                        AudioService.notifyPlaylistExpanded(oldPlaylist);
                        if (theNewPlaylist != null){
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(theNewPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, theNewPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // A null filename still passes the saveChanges test when the flag is true,
                        // and savePlaylist then rejects it with ERROR_SAVING. A save also
                        // overwrites the EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
                        if (saveChanges){
                            savePlaylist(theNewPlaylist, filename);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, affectedPlaylistId);
                    }
                }else if (ACTION_SAVE_PLAYLIST.equals(action)){
                    setStatus(PlaylistStatus.SAVING);
                    final Playlist oldPlaylist = currentPlaylist;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With no current playlist, or a null or empty filename, savePlaylist
                    // broadcasts ERROR_SAVING.
                    savePlaylist(oldPlaylist, filename);
                }else if (ACTION_CANCEL.equals(action)){
                    //Cancelling is handled in onStartCommand
                }
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * work in progress at once instead of waiting behind it in the queue. The cancel intent is
     * still passed to super, so it is also queued and later reaches onHandleIntent, which does
     * nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId){
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if (loader != null){
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
            if(expander != null){
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs){
        Playlist theNewPlaylist;
        // A new handler for each load, stored in the field so that onStartCommand and onDestroy
        // can mark it CANCELLED.
        loader = new Playlist.FileHandler();
        if (loader != null){
            try{
                // Taken before the read starts, so the age is measured from when the load began.
                final long loadedAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() ||
                        (loader.state == Playlist.FileHandler.State.FAILED)){
                    // A load that was cancelled but did not fail leaves the status at LOADING;
                    // onHandleIntent then sets CANCELLED_LOADING.
                    if (loader.state == Playlist.FileHandler.State.FAILED){
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    theNewPlaylist = null;
                }else{
                    // Verificam daca playlistul e recent (mai putin de maxAgeMillisecs vechi)
                    final long ageMillis = loadedAt - loader.savedAt;
                    // Example: with the 24 h default of 86,400,000 ms and a file saved 90,000,000
                    // ms before loadedAt, the age is above the limit and the result is STALE. A
                    // savedAt later than loadedAt gives a negative age, which is also STALE. With
                    // a maximum age of 0, every loaded file is accepted.
                    if ((maxAgeMillisecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillisecs))){
                        setStatus(PlaylistStatus.STALE);
                        theNewPlaylist = null;
                    }else{
                        theNewPlaylist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(theNewPlaylist);
                    }
                }
            }catch(final FileNotFoundException fnf){
                setStatus(PlaylistStatus.NOT_FOUND);
                theNewPlaylist = null;
            }catch(final IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                theNewPlaylist = null;
            }
        }else{
            theNewPlaylist = null;
        }
        return theNewPlaylist;
    }

    private void savePlaylist(final Playlist aPlaylist,
                              final String filename){
        // Every rejected argument, and every I/O failure below, ends in ERROR_SAVING and an error
        // broadcast that includes the filename when it is not null.
        if ((aPlaylist != null) && (filename != null) && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, so onDestroy sees the SAVING state and checks it
            // against the status before cancelling anything.
            loader = new Playlist.FileHandler(aPlaylist);
            //noinspection ConstantConditions
            if (loader == null){
                return;
            }
            try {
                loader.state = Playlist.FileHandler.State.SAVING;
                DataOutputStream out = null;
                try{
                    // MODE_PRIVATE writes to the app's private files directory and replaces any
                    // existing file with the same name.
                    out = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(out);
                    loader.state = Playlist.FileHandler.State.DONE;
                }catch(final IOException ioe){
                    // FAILED is recorded, then the exception is rethrown so that the finally block
                    // still closes the stream and the outer catch reports the error.
                    loader.state = Playlist.FileHandler.State.FAILED;
                    throw (ioe);
                }finally{
                    // The stream is flushed and closed even after a failed write or flush. An
                    // exception from flush or close replaces any write exception and reaches the
                    // outer catch, so the result is ERROR_SAVING even when loader.state is DONE.
                    if (out != null){
                        try{
                            try{
                                out.flush();
                            }finally{
                                out.close();
                            }
                            out = null;
                        }catch(final IOException ioe2){
                            throw(ioe2);
                        }
                    }
                }
                // Reached only when the write, flush and close have all succeeded.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }catch(final IOException ioe){
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is already up to date
     * when the broadcast that follows a call reaches its receivers.
     */
    private void setStatus(final PlaylistStatus status){
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_FILENAME,
                        Context.MODE_PRIVATE);
        if (prefs != null){
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null){
                e.putString(PREF_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Reads the status field when the broadcast is sent, so callers set the error status first.
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(final String filename,
                                final String affectedPlaylistId){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (affectedPlaylistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, affectedPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
