/*
 * Holds a playlist's texts and tracks and moves them between three forms: the Playlist itself, a
 * PlaylistLoader that reads and writes it as a binary file, and a PlaylistExpander that builds
 * tracks from parallel arrays. The helpers copy into and out of a Playlist through constructors
 * and build. Each helper carries a volatile state, and once that state reads CANCELLED its loop
 * stops between tracks. The file holds a timestamp, six strings, a track count and then four
 * strings per track, in that order.
 */
package com.pelvolio.rayvannytetema;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what it is called and shows, and its tracks.
 */
final class Playlist {

    final String id;
    final String name;
    String title = "";
    String artist = "";
    String description = "";
    String imageUrl = "";
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the loader read; the context takes no part.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.name);
        title = loader.title;
        artist = loader.artist;
        description = loader.description;
        imageUrl = loader.imageUrl;
        items.addAll(loader.items);
    }

    /**
     * Maps null to empty text, because DataOutputStream.writeUTF throws on a null string.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reads a playlist file back, or writes one, with the time it was written.
     */
    static final class PlaylistLoader {

        enum State {
            PENDING, LOADING, SAVING, CANCELLED, COMPLETED, FAILED
        }

        volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        long timestamp;
        String id = "";
        String name = "";
        String title = "";
        String artist = "";
        String description = "";
        String imageUrl = "";
        final List<AudioItem> items = new ArrayList<>();

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            title = playlist.title;
            artist = playlist.artist;
            description = playlist.description;
            imageUrl = playlist.imageUrl;
            items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file; a missing file throws FileNotFoundException. Stops
         * between tracks once cancelled.
         */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            // Fields are read in exactly the order write puts them; changing one side alone
            // misreads every later field.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                title = in.readUTF();
                artist = in.readUTF();
                description = in.readUTF();
                imageUrl = in.readUTF();
                items.clear();
                // A cancel seen midway keeps the tracks read so far and leaves the state
                // CANCELLED: a count of 3 cancelled after the first track leaves one track. A
                // count of zero or less reads none.
                for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // COMPLETED is set only when no cancel arrived, so a cancel is never overwritten.
                if (!isCancelled()) {
                    state = State.COMPLETED;
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        void write(DataOutputStream out) throws IOException {
            // The write time is kept on the loader as well as written first.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            // The six header strings go out in the order load reads them back.
            for (String value : new String[]{id, name, title, artist, description, imageUrl}) {
                out.writeUTF(text(value));
            }
            out.writeInt(items.size());
            for (AudioItem item : items) {
                out.writeUTF(text(item.file));
                out.writeUTF(text(item.title));
                out.writeUTF(text(item.description));
                out.writeUTF(text(item.trackType));
            }
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and track
     * types.
     */
    static final class PlaylistExpander {

        enum State {
            PENDING, RUNNING, COMPLETED, CANCELLED
        }

        volatile State state = State.PENDING;
        final String id;
        final String name;
        String title;
        String artist;
        String description;
        String imageUrl;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * One track per file, index by index; a shorter array gives empty text.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander moves to RUNNING; a cancelled one stays cancelled, so the
            // loop below adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Each call appends to the tracks already gathered. Three files with one title give
            // titles[0] to the first track and empty titles to the other two.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = State.COMPLETED;
            }
            return this;
        }

        /**
         * Texts never set on the expander are null here, unlike the empty defaults of other
         * playlists; PlaylistLoader.write turns them into empty text.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.artist = artist;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
