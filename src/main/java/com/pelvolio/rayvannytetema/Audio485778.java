/*
 * Shows one playlist and its tracks. onCreate asks the playlist manager service to load the
 * playlist file, registers for its broadcasts and the cache's broadcasts, and binds the cache
 * service. A loaded or expanded playlist fills the list, and a NOT_FOUND or STALE result has the
 * playlist built from resource arrays. A tap resolves the track through ItemResolver and then
 * starts AudioService. Track info shows dialog 3 while a thread reads tags, after which the helper
 * classes fill the trackInfo fields and show dialog 2. onDestroy undoes the registration and the
 * binding.
 */
package com.pelvolio.rayvannytetema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio screen: the playlist's image and tracks; a tap plays a track, a long press offers its
 * download, the deletion of its download and its track info.
 */
public class Audio485778 extends AndromoActivity {

    /**
     * Loaded at start, and also the file the expanded playlist is saved to.
     */
    static final String PLAYLIST_FILE = "Audio485778.playlist";
    /**
     * The cache the bound service is switched to once it connects.
     */
    static final String CACHE_FILE = "Audio485778.cache";
    private static final String PLAYLIST_ID = "Audio485778";
    /**
     * Any of these actions only refreshes the rows, through the receiver's last branch.
     */
    private static final String CACHE_BROADCAST_PREFIX = "com.pelvolio.rayvannytetema.AudioCache.broadcast.";

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.SharedOptions sharedOptions = new AndromoActivity.SharedOptions();

    /** The body of the last playlist file that was a web page instead of a playlist. */
    String lastBadHtml;
    /**
     * These start empty, are set by the helper classes before each showing of dialog 2, and are
     * joined by updateTrackInfoText.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * Set true just before dialog 2 is shown and false when it is dismissed.
     */
    boolean showingTrackInfo;
    /** What dialog 2 shows, made from the track info fields. */
    private String trackInfoText = "";
    /**
     * The thread reading the current track's tags; clearTrackInfoReader drops it once the result
     * has been handled.
     */
    private Thread trackInfoReader;

