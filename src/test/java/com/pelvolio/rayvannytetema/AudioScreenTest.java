/*
 * Robolectric tests that drive the Audio485778 screen end to end through a Host. Each test either
 * lets the app build its playlist or writes one first with savePlaylist, then opens the screen
 * with open, taps rows or picks long-press menu items, and waits with Host.runUntil for the
 * playlist manager, cache service and AudioService to react. The helpers build on one another:
 * row, tap and choose all reach the adapter through list, and playing polls the player that Host
 * keeps for AudioService. Every opened screen is kept in screens so tearDown can end it before
 * host.close destroys the services.
 */
package com.pelvolio.rayvannytetema;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The playlist prefix comes from the manager's own getActionPrefix, while the cache prefix is
     * written out in full.
     */
    private static final String PLAYLIST = Audio485778_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String CACHE = "com.pelvolio.rayvannytetema.AudioCache.broadcast.";

    /**
     * Host records only these five actions, so awaiting any other action here would run until the
     * ten-second timeout.
     */
    private final Host host = new Host(PLAYLIST + "PLAYLIST_LOADED", PLAYLIST + "PLAYLIST_EXPANDED",
            PLAYLIST + "PLAYLIST_SAVED", CACHE + "DOWNLOADED", CACHE + "DELETED");
    private final List<ActivityController<Audio485778>> screens = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<Audio485778> screen : screens) {
            // The screens are ended in lifecycle order, and this happens before host.close
            // destroys the services the activity is bound to.
            screen.pause().stop().destroy();
        }
        host.close();
    }

    private Audio485778 open(int tracks) {
        // This must come before setup, because the activity binds AudioCacheService while it
        // starts and the bind reaches onBind only once Host has registered it.
        host.bindable(AudioCacheService.class);
        ActivityController<Audio485778> screen = Robolectric.buildActivity(Audio485778.class).setup();
        screens.add(screen);
        Audio485778 activity = screen.get();
        // The screen counts as ready only when the adapter holds the expected number of rows and
        // the bind has set cacheService; open(4), for example, returns once four rows are listed.
        host.runUntil(() -> list(activity).getAdapter().getCount() == tracks && activity.cacheService != null);
        return activity;
    }

    private static ListView list(Audio485778 activity) {
        return activity.findViewById(R.id.playlist);
    }

    private static String row(Audio485778 activity, int position, int textId) {
        // Passing a null convertView builds a fresh row each time, so text1 gives the title and
        // text2 the description as they are shown now.
        View view = list(activity).getAdapter().getView(position, null, list(activity));
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    /**
     * The arguments come in triples of file, title and track type, and each item's description is
     * "about " plus its title; for example ("x.mp3", "A", "track") gives description "about A".
     * The file is written under Audio485778.PLAYLIST_FILE before open is called, so the screen
     * finds this playlist.
     */
    private void savePlaylist(String... fileTitleType) throws Exception {
        Playlist playlist = new Playlist("Audio485778", "Songs");
        for (int i = 0; i < fileTitleType.length; i += 3) {
            playlist.items.add(new AudioItem(fileTitleType[i], fileTitleType[i + 1], "about " + fileTitleType[i + 1], fileTitleType[i + 2]));
        }
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Audio485778.PLAYLIST_FILE, 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
    }

    private static void tap(Audio485778 activity, int position) {
        ListView list = list(activity);
        // The position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Chooses an item of the long-press menu, as the platform hands it with the row's position. */
    private static void choose(Audio485778 activity, int itemId, int position) {
        // The platform attaches an AdapterContextMenuInfo to a long-press menu item, and
        // onContextItemSelected reads the row position from it, so this item supplies one.
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list(activity), position, position);
            }
        });
    }

    private MediaPlayer playing(String source) {
        // The player is looked up on every poll, because the service may replace or clear it
        // between taps.
        host.runUntil(() -> {
            MediaPlayer player = host.service(AudioService.class).player;
            // Both sides go through DataSource.toDataSource, so a plain URL or path matches
            // whatever the shadow recorded from setDataSource.
            return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
                    && DataSource.toDataSource(source).equals(shadowOf(player).getDataSource());
        });
        return host.service(AudioService.class).player;
    }

    private static void playable(String source) {
        // This registers the source with ShadowMediaPlayer as 1000 ms long with no preparation
        // delay, so the player can get to STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void firstStartBuildsThePlaylistAndTheNextLoadsItWithItsImage() {
        // The titles and descriptions in the resource arrays are what the first start builds its
        // playlist from.
        String[] titles = host.app.getResources().getStringArray(R.array.Audio485778_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.Audio485778_descriptions);
        Audio485778 first = open(titles.length);
        assertEquals(titles[0], row(first, 0, android.R.id.text1));
        assertEquals(descriptions[1], row(first, 1, android.R.id.text2));
        // The playlist file is checked only after PLAYLIST_SAVED, because saving finishes after
        // the rows are already shown.
        host.await(PLAYLIST + "PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath(Audio485778.PLAYLIST_FILE).exists());

        // Clearing the list makes the awaits below see only broadcasts from the second screen.
        host.broadcasts.clear();
        Audio485778 second = open(titles.length);
        host.await(PLAYLIST + "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio485778_PlaylistManager.readStatus(host.app));
        assertEquals(titles[1], row(second, 1, android.R.id.text1));

        ImageView image = second.findViewById(R.id.playlistImage);
        host.runUntil(() -> image.getDrawable() != null);
        Drawable drawable = image.getDrawable();
        // Glide can hand over a TransitionDrawable while it cross-fades, and layer 1 holds the
        // loaded image.
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        Bitmap bitmap = ((GlideBitmapDrawable) drawable.getCurrent()).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
    }

    @Test
    public void playsTracksAndStreamsReportsWebPagesAndStops() throws Exception {
        // bad.pls is served as text/html, so the app gets an HTML page where it expects a stream
        // playlist.
        String base = host.serve("/a.mp3", "audio/mpeg", new byte[100],
                "/radio.pls", "audio/x-scpls", "[playlist]\nFile1=http://stream.test/live.mp3\n".getBytes("UTF-8"),
                "/radio.m3u", "audio/x-mpegurl", "#EXTM3U\nhttp://stream.test/other.mp3\n".getBytes("UTF-8"),
                "/bad.pls", "text/html", "<html>moved</html>".getBytes("UTF-8"));
        savePlaylist(base + "/a.mp3", "A", "track", base + "/radio.pls", "Radio", "playlist",
                base + "/radio.m3u", "Other", "playlist", base + "/bad.pls", "Bad", "playlist");
        // Only the tracks the app finally plays are registered: the .pls and .m3u rows resolve to
        // the stream URLs inside those files.
        playable(base + "/a.mp3");
        playable("http://stream.test/live.mp3");
        playable("http://stream.test/other.mp3");
        Audio485778 activity = open(4);

        tap(activity, 0);
        playing(base + "/a.mp3");
        tap(activity, 1);
        playing("http://stream.test/live.mp3");
        tap(activity, 2);
        playing("http://stream.test/other.mp3");

        tap(activity, 3);
        // Tapping the bad row stores the HTML body it received and shows the unable-to-play toast
        // instead of starting playback.
        host.runUntil(() -> activity.lastBadHtml != null);
        assertEquals("<html>moved</html>", activity.lastBadHtml);
        assertEquals(activity.getString(R.string.unable_to_play_track), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.stop).performClick();
        // Pressing stop has taken effect once the service drops its player.
        host.runUntil(() -> host.service(AudioService.class).player == null);
    }

    @Test
    public void trackInfoShowsTagsOrTitleOnlyOrSaysItFailed() throws Exception {
        savePlaylist("http://tracks.test/tagged.mp3", "Tagged", "track", "http://tracks.test/radio.pls", "Radio", "playlist",
                "http://tracks.test/broken.mp3", "Broken", "track");
        DataSource tagged = DataSource.toDataSource("http://tracks.test/tagged.mp3");
        // Only the tagged track gets metadata, so the dialog for it shows title, artist, album,
        // year and description, one per line.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rayvanny");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Flowers");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        // Reading the broken track throws, and the screen answers with a toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://tracks.test/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        Audio485778 activity = open(3);

        choose(activity, R.id.track_info, 0);
        host.runUntil(() -> activity.showingTrackInfo);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Tagged", "Rayvanny", "Flowers", "2018", "about Tagged"),
                Arrays.asList(shadowOf(info).getMessage().toString().split("\n")));
        info.dismiss();
        // Waiting for the flag to drop makes the next wait for showingTrackInfo see the second
        // dialog, not the first.
        host.runUntil(() -> !activity.showingTrackInfo);

        choose(activity, R.id.track_info, 1);
        host.runUntil(() -> activity.showingTrackInfo);
        // A playlist-type row shows only its title and description.
        assertEquals("Radio\nabout Radio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        choose(activity, R.id.track_info, 2);
        host.runUntil(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadedTrackPlaysFromItsFileUntilDeleted() throws Exception {
        String base = host.serve("/a.mp3", "audio/mpeg", new byte[4000]);
        savePlaylist(base + "/a.mp3", "A", "track");
        Audio485778 activity = open(1);

        choose(activity, R.id.download, 0);
        host.await(CACHE + "DOWNLOADED");
        // The cache service maps the URL to a local path, and the file there holds all 4000 served
        // bytes.
        String path = activity.cacheService.getFilePath(base + "/a.mp3");
        assertEquals(4000, new File(path).length());
        // A downloaded row gets " (downloaded)" added to its description.
        assertEquals("about A (downloaded)", row(activity, 0, android.R.id.text2));
        // The local path is registered, and playing then checks that the tap plays this file
        // rather than the URL.
        playable(path);
        tap(activity, 0);
        playing(path);

        choose(activity, R.id.delete_download, 0);
        host.await(CACHE + "DELETED");
        assertFalse(new File(path).exists());
    }
}
