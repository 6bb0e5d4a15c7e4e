/*
 * Stand-in for the YouTube Android Player API, which no registry here serves and which needs the
 * YouTube app. The player plays nothing: it shows the id of the video it was asked to load or
 * play, and reports that video to the listeners as loaded, started and playing.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView mVideoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mVideoView = new TextView(getContext());
        return mVideoView;
    }

    /**
     * Always succeeds with a new player, as the YouTube app does when it is installed.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private class Player implements YouTubePlayer, Runnable {

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private String mVideoId;
        private int mFullscreenFlags;
        private PlayerStateChangeListener mStateListener;
        private PlaybackEventListener mPlaybackListener;

        @Override
        public void setFullscreenControlFlags(int flags) {
            mFullscreenFlags = flags;
        }

        @Override
        public void addFullscreenControlFlag(int flag) {
            mFullscreenFlags |= flag;
        }

        @Override
        public void loadVideo(String videoId) {
            mVideoId = videoId;
            mVideoView.setText(videoId);
            mHandler.post(this);
        }

        @Override
        public void play() {
            if (mVideoId != null) {
                mHandler.post(this);
            }
        }

        @Override
        public void release() {
            mHandler.removeCallbacks(this);
            mVideoId = null;
            mVideoView.setText("");
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mStateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            mPlaybackListener = listener;
        }

        /**
         * Reports after the caller has set its listeners, as the real player reports later too.
         */
        @Override
        public void run() {
            if (mStateListener != null) {
                mStateListener.onLoading();
                mStateListener.onLoaded(mVideoId);
                mStateListener.onVideoStarted();
            }
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlaying();
            }
        }
    }
}
