/*
 * Stand-in for the YouTube Android Player API, which no registry here serves and which needs the
 * YouTube app. See YouTubePlayerSupportFragment.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
