/*
 * Immutable tag holder that can only be built through TrackMetadataBuilder. The builder turns
 * every null setter argument into an empty string, so no field of a built TrackInfo is ever null.
 * Setters return the builder for chaining. build copies the current values, so one builder can
 * produce several instances. empty() returns one shared instance with all six fields empty.
 */
package com.mivorio.dev889531.app1024753;

/**
 * The tags of one track; every field is "" when unknown.
 */
public class TrackInfo {
    /**
     * Built when the class loads, from a builder with no setter called.
     */
    private static final TrackInfo EMPTY = new TrackMetadataBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;
    /**
     * The duration is kept as text, not parsed into a number.
     */
    public final String duration;

    private TrackInfo(TrackMetadataBuilder b) {
        title = b.title;
        artist = b.artist;
        album = b.album;
        genre = b.genre;
        year = b.year;
        duration = b.duration;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public static class TrackMetadataBuilder {
        private String title = "", artist = "", album = "", genre = "", year = "", duration = "";

        public TrackMetadataBuilder() {
        }

        private static String orEmpty(String s) {
            return s == null ? "" : s;
        }

        public TrackMetadataBuilder setTitle(String s) { title = orEmpty(s); return this; }
        public TrackMetadataBuilder setArtist(String s) { artist = orEmpty(s); return this; }
        public TrackMetadataBuilder setAlbum(String s) { album = orEmpty(s); return this; }
        public TrackMetadataBuilder setGenre(String s) { genre = orEmpty(s); return this; }
        public TrackMetadataBuilder setYear(String s) { year = orEmpty(s); return this; }
        public TrackMetadataBuilder setDuration(String s) { duration = orEmpty(s); return this; }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
