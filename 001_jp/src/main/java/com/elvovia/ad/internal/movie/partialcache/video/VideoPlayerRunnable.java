/*
 * Runs a MainHandler step against the player's media source on whatever thread executes it, for
 * example the player's handler, where VideoDecoder posts one wrapping a DecoderStartedCallback.
 * Any Throwable from the step is caught and given to the player's listener as an
 * uncaught-exception PlayerError, instead of propagating out of run.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.PlayerError;
import com.elvovia.ad.internal.handler.MainHandler;
import com.elvovia.ad.internal.movie.MovieErrorListener;

public final class VideoPlayerRunnable implements Runnable {
    @NonNull
    public final VideoPlayer videoPlayer;

    @NonNull
    public final MainHandler mainHandler;

    public VideoPlayerRunnable(@NonNull VideoPlayer videoPlayer, @NonNull MainHandler mainHandler) {
        this.videoPlayer = videoPlayer;
        this.mainHandler =
                mainHandler;
    }

    @Override
    public final void run() {
        try {
            this.mainHandler.handle(videoPlayer.mediaSource);
        } catch (Throwable th) {
            VideoPlayer.Listener listener = videoPlayer.listener;
            PlayerError error = new PlayerError(
                    ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_VIDEO_PLAYER_UNCAUGHT_EXCEPTION,
                    null, th, null);
            // The listener must be a MovieErrorListener, since it is cast to one.
            MovieErrorListener movieErrorListener = (MovieErrorListener) listener;
            movieErrorListener.onError(error);
        }
    }
}
