package com.tellevan.strategylibrary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.files.FileManager;

/**
 * The menu music: a looping track from the folder MUSIC_PATH (of the assets, or of the mod folder
 * when modded), played while a screen is in front and "all voices" is on. Without a track nothing plays.
 */
public class MusicManager {
    public static final String MUSIC_PATH = "music";

    static MediaPlayer player;
    static int playingTrack = -1;

    public static synchronized void start(Context context, int track) {
        if (!Prefs.getBool(context, SettingsFragment.PREF_KEY_ALL_VOICES, true)) {
            pause();
            return;
        }
        if (player != null && playingTrack == track) {
            if (!player.isPlaying()) player.start();
            return;
        }
        release();
        String[] files = FileManager.listAssetFileNames(context.getAssets(), MUSIC_PATH);
        if (files == null || files.length == 0)
            return;
        try {
            String name = MUSIC_PATH + "/" + files[track % files.length];
            player = new MediaPlayer();
            // a modded game lists the tracks of the mod folder, so they are opened there too
            if (FileManager.isModded()) {
                player.setDataSource(FileManager.getModDir() + "/" + name);
            } else {
                AssetFileDescriptor afd = context.getAssets().openFd(name);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
            player.setLooping(true);
            player.prepare();
            player.start();
            playingTrack = track;
        } catch (Exception e) {
            Defines.loge("MUSIC", "cannot play " + files[track % files.length] + ": " + e);
            release();
        }
    }

    public static synchronized void pause() {
        if (player != null && player.isPlaying())
            player.pause();
    }

    static void release() {
        if (player != null)
            player.release();
        player = null;
        playingTrack = -1;
    }
}
