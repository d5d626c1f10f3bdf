package com.cysavo.smeeth.logic.player;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.listener.PlayerListener;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

/**
 * The one ExoPlayer of the post wall: each play() shows a new video on the given texture at the
 * given volume, replacing the one before; release() frees the player, and getPlayer() makes a
 * new one when asked again. Used on the main thread.
 */
public class VideoPlayerManager {

    private static VideoPlayerManager instance;

    private ExoPlayer player;
    private Surface surface;
    private Player.Listener playerListener;

    public static synchronized VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    public Player getPlayer() {
        if (player == null) {
            player = new ExoPlayer.Builder(HLApplication.getInstance()).build();
        }
        return player;
    }

    /**
     * Plays the video from the start into the texture, looping (as the older wall screens did), at
     * volume (0 mutes), and tells the listener of the player's state changes and errors until the
     * next play().
     */
    public void play(Float volume, Uri uri, SurfaceTexture texture, final PlayerListener listener) {
        final ExoPlayer exoPlayer = (ExoPlayer) getPlayer();
        exoPlayer.stop();
        if (playerListener != null) {
            exoPlayer.removeListener(playerListener);
        }
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(texture);
        exoPlayer.setVideoSurface(surface);
        exoPlayer.setVolume(volume == null ? 1f : volume);
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                listener.onPlayerStateChanged(exoPlayer.getPlayWhenReady(), playbackState);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                listener.onPlayerStateChanged(playWhenReady, exoPlayer.getPlaybackState());
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (error instanceof ExoPlaybackException) {
                    listener.onPlayerError((ExoPlaybackException) error);
                }
            }
        };
        exoPlayer.addListener(playerListener);
        exoPlayer.setMediaItem(MediaItem.fromUri(uri));
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        playerListener = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