    /**
     * Null until onServiceConnected and again after a disconnect, so the row text and the context
     * menu test for it.
     */
    AudioCacheService cacheService;
    /**
     * The adapter wraps this list object itself, so list positions index straight into it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private ArrayAdapter<AudioItem> adapter;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Built from the manager's prefix in the same way as the actions onCreate registers.
            String playlistBroadcast = Audio485778_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((playlistBroadcast + "PLAYLIST_LOADED").equals(action)
                    || (playlistBroadcast + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audio485778_PlaylistManager.getCurrentPlaylist());
            } else if ((playlistBroadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                String status = intent.getStringExtra(Audio485778_PlaylistManager.EXTRA_STATUS);
                // Any other status leaves the list as it is.
                if (PlaylistStatus.NOT_FOUND.name().equals(status) || PlaylistStatus.STALE.name().equals(status)) {
                    expandPlaylist();
                }
            } else {
                // The filter admits only the cache actions besides the three playlist ones, so a
                // redraw lets describe show the new download state.
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the cache service answers the bind with a LocalBinder.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.switchCache(CACHE_FILE, false);
            // Rows drawn before the bind had no download state, so they are redrawn.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public final String[] getActivityClasses() {
        // The screens offered in the shared options menu.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.Audio485778_activity_title);
    }

    @Override
    protected final boolean usesSharedOptions() {
        // "none".split(",") gives just "none", so only a screen whose simple name is "none" would
        // be excluded, and this screen gets the shared options.
        return sharedOptions.matches(this, "none");
    }

    @Override
    protected final void setLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs setLayout first, so the views looked up below come from
        // audio_main.
        super.onCreate(savedInstanceState);
        // This also sets the action bar's title, which the base class's setTitle does not reach
        // directly.
        applyTitle(R.string.Audio485778_activity_title);

        // super.getView fills text1 with the item's toString, and the title then overwrites it;
        // text2 gets the description with its download state.
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AudioItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(describe(item));
                return view;
            }
        };
        ListView list = findViewById(R.id.playlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> play(items.get(position)));
        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(list);
        findViewById(R.id.stop).setOnClickListener(view ->
                startService(new Intent(this, AudioService.class).setAction(AudioService.ACTION_STOP)));

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(Audio485778_PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(CACHE_BROADCAST_PREFIX + action);
        }
        // An intent matches only if the filter holds every category it carries, so this admits
        // broadcasts that add the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        // Binding is asynchronous; until it completes, cacheService stays null.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The answer comes back as one of the three playlist broadcasts registered above.
        startService(Audio485778_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        broadcastManager.unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Sets this screen's playlist, without its tracks, as current and has them built from the
     * resource arrays and saved.
     */
    private void expandPlaylist() {
        Playlist playlist = new Playlist(PLAYLIST_ID, getString(R.string.Audio485778_activity_title));
        playlist.title = getString(R.string.Audio485778_playlist_title);
        playlist.artist = getString(R.string.Audio485778_playlist_artist);
        playlist.description = getString(R.string.Audio485778_playlist_description);
        playlist.imageUrl = getString(R.string.Audio485778_playlist_image);
        // Made current before the expand request so that the manager fills this playlist; the
        // result comes back as PLAYLIST_EXPANDED and then goes to showPlaylist.
        Audio485778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(new Intent(Audio485778_PlaylistManager.ACTION_EXPAND, null, this, Audio485778_PlaylistManager.class)
                .putExtra(Audio485778_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio485778_files)
                .putExtra(Audio485778_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio485778_titles)
                .putExtra(Audio485778_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio485778_descriptions)
                .putExtra(Audio485778_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio485778_track_types)
                .putExtra(Audio485778_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio485778_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        // With no current playlist, the list keeps what it shows.
        if (playlist == null) {
            return;
        }
        // The list is refilled in place because the adapter holds this same list object.
        items.clear();
        items.addAll(playlist.items);
        adapter.notifyDataSetChanged();
        Glide.with(this).load(playlist.imageUrl).into((ImageView) findViewById(R.id.playlistImage));
    }

    /**
     * The track's description, with its download state where it has one.
     */
    private String describe(AudioItem item) {
        // A track without a cache entry, or any track while unbound, shows only its description.
        if (cacheService == null || !cacheService.isCached(item.file)) {
            return item.description;
        }
        // For example, a track with status DOWNLOADED shows as "its description (downloaded)".
        return item.description + " (" + cacheService.getCacheItem(item.file).status.name().toLowerCase() + ")";
    }

    private void play(AudioItem item) {
        // The callback holds this screen and the tapped item so that the result can be played when
        // it arrives.
        ItemResolver.resolve(item, cacheService, new Audio485778_PlayCallback(this, item));
    }

    /**
     * Plays what the track resolved to, or tells the user that it cannot be played.
     */
    static void playResolvedItem(Audio485778 activity, AudioItem item, ResolvedItem result) {
        if (result == null) {
            Toast.makeText(activity, R.string.unable_to_play_track, Toast.LENGTH_LONG).show();
            return;
        }
        // indexOf gives -1 when the item is no longer in items.
        activity.startService(new Intent(activity, AudioService.class)
                .setAction(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_INDEX, activity.items.indexOf(item))
                .putExtra(AudioService.EXTRA_SOURCE, result.source));
    }

    /**
     * Dialog 3 while the track's tags are read off the main thread; a stream has none to read.
     */
    private void showTrackInfo(AudioItem item) {
        // Each path below closes dialog 3 with removeDialog(3) in its handler.
        showDialog(3);
        // A playlist-file entry has no tags to read, so its own title and description are shown;
        // on the UI thread runOnUiThread runs this at once.
        if (item.isPlaylistFile()) {
            runOnUiThread(new Audio485778_ShowItemInfo(this, item));
            return;
        }
        // The source is chosen on the calling thread before the reader starts.
        String readFrom = ItemResolver.trackSource(item, cacheService);
        TrackInfoListener listener = new Audio485778_TrackInfoListener(this, item);
        Runnable failed = new Audio485778_TrackInfoFailed(this);
        // Tag reading blocks, so it runs on its own thread, and its result is posted back because
        // the dialogs must be changed on the UI thread.
        trackInfoReader = new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(readFrom);
                runOnUiThread(() -> listener.onInfoLoaded(info));
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught; a failure closes dialog 3 and shows a toast.
                runOnUiThread(failed);
            }
        });
        trackInfoReader.start();
    }

    /** Makes the text of dialog 2 from the track info fields that are not empty. */
    static void updateTrackInfoText(Audio485778 activity) {
        StringBuilder text = new StringBuilder();
        for (String value : new String[]{activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription}) {
            // Null and empty values are skipped, so a title "A", an empty artist and an album "B"
            // give "A\nB".
            if (value != null && value.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        // Must be set before showDialog(2) builds the dialog, since onCreateDialog reads this text
        // only when it creates it.
        activity.trackInfoText = text.toString();
    }

    /** The track info has been read: the reader is done with. */
    static void clearTrackInfoReader(Audio485778 activity) {
        activity.trackInfoReader = null;
    }

    /** Drops dialog 2 as made for an earlier track, so that it is made anew with this one. */
    static void removeTrackInfoDialog(Audio485778 activity) {
        // removeDialog drops the kept dialog, so the next showDialog(2) calls onCreateDialog
        // again.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading_track_info));
            return loading;
        }
        // The message is fixed when the dialog is created, which is why it is removed before each
        // new track.
        if (id == 2) {
            AlertDialog info = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            info.setOnDismissListener(dialog -> showingTrackInfo = false);
            return info;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        getMenuInflater().inflate(R.menu.audio_item_menu, menu);
        AudioItem item = items.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // Counts as downloaded only while the service is bound and holds the file.
        boolean downloaded = cacheService != null && cacheService.hasFile(item.file);
        // A download is offered only while bound, for a track not yet downloaded that is not a
        // playlist file.
        menu.findItem(R.id.download).setVisible(cacheService != null && !downloaded && !item.isPlaylistFile());
        menu.findItem(R.id.delete_download).setVisible(downloaded);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = items.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        int id = menuItem.getItemId();
        // Without a bound service, the download and delete items fall through to the superclass.
        if (id == R.id.download && cacheService != null) {
            cacheService.requestDownload(item.file);
        } else if (id == R.id.delete_download && cacheService != null) {
            cacheService.deleteCachedFile(item.file);
        } else if (id == R.id.track_info) {
            showTrackInfo(item);
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }
}
