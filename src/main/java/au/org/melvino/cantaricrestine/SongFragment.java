/*
 * Shows one song from SongCentre as display text with optional notes, turns references in the
 * notes into clickable links, and lets the user edit those notes, play linked media and act on the
 * song from the app bar menu. A fragment built by newInstance reads the song id and edit flag in
 * onCreate. onCreateView then binds the views and wires gestures, buttons and a link handler that
 * sends each clicked link to the embedded YouTube player, a browser, the in-app MediaPlayer or an
 * external player found by media search. The layout helpers, permission callback and activity
 * results all read and change the same fields, among them mIsEditMode, mShowNotes,
 * mCurrentLinkFullPath and the two player references. Text size is kept in the activity's
 * preferences and notes visibility in an app-wide preference file.
 */
package au.org.melvino.cantaricrestine;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the song, the edit snapshot, the players and the views as fields because lifecycle
 * callbacks, click handlers, the permission result and the activity result all run separately and
 * must find the same state. View fields are non-null only after onCreateView has run.
 */
public class SongFragment extends Fragment {
    /**
     * ARG_SONG_ID and IS_EDIT are the argument keys that newInstance writes and onCreate reads
     * back.
     */
    private static final String ARG_SONG_ID = "songId";
    private static final String IS_EDIT = "au.org.melvino.cantaricrestine.is_edit";
    /**
     * SHOW_NOTES is both the name of an app-wide preference file and the key of the boolean inside
     * it.
     */
    private static final String SHOW_NOTES = "au.org.melvino.cantaricrestine.show_notes";
    /**
     * Key of the float kept in the activity's own preferences by saveTextSize and read by
     * getSavedTextSize.
     */
    private static final String TEXT_SIZE = "au.org.melvino.cantaricrestine.text_size";
    /**
     * This value plus .fileprovider forms the FileProvider authority used in
     * initializeMediaPlayer, so it has to agree with the provider declared for the app or every
     * in-app playback attempt returns false.
     */
    private static final String PACKAGE_NAME = "au.org.melvino.cantaricrestine.cantaricrestine";
    private static final String YOUTUBE_VIDEO_ID = "au.org.melvino.cantaricrestine.video_id";
    private static final String YOUTUBE_VIDEO_IS_PLAYING = "au.org.melvino.cantaricrestine.video_playing";
    private static final String SHOW_FAVOURITES = "au.org.melvino.cantaricrestine.show_favourites";
    /**
     * These two codes tell onActivityResult whether a result comes from the audio picker or from
     * the create-document screen.
     */
    private static final int READ_REQUEST_CODE = 42;
    private static final int WRITE_REQUEST_CODE = 43;
    /**
     * Identifies the storage permission request in onRequestPermissionsResult.
     */
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 2;

    /**
     * Bounds, in sp (the unit TextView.setTextSize(float) uses), that TextScaling clamps sizes to;
     * a size outside them is returned as the bound and not saved.
     */
    private static final float MIN_TEXT_SIZE = 10;
    private static final float MAX_TEXT_SIZE = 108;

    /**
     * Passed to YouTubePlayerSupportFragment.initialize on every call of playYoutubeVideo.
     */
    private String YouTubeKey = "YOUR_YOUTUBE_API_KEY";

    /**
     * Last accepted text size. TextScaling multiplies it by each zoom step and saves it, and
     * onCreateView reloads it from preferences.
     */
    private float mCurrentTextSize;
    /**
     * True while the notes editor is shown. showEdit sets it and showNormalLayout clears it, and
     * the text watcher only copies editor text into mSong while it is set.
     */
    private boolean mIsEditMode;
    private boolean mShowNotes;
    private Song mSong;
    /**
     * Copy of the song taken when editing starts. The close button uses its id to reload the song
     * and drop unsaved edits.
     */
    private Song mOldSong;
    /**
     * Video id parsed from the last clicked YouTube link, replayed by onCreateView when
     * youtubeVideoIsPlaying is still set.
     */
    private String youtubeVideoId;
    private boolean youtubeVideoIsPlaying;
    /**
     * Set by a player error or a failed initialisation, and cleared when a video loads or plays.
     * onLinkClick reads it when a later non-YouTube link is clicked.
     */
    private boolean isYoutubeError;
    /**
     * isSearchingMedia records that the pending permission request came from the file-picker
     * button; isRequestingPermission records that a link click is waiting on permission.
     */
    private boolean isSearchingMedia;
    private boolean isRequestingPermission;
    /**
     * Gates mediaPlay and seeking. It is set only after initializeMediaPlayer has prepared a
     * source, and cleared when playback is handed to an external app.
     */
    private boolean isMediaPlayerInitialized;
    /**
     * Local path of the last clicked audio link. The permission callback replays it, and the file
     * name label toggles between it and its last segment.
     */
    private String mCurrentLinkFullPath;
    private LinearLayout mNotesLayout;
    private LinearLayout mYoutubeLayout;
    private LinearLayout mEditNotesLayout;
    private LinearLayout mBottomNavLayout;
    private ImageButton mSaveButton;
    private ImageButton mEditButton;
    private ImageButton mNotesButton;
    private ImageButton mCloseButton;
    private ImageButton mCloseYoutubeButton;
    private ImageButton mCloseMediaPlayerButton;
    private ImageButton mPlayButton;
    private ImageButton mStopButton;
    private ImageButton mSearchLocalMediaButton;
    private TextView mSongText;
    private LinearLayout mSongTextLayout;
    private TextView mSongNotes;
    private EditText mEditNotes;
    private MenuItem mAddRemoveFavourite;
    private String mFavouriteMarker;
    /**
     * Seek bar drawables saved at the start of a drag and put back when the drag ends.
     */
    private Drawable mDefaultSeekBarProgressDrawable;
    private Drawable mDefaultSeekBarThumbDrawable;
    private SongCentre mSongCentre;
    private RelativeLayout mMediaPlayerLayout;
    private TextView mFileNameText;
    private TextView mTimeElapsedText;
    private TextView mTimeTotalText;
    private SeekBar mSeekBar;
    private MediaPlayer mMediaPlayer;
    /**
     * Built with the no-argument constructor when the fragment is created, so UpdateSeekBarThread
     * runs on the looper of the thread that created the fragment.
     */
    private Handler threadHandler = new Handler();
    /**
     * Zoom factor for one pinch event. ScaleListener resets it to 1 after applying it, so each
     * event scales the current size by only its own step.
     */
    private float mScaleFactor;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private YouTubePlayerSupportFragment mYouTubePlayerFragment;
    private YouTubePlayer mYouTubePlayer;


    /**
     * Stores the id and edit flag as Serializable arguments. onCreate casts them back to Integer
     * and Boolean, so a fragment created without these arguments fails in onCreate.
     */
    public static SongFragment newInstance(int id, boolean isEdit)
    {
        Bundle args = new Bundle();
        args.putSerializable(ARG_SONG_ID, id);
        args.putSerializable(IS_EDIT, isEdit);

        SongFragment fragment = new SongFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Persisted here by the page shown, not by the neighbours that the pager keeps alive, and read
     * again in onResume, so the last state chosen is the one shown when this screen comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint())
            saveShowNotes(mShowNotes);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reads the preference again because another song page may have saved a new value while
        // this one was off screen. mNotesLayout is null until onCreateView has run, hence the
        // check.
        mShowNotes = getShowNotes();
        if (mNotesLayout!=null) {
            if (mShowNotes) {
                mNotesLayout.setVisibility(View.VISIBLE);
            } else {
                mNotesLayout.setVisibility(View.GONE);
            }
        }
        // Reopening the editor also takes a fresh mOldSong snapshot and reloads the editor from
        // mSong.
        if (mIsEditMode) {
            showEdit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both players are released whenever the fragment stops, so playback does not go on in the
        // background. The YouTube area is hidden and the notes shown again for when the page
        // returns.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mYouTubePlayer != null) {
            mYouTubePlayer.release();
            mYouTubePlayer = null;
            mYoutubeLayout.setVisibility(View.GONE);
            mSongNotes.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the views bound by the last onCreateView to the reading layout and clears
        // mIsEditMode.
        showNormalLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSongCentre = SongCentre.get(getContext());

        // for pinch zooming
        mScaleFactor = 1.0f;
        mCurrentTextSize = 18;
        // The song is looked up by id in SongCentre. mSong is the object the notes watcher edits
        // and the save button passes back to SongCentre.
        int songId = (Integer)getArguments().getSerializable(ARG_SONG_ID);
        mSong = SongCentre.get(getActivity()).getSong(songId);
        mIsEditMode = (Boolean)getArguments().getSerializable(IS_EDIT);
        mShowNotes = getShowNotes();
        // Both flags start false for each new instance. onCreateView replays a video only if a
        // playback listener set youtubeVideoIsPlaying during an earlier view of this same
        // instance.
        youtubeVideoIsPlaying = false;  // default state
        isYoutubeError = false;  // error state when trying to play youtube video

        // for pinch zooming
        mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_song, container, false);
        mSongTextLayout = v.findViewById(R.id.songText);
        mNotesLayout = v.findViewById(R.id.notes_layout);
        if (mShowNotes) {
            mNotesLayout.setVisibility(View.VISIBLE);
        } else {
            mNotesLayout.setVisibility(View.GONE);
        }
        mBottomNavLayout = v.findViewById(R.id.bottom_nav_layout);
        mSaveButton = v.findViewById(R.id.save_button);
        mEditButton = v.findViewById(R.id.edit_button);
        mNotesButton = v.findViewById(R.id.notes_button);
        mCloseButton = v.findViewById(R.id.close_button);
        mSongText = v.findViewById(R.id.song_text_view);
        mSongNotes = v.findViewById(R.id.notes);
        // The size saved by TextScaling is applied to every text view bound below, not only to the
        // song text.
        mCurrentTextSize = getSavedTextSize();
        mSongText.setTextSize(mCurrentTextSize);
        mSongNotes.setTextSize(mCurrentTextSize);
        // Null or empty notes and text leave the layout's own text in place, and tabifyText is
        // only reached here with non-null text.
        if (mSong.getNotes() != null && !mSong.getNotes().equals("")) {
            mSongNotes.setText(mSong.getNotes());
        }
        if (mSong.getText() != null && !mSong.getText().equals("")) {
            mSongText.setText(tabifyText(mSong.getText()));
        }

        // A single tap shows the bottom bar for five seconds, and a long press opens the notes
        // editor.
        mGestureDetector = new GestureDetector(this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showBottomNavMenu();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                showEdit();
                super.onLongPress(e);
            }
        });

        // single tap shows the bottom nav menu
        //  long press shows edit
        //  pinch zooms the text
        mSongText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors receive every event, so a pinch is tracked in the same stream as
                // taps. Returning true claims the whole gesture for this listener.
                mGestureDetector.onTouchEvent(event);
                mScaleDetector.onTouchEvent(event);
                return true;
            }
        });

        mSongText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomNavMenu();
            }
        });

        mSongText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showEdit();
                return true;
            }
        });

        mMediaPlayerLayout = v.findViewById(R.id.mediaPlayer_layout);

        mCloseMediaPlayerButton = v.findViewById(R.id.close_mediaplayer);
        mCloseMediaPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the in-app player releases it and nulls the field, which also ends the
                // UpdateSeekBarThread loop on its next run.
                mMediaPlayerLayout.setVisibility(View.GONE);
                mSongNotes.setVisibility(View.VISIBLE);
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
        });

        mFileNameText = v.findViewById(R.id.fileName_textView);
        mFileNameText.setTextSize(mCurrentTextSize);
        mFileNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the label. When it shows text containing a slash, it switches
                // to the part after the last slash; otherwise it switches to the full path. For
                // /a/b/x.mp3 the label alternates between x.mp3 and /a/b/x.mp3.
                if (mCurrentLinkFullPath != null && !mCurrentLinkFullPath.equals("")) {
                    if (mFileNameText.getText().toString().contains("/")) {
                        String fileName = mCurrentLinkFullPath.substring(mCurrentLinkFullPath.lastIndexOf("/") + 1);
                        mFileNameText.setText(fileName);
                    } else {
                        mFileNameText.setText(mCurrentLinkFullPath);
                    }
                }
            }
        });

        mSeekBar = v.findViewById(R.id.mplayer_seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for the setProgress calls from UpdateSeekBarThread, so
                // the elapsed label follows both.
                mTimeElapsedText.setText(millisecondsToString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the normal drawables so onStopTrackingTouch can restore them after the
                // drag.
                mDefaultSeekBarProgressDrawable = mSeekBar.getProgressDrawable();
                mDefaultSeekBarThumbDrawable = mSeekBar.getThumb();
                mSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar));
                mSeekBar.setThumb(getResources().getDrawable(R.drawable.seek_thumb));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The player only seeks when a source has been prepared; otherwise the drag just
                // moves the bar.
                if (mMediaPlayer!=null && isMediaPlayerInitialized) {
                    mMediaPlayer.seekTo(seekBar.getProgress());
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                }

                mSeekBar.setProgressDrawable(mDefaultSeekBarProgressDrawable);
                mSeekBar.setThumb(mDefaultSeekBarThumbDrawable);

            }
        });


        mTimeElapsedText = v.findViewById(R.id.timeElapsed_textView);
        mTimeElapsedText.setTextSize(mCurrentTextSize);
        mTimeTotalText = v.findViewById(R.id.timeTotal_textView);
        mTimeTotalText.setTextSize(mCurrentTextSize);

        mPlayButton = v.findViewById(R.id.play_imgButton);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlay();
            }
        });
        mStopButton = v.findViewById(R.id.stop_imgButton);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaStop();
            }
        });

        mYoutubeLayout = v.findViewById(R.id.youtubeLayout);
        mCloseYoutubeButton = v.findViewById(R.id.close_youtube);
        mCloseYoutubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mYouTubePlayer != null) {
                    mYouTubePlayer.release();
                    mYouTubePlayer = null;
                }
                mYoutubeLayout.setVisibility(View.GONE);
                mSongNotes.setVisibility(View.VISIBLE);
            }
        });
        // The player fragment is declared inside this fragment's layout, so it is found through
        // the child fragment manager.
        mYouTubePlayerFragment = (YouTubePlayerSupportFragment)
                this.getChildFragmentManager().findFragmentById(R.id.youtube_player_fragment);

        // Must run after mSongNotes has its text, since Linkify adds spans only to the text
        // present at call time.
        linkifyNotes();

        // Receives the text of the clicked link and chooses among the YouTube player, a browser,
        // the in-app player and an external player.
        mSongNotes.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(String linkText) {
                // For a link ending in watch?v=ID, indexOf('?') + 3 skips the three characters ?v=
                // and leaves ID. Any earlier player is released before a new one is initialised.
                youtubeVideoId = "";
                if (linkText.contains("youtube")) {
                    youtubeVideoId = linkText.substring(linkText.indexOf('?') + 3);
                    youtubeVideoIsPlaying = false;
                    if (mYouTubePlayer != null) {
                        mYouTubePlayer.release();
                    }
                    playYoutubeVideo(youtubeVideoId);
                } else if (linkText.contains("youtu.be")) {
                    // In a link made of a scheme, the host youtu.be, a slash and ID, the first 'e'
                    // is the one in be. Adding 2 skips that e and the slash and leaves ID.
                    youtubeVideoId = linkText.substring(linkText.indexOf('e') + 2);
                    youtubeVideoIsPlaying = false;
                    if (mYouTubePlayer != null) {
                        mYouTubePlayer.release();
                    }
                    playYoutubeVideo(youtubeVideoId);


                } else {
                    // Web links open with ACTION_VIEW. When no activity handles it, startActivity
                    // throws and a snackbar is shown instead.
                    if (linkText.startsWith("http") || linkText.startsWith("www")) {
                        try {
                            Uri webpage = Uri.parse(linkText);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            startActivity(intent);
                        } catch (Exception e) {
                            ThemedSnackbar.make(getView(), R.string.nothing_found, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        // assume local audio file
                        isRequestingPermission = false;
                        // Any other link is taken as a local audio path. Without storage
                        // permission the request is started and this click ends there.
                        // onRequestPermissionsResult later picks the path up from
                        // mCurrentLinkFullPath, which is set just below, before that callback can
                        // run.
                        if (!checkPermissionForWriteExternalStorage()) {
                            isRequestingPermission = true;
                            requestPermissionForWriteExternalStorage();
                        }
                        mCurrentLinkFullPath = linkText;
                        if (!isRequestingPermission) {
                            // If the path can't be prepared in the app, for example because
                            // FileProvider has no mapping for it, the file's name is sent to an
                            // external player as a media search.
                            if (initializeMediaPlayer(linkText)) {
                                isMediaPlayerInitialized = true;
                                mediaPlay();
                            } else {
                                openAudioFileExternally(linkText);
                            }
                        }
                    }

                    // The flag comes from an earlier YouTube failure, so after such a failure a
                    // non-YouTube link is also handed to ACTION_VIEW.
                    if (isYoutubeError) {
                        try {
                            Uri webpage = Uri.parse(linkText);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            startActivity(intent);
                        } catch (Exception e) {
                            ThemedSnackbar.make(getView(), R.string.nothing_found, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                    // Any non-YouTube link click closes the YouTube area and releases its player.
                    mYoutubeLayout.setVisibility(View.GONE);
                    youtubeVideoIsPlaying = false;
                    if (mYouTubePlayer != null) {
                        mYouTubePlayer.release();
                        mYouTubePlayer = null;
                    }
                }


            }
        });

        // Rebuilding the view on the same instance while a video was marked as playing starts it
        // again with the stored id.
        if (youtubeVideoIsPlaying) {
            playYoutubeVideo(youtubeVideoId);
        }
        mSongNotes.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showEdit();
                return true;
            }
        });
        // Editor visibility starts from the edit flag, and onResume then calls showEdit to finish
        // switching the layout.
        mEditNotesLayout = v.findViewById(R.id.editNotes_layout);
        if (mIsEditMode) {
            mEditNotesLayout.setVisibility(View.VISIBLE);
        } else {
            mEditNotesLayout.setVisibility(View.GONE);
        }
        mEditNotes = v.findViewById(R.id.editNotes);
        mEditNotes.setTextSize(mCurrentTextSize);
        mEditNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no need
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no need
            }

            @Override
            public void afterTextChanged(Editable s) {
                // update if changed
                if (mIsEditMode) {
                    // Copies every change into mSong while editing, so Save only has to pass mSong
                    // on, and Close has to reload it to throw changes away. Text set from code, as
                    // showEdit and onActivityResult do, also passes through here.
                    mSong.setNotes(s.toString());
                }
            }
        });
        mSearchLocalMediaButton = v.findViewById(R.id.search_local_media);
        mSearchLocalMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission, the flag tells onRequestPermissionsResult to open the picker
                // instead of replaying a link.
                if (!checkPermissionForWriteExternalStorage()) {
                    isSearchingMedia = true;
                    requestPermissionForWriteExternalStorage();
                    return;
                }
                performFileSearch();
                isSearchingMedia = false;
            }
        });
        mSearchLocalMediaButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), getResources().getString(R.string.search_local_files), Toast.LENGTH_LONG).show();
                return true;
            }
        });

        // do main action
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // mSong already carries the edited notes from the text watcher and is passed
                    // to SongCentre.updateFavourites. Only an Error is caught, and it shows the
                    // save error snackbar.
                    mSongCentre.updateFavourites(mSong);

                    // hide soft keyboard
                    InputMethodManager inputmanager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Notes are shown after saving whatever was chosen before. showNormalLayout
                    // leaves edit mode, then updateUI redraws text, links and the app bar.
                    mShowNotes = true;
                    showNormalLayout();
                    updateUI();

                } catch (Error e) {
                    //ThemedSnackbar requires View as first argument
                    ThemedSnackbar.make(getView(),
                            getResources().getString(R.string.save_error),
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        mSaveButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), getResources().getString(R.string.save_notes), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mEditButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 showEdit();
             }
         });
        mEditButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), getResources().getString(R.string.edit_song), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mOldSong is null if editing was never started. Otherwise the song is fetched
                // again by id, so edits that the watcher made to mSong are dropped from the
                // display.
                if (mOldSong != null) {
                    mSong = mSongCentre.getSong(mOldSong.getId());
                    mSongText.setText(tabifyText(mSong.getText()));
                    mSongNotes.setText(mSong.getNotes());
                }
                // hide soft keyboard
                InputMethodManager inputmanager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                mShowNotes = true;
                showNormalLayout();
                updateUI();
            }
        });
        mCloseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), getResources().getString(R.string.close), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mNotesButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The choice is saved at once, so other song pages pick it up in their onResume.
                 if (mNotesLayout.getVisibility() == View.VISIBLE) {
                     mNotesLayout.setVisibility(View.GONE);
                     mShowNotes=false;
                 } else { // not visible
                     mNotesLayout.setVisibility(View.VISIBLE);
                     mShowNotes=true;
                 }
                 saveShowNotes(mShowNotes);
             }
         });
        mNotesButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), getResources().getString(R.string.show_song_notes), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // In edit mode onResume shows the editor, so the flag is not cleared here.
        if (!mIsEditMode)
            showNormalLayout();
        return v;
    }


    /**
     * Turns web addresses and local audio paths in mSongNotes into clickable spans in three
     * stages. A broad pattern finds candidates, acceptMatch keeps web links and audio paths, and
     * transformUrl adjusts the target text.
     */
    private void linkifyNotes () {

        final String newWebMatchFilterRegex = "(https?:\\/\\/)?(www\\.)?(?<domain>[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6})(?<path>\\/[-a-zA-Z0-9@:%_\\/+.~#?&=]*)?";

        // Candidate pattern: an optional http or https scheme, optional slash-delimited folders
        // that may contain spaces, a run of non-space characters, and an optional name without
        // slashes ending in one of the audio extensions. It matches broadly, and acceptMatch
        // narrows the result.
        String regEx = "(https?:)?(/[\\S\\. ]+/)*\\S+((?<!https?://)[ \\S&&[^/]]+\\.(mp3|wav|wma|mid|ogg))?";
        Pattern pattern = Pattern.compile(regEx);

        Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(CharSequence s, int start, int end) {
                String linkText = s.toString().substring(start, end);
                // A web candidate that fails the full pattern is not rejected here. It is still
                // accepted if it ends in an audio extension.
                if (linkText.startsWith("http") || linkText.startsWith("www.")) {
                    Pattern p = Pattern.compile(newWebMatchFilterRegex);
                    Matcher m = p.matcher(linkText);
                    if (m.matches()) {
                        return true;
                    }
                }
                // otherwise assume local file
                return linkText.endsWith(".mp3") ||
                        linkText.endsWith(".wav") ||
                        linkText.endsWith(".mid") ||
                        linkText.endsWith(".wma") ||
                        linkText.endsWith(".ogg");
            }
        };

        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                String filteredUrl = url;
                if (url.startsWith("www")) {
                    filteredUrl = "http://" + url;
                }
                return filteredUrl;
            }

        };
        String scheme = "";
        Linkify.addLinks(mSongNotes, pattern, scheme, matchFilter, transformFilter);
    }



    /**
     * Returns true when the path has been set on the player and prepared synchronously. Returns
     * false when no FileProvider URI can be made or when setting or preparing fails. The player
     * layout is shown before the outcome is known, and openAudioFileExternally hides it again on
     * failure.
     */
    private boolean initializeMediaPlayer(String mediaPath) {
        mYoutubeLayout.setVisibility(View.GONE);
        mSongNotes.setVisibility(View.GONE);

        try {
            mCurrentLinkFullPath = mediaPath;
            String fileName = mediaPath.substring(mediaPath.lastIndexOf("/") + 1);
            mFileNameText.setText(fileName);
            mTimeElapsedText.setText("0:00");
            mTimeTotalText.setText("0:00");
            mMediaPlayerLayout.setVisibility(View.VISIBLE);
            // An existing player is reset rather than recreated, which returns it to the idle
            // state that setDataSource requires.
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            } else {
                mMediaPlayer = new MediaPlayer();
            }

            Uri fileUri;
            try {
                // getUriForFile throws when the path lies outside the provider's configured paths.
                // That case is reported as false, so the caller falls back to an external app.
                fileUri = FileProvider.getUriForFile(getContext(), PACKAGE_NAME + ".fileprovider",
                        new File(mediaPath));
            } catch(Exception e){
                return false;
            }

            mMediaPlayer.setDataSource(getActivity(), fileUri);
            mMediaPlayer.prepare();
            return true;
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * True only on API 23 and above with the permission granted; on older versions it returns
     * false.
     */
    private boolean checkPermissionForWriteExternalStorage() {
        return  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED));

    }

    /**
     * Shows the rationale dialog first when the system reports that the user has already declined.
     * Either way the request ends in requestPermissions, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermissionForWriteExternalStorage() {
        try {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showExplanation(getResources().getString(R.string.permission_needed),
                        getResources().getString(R.string.permission_rationale),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        WRITE_STORAGE_PERMISSION_REQUEST_CODE);
            } else {
                requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        WRITE_STORAGE_PERMISSION_REQUEST_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A grant continues whichever action asked for it: the pending link in mCurrentLinkFullPath,
     * falling back to the external player when it can't be played, or the file picker when
     * isSearchingMedia is set. A denial falls back to the external player, but only for the link
     * path, and clears isSearchingMedia.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_REQUEST_CODE:
                // An interrupted request delivers empty result arrays, which the length check
                // treats as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!isSearchingMedia && initializeMediaPlayer(mCurrentLinkFullPath)) {
                        isMediaPlayerInitialized = true;
                        mediaPlay();
                    } else if (!isSearchingMedia) {
                        openAudioFileExternally(mCurrentLinkFullPath);
                    }
                    if (isSearchingMedia) {
                        performFileSearch();
                        isSearchingMedia = false;
                    }
                } else {
                    isRequestingPermission = false;
                    if (!isSearchingMedia) {
                        openAudioFileExternally(mCurrentLinkFullPath);
                    }
                    isSearchingMedia = false;
                }
                return;
        }
    }

    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        // The request is only sent when the user confirms with OK. Dismissing the dialog sends no
        // request.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        // Uses the fragment's requestPermissions, so the result is delivered to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Toggles playback of the prepared player and swaps the play and pause icons. Does nothing
     * until initializeMediaPlayer has succeeded.
     */
    private void mediaPlay() {
        if (mMediaPlayer != null && isMediaPlayerInitialized) {
            if (mMediaPlayer.isPlaying()) {
                // pause
                mMediaPlayer.pause();
                mPlayButton.setImageResource(R.drawable.ic_play);
            } else {
                // play
                mPlayButton.setImageResource(R.drawable.ic_pause);
                int totalMilliseconds = mMediaPlayer.getDuration();
                int currentPosition = mMediaPlayer.getCurrentPosition();

                // Position 0 means a fresh start or a rewind, so the bar's range and the total
                // label are set from the duration. A position equal to the duration means the
                // track has ended, so it is rewound before starting.
                if (currentPosition == 0) {
                    mSeekBar.setMax(totalMilliseconds);
                    mTimeTotalText.setText(millisecondsToString(totalMilliseconds));
                } else if (currentPosition == totalMilliseconds) {
                    mediaStop();
                }
                mMediaPlayer.start();
                // Each start posts a new updater, which then reschedules itself every 50 ms while
                // mMediaPlayer is non-null.
                UpdateSeekBarThread updateSeekBarRunnable = new UpdateSeekBarThread();
                threadHandler.postDelayed(updateSeekBarRunnable, 50);

            }
        }
    }


    private void mediaStop() {
        if (mMediaPlayer != null) {
            // Pauses rather than stops, so the player stays prepared and can start again from 0
            // without another prepare.
            mMediaPlayer.pause();
            mMediaPlayer.seekTo(0);
            mSeekBar.setProgress(0);
            mTimeElapsedText.setText("0:00");
            mPlayButton.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Formats as m:ss, or as h:mm:ss from 60 minutes up. For example, 125000 ms gives "2:05".
     */
    private String millisecondsToString(int milliseconds) {
        long hours = 0;
        // Minutes are taken from the whole duration and reduced modulo 60 only from 60 minutes up.
        // So 3725000 ms gives hours 1, minutes 62 and then 2, seconds 5, and the result 1:02:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        if (minutes > 59) {
            hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
            minutes = minutes % 60;
        }
        String seconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60);
        // Pads seconds below 10 to two digits; minutes get padding only in the hour form.
        if (Integer.parseInt(seconds) < 10) {
            seconds = "0" + seconds;
        }
        if (hours > 0) {
            return hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + seconds;
        } else {
            return minutes + ":" + seconds;
        }
    }

    /**
     * Polls the player position for the elapsed label and the seek bar. A position within 10 ms of
     * the duration counts as the end and triggers mediaStop, which rewinds to the start.
     */
    class UpdateSeekBarThread implements Runnable {
        @Override
        public void run() {
            // Returning without reposting ends the loop once the player has been released.
            if (mMediaPlayer == null) {
                return;
            }
            int currentPosition = mMediaPlayer.getCurrentPosition();
            String elapsedTime = millisecondsToString(currentPosition);
            if (currentPosition>=(mMediaPlayer.getDuration()-10)) {  // cater for rounding down issue
                mediaStop();
            }
            mTimeElapsedText.setText(elapsedTime);
            mSeekBar.setProgress(currentPosition);
            threadHandler.postDelayed(this, 50);
        }
    }

    /**
     * Hands playback to another app through a media search on the file's base name. Links that
     * reach here end in one of the four-character extensions accepted by linkifyNotes, such as
     * .mp3, so cutting four characters removes it: /music/Song.mp3 gives the query Song.
     */
    private void openAudioFileExternally(String linkText) {
        // The in-app layout is hidden and the flag cleared, so the play and seek controls do
        // nothing for this link.
        isMediaPlayerInitialized = false;
        mMediaPlayerLayout.setVisibility(View.GONE);
        mSongNotes.setVisibility(View.VISIBLE);

        String trackTitle;
        if (linkText.contains("/")) {
            trackTitle = linkText.substring(linkText.lastIndexOf("/")+1,linkText.length()-4);
        } else {
            trackTitle = linkText.substring(0,linkText.length()-4);
        }
        Intent intent = new Intent();
        intent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SearchManager.QUERY, trackTitle );
        try {
            startActivity(intent);
        } catch (Exception e) {
            ThemedSnackbar.make(getView(), R.string.nothing_found, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the YouTube area and initialises the embedded player asynchronously. The listeners
     * attached on success keep youtubeVideoIsPlaying, isYoutubeError, and the visibility of the
     * notes and close button in step with the player.
     */
    private void playYoutubeVideo(final String videoID) {
        mYoutubeLayout.setVisibility(View.VISIBLE);
        mYouTubePlayerFragment.initialize(YouTubeKey, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {

                // wasRestored is true when the player comes back from saved state, so playback
                // resumes instead of loading the video again.
                mYouTubePlayer = player;
                mYouTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
                mYouTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALLOW_ORIENTATION_CHANGE);
                mYouTubePlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
                if (!wasRestored) {
                    //play the video
                    mYouTubePlayer.loadVideo(videoID);
                } else {
                    //player was restored, resume playback
                    mYouTubePlayer.play();
                }
                mYouTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {
                    }

                    @Override
                    public void onLoaded(String s) {
                        isYoutubeError = false;
                    }

                    @Override
                    public void onAdStarted() {
                    }

                    @Override
                    public void onVideoStarted() {
                    }

                    @Override
                    public void onVideoEnded() {
                        // A finished video releases the player and restores the notes, so the next
                        // YouTube link starts a fresh initialisation.
                        mYoutubeLayout.setVisibility(View.GONE);
                        mCloseYoutubeButton.setVisibility(View.GONE);
                        youtubeVideoIsPlaying = false;
                        mYouTubePlayer.release();
                        mYouTubePlayer = null;
                        mSongNotes.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason errorReason) {
                        // Marks the failure, so a later non-YouTube link click also opens that
                        // link with ACTION_VIEW.
                        mYoutubeLayout.setVisibility(View.GONE);
                        mSongNotes.setVisibility(View.VISIBLE);
                        isYoutubeError = true;
                        mYouTubePlayer.release();
                        mYouTubePlayer = null;
                    }
                });
                mYouTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                    @Override
                    public void onPlaying() {
                        // Notes and close button are hidden only while a video plays; pausing or
                        // stopping shows both, so the user can read the notes or close the player.
                        // youtubeVideoIsPlaying stays true in all three states, and onCreateView
                        // checks it.
                        youtubeVideoIsPlaying = true;
                        mCloseYoutubeButton.setVisibility(View.GONE);
                        mSongNotes.setVisibility(View.GONE);
                        isYoutubeError = false;

                    }

                    @Override
                    public void onPaused() {
                        youtubeVideoIsPlaying = true;
                        mCloseYoutubeButton.setVisibility(View.VISIBLE);
                        mSongNotes.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onStopped() {
                        youtubeVideoIsPlaying = true;
                        mCloseYoutubeButton.setVisibility(View.VISIBLE);
                        mSongNotes.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onBuffering(boolean b) {

                    }

                    @Override
                    public void onSeekTo(int i) {

                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                // A failed initialisation leaves no usable player, and the error flag is read by
                // the next non-YouTube link click.
                if (mYouTubePlayer != null) {
                    mYouTubePlayer.release();
                }
                mYouTubePlayer = null;
                isYoutubeError = true;

            }
        });


    }


    private void performFileSearch() {

        // ACTION_GET_CONTENT lets the user choose a file
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Filter to show only audio files
        intent.setType("audio/*");

        // The picked file's URI comes back in onActivityResult under READ_REQUEST_CODE.
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * Asks the user where to create a document of the given type and name. The chosen URI comes
     * back under WRITE_REQUEST_CODE and is written by alterDocument.
     */
    private void saveFile(String type, String filename) {

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    /* Checks if external storage is available for reading */
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return ((Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // an audio file was chosen: append its path to the notes being edited
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // FileUtils.getPath turns the returned URI into a path, which is appended on its own
            // line after any existing editor text. The editor's watcher then copies the new notes
            // into mSong if edit mode is on.
            if (resultData != null) {
                Uri selectedAudioFileUri = resultData.getData();
                String editNotes = mEditNotes.getText().toString();
                if (!editNotes.equals("")) {
                    editNotes+="\n";
                }
                mEditNotes.setText(editNotes+FileUtils.getPath(getContext(), selectedAudioFileUri));
            }
        }
        // a document to save the song into was created
        if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    alterDocument(uri);
                }
            }
        }

    /**
     * Writes into the chosen document the title in upper case, two blank lines, then the display
     * form of the song text with tabs as spaces and CRLF line ends. getBytes() encodes with the
     * platform default charset.
     */
    private void alterDocument(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getActivity().getContentResolver().
                    openFileDescriptor(uri, "w");

            FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());

            String title = mSong.getTitle().toUpperCase() + "\n\n\n";
            fileOutputStream.write(title.getBytes());
            fileOutputStream.write(tabifyText(mSong.getText()).getBytes());

            fileOutputStream.close();
            pfd.close();
            String saveSuccessMessage = getResources().getText(R.string.save_success) + (uri.toString());
            Toast.makeText(getActivity(), saveSuccessMessage, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(getActivity(), getResources().getText(R.string.save_error) + (e.getMessage()), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * The layout is switched and the snapshot taken before mIsEditMode is set. The flag must be
     * true before the editor text is set, so the watcher accepts it, and before the bottom bar's
     * timer ends, so the bar stays visible.
     */
    private void showEdit() {
        showEditLayout();
        mIsEditMode = true;
        mEditNotes.setText(mSong.getNotes());
    }

    /**
     * Leaves edit mode and restores the reading layout: static notes shown, editor and bottom bar
     * hidden, edit and notes buttons available, and the notes area visible only if mShowNotes is
     * set.
     */
    private void showNormalLayout() {
        mIsEditMode = false;
        mEditNotesLayout.setVisibility(View.GONE);
        mSongNotes.setVisibility(View.VISIBLE);
        mSongTextLayout.setVisibility(View.VISIBLE);

        mBottomNavLayout.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.GONE);
        mEditButton.setVisibility(View.VISIBLE);
        mNotesButton.setVisibility(View.VISIBLE);
        mCloseButton.setVisibility(View.GONE);
        if (mShowNotes) {
            mNotesLayout.setVisibility(View.VISIBLE);
        } else {
            mNotesLayout.setVisibility(View.GONE);
        }
    }

    private void showEditLayout() {
        // Copies each field of the song into mOldSong, so the close button can reload it by id.
        // Then the notes area is forced open with the editor in place of the static notes, and
        // Save and Close replace Edit and Notes.
        mOldSong = new Song(mSong.getId(), mSong.getTitle(), mSong.getChord(),
                mSong.getText(), mSong.getNotes(), mSong.isFavourite());
        mSongTextLayout.setVisibility(View.VISIBLE);
        mNotesLayout.setVisibility(View.VISIBLE);
        mSongNotes.setVisibility(View.GONE);
        mEditNotesLayout.setVisibility(View.VISIBLE);
        showBottomNavMenu();
        mEditButton.setVisibility(View.GONE);
        mNotesButton.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.VISIBLE);
        mCloseButton.setVisibility(View.VISIBLE);
    }

    private void showBottomNavMenu() {
        // Each call starts its own timer. When it ends after five seconds, the bar is hidden only
        // if edit mode is off at that moment, so the bar stays up during editing.
        mBottomNavLayout.setVisibility(View.VISIBLE);
        //hide after 5 seconds but only if not in edit mode
        new CountDownTimer(5000, 5000) {
            public void onTick(long millisUntilFinished) {
                //do nothing
            }

            public void onFinish() {
                if (!mIsEditMode) {
                    mBottomNavLayout.setVisibility(View.GONE);
                }
            }
        }.start();

    }


    /**
     * setText replaces the notes' link spans, so linkifyNotes runs again. The editor is refreshed
     * when it is showing; otherwise the notes area follows mShowNotes.
     */
    private void updateUI() {
        // tabified text is for display only
        mSongText.setText(tabifyText(mSong.getText()));
        mSongNotes.setText(mSong.getNotes());
        linkifyNotes();
        updateAppbarTitleSubtitle();
        if (mEditNotes.getVisibility() == View.VISIBLE) {
            mEditNotes.setText(mSong.getNotes());
        } else {
            if (mShowNotes) {
                mNotesLayout.setVisibility(View.VISIBLE);
            } else {
                mNotesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title is the id, a dot and a space, then the title, with a null title shown as empty: id
     * 12 and title Ave give 12. Ave. The favourite state is applied again so mFavouriteMarker is
     * current before the subtitle is built.
     */
    private void updateAppbarTitleSubtitle() {
        String id, titleText, chord;
        id = String.valueOf(mSong.getId());
        titleText = mSong.getTitle();
        if (titleText == null) {
            titleText = "";
        }
        String title = id + ". " + titleText;
        updateTitle(title);
        if (mSong.isFavourite()) {
            favouriteChanged(true);
        } else {
            favouriteChanged(false);
        }
        chord = mSong.getChord();
        updateSubtitle(mFavouriteMarker, chord);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_song_menu, menu);

        // The print item is visible only from API 19 (KITKAT), and onOptionsItemSelected repeats
        // the check.
        MenuItem printItem = menu.findItem(R.id.menu_item_print);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printItem.setVisible(true);
        } else {
            printItem.setVisible(false);
        }
        // mAddRemoveFavourite has to be set before favouriteChanged, which changes its icon and
        // title.
        mAddRemoveFavourite = menu.findItem(R.id.menu_item_add_remove_favourite);
        updateTitle(mSong.getId() + ". " + mSong.getTitle());
        if (mSong.isFavourite()) {
            favouriteChanged(true);
        } else {
            favouriteChanged(false);
        }
        updateSubtitle(mFavouriteMarker, mSong.getChord());
    }

    /**
     * mFavouriteMarker is set to the marker at the start of the subtitle, "*" or empty.
     * mAddRemoveFavourite must already be set, which onCreateOptionsMenu does before calling this.
     */
    private void favouriteChanged(boolean favouriteValue) {
            if (favouriteValue) {
                mFavouriteMarker = "*";
                mAddRemoveFavourite.setIcon(R.drawable.ic_heart);
                mAddRemoveFavourite.setTitle(R.string.remove_favourite);
            } else {
                mFavouriteMarker = "";
                mAddRemoveFavourite.setIcon(R.drawable.ic_favorite_border);
                mAddRemoveFavourite.setTitle(R.string.add_favourite);
            }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_search_internet:
                // Spaces in the title become '+' for the query string, so a b c becomes a+b+c;
                // other characters pass unchanged.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.google.com.au/search?q=" + modifyForNetSearch(mSong.getTitle())));
                startActivity(intent);
                return true;
            case R.id.menu_item_search_local_media:
                playLocalMedia();
                return true;
            case R.id.menu_item_search_youtube:
                Intent intent2 = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://m.youtube.com/results?search_query=" + modifyForNetSearch(mSong.getTitle())));
                startActivity(intent2);
                return true;
            case R.id.menu_item_enlarge_text:
                // Menu zoom changes only the song text. 1.20 and 0.8333 are near reciprocals, so
                // 18 becomes 21.6 and then about 18.0 again. Pinch zoom changes the notes as well.
                mSongText.setTextSize(TextScaling(1.20f));
                return true;
            case R.id.menu_item_reduce_text:
                mSongText.setTextSize(TextScaling(0.8333f));
                return true;
            case R.id.menu_item_add_remove_favourite:
                // Model, menu item, SongCentre and subtitle are updated in that order, so the
                // subtitle uses the new marker.
                if (!mSong.isFavourite()) {
                    mSong.setFavourite(true); // update model
                    favouriteChanged(true);
                } else {
                    mSong.setFavourite(false); // update model
                    favouriteChanged(false);
                }
                SongCentre.get(getActivity()).updateFavourites(mSong); // update database
                updateSubtitle(mFavouriteMarker, mSong.getChord());
                return true;
            case R.id.menu_item_print:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    List<String> printList = new ArrayList<>();

                    String title = mSong.getTitle();
                    // The song text becomes one HTML paragraph, with each newline turned into a
                    // line break.
                    String songText = "<p>" + mSong.getText().replaceAll("\n", "<br/>") + "</p>";
                    printList.add(title);
                    printList.add(songText);
                    Printing.doWebViewPrint(getActivity(), printList);
                }
                return true;
            case R.id.menu_item_share:
                Intent resultIntent = new Intent(android.content.Intent.ACTION_SEND);
                resultIntent.setType("text/plain");
                String shareSubject = mSong.getTitle().toUpperCase();
                // Shares the displayed text, which is the tabified form, after a leading newline,
                // with the upper-cased title as the subject.
                String shareBody = mSongText.getText().toString();
                resultIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
                resultIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + shareBody);
                startActivity(Intent.createChooser(resultIntent, getString(R.string.share_song)));
                return true;
            case R.id.menu_item_save:
                // The file name is the title plus .txt. Writing happens in alterDocument after the
                // user has picked a location.
                saveFile("text/plain", mSong.getTitle() + ".txt");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks another app to play media found by a search that modifyForLocalSearch builds from the
     * title. A snackbar is shown when no app takes the intent.
     */
    private void playLocalMedia() {

        Intent intent = new Intent();
        intent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SearchManager.QUERY, modifyForLocalSearch(mSong.getTitle()));

        try {
            startActivity(intent);
        } catch (Exception e) {
            ThemedSnackbar.make(getView(), R.string.nothing_found, Snackbar.LENGTH_SHORT).show();
        }

    }


    /**
     * Builds the display form of song text: chorus labels get their own line with the next text
     * indented, tabs become three spaces, and line ends become CRLF. For Cor:\tLa the result is
     * Cor: , then CRLF, three spaces and La. Expects non-null text, since replaceAll is called on
     * it directly.
     */
    private String tabifyText(String s) {
        // normalise chorus labels and tabs for display
        s = s.replaceAll("Cor: ?\t?", "Cor: \n\t");  //also cater for spaces after Cor: or a missing tab
        // Also matches variants such as Chorus:, Chor: and Choir:, and each one is rewritten to
        // Chorus: with the same break and indent.
        s = s.replaceAll("Choi?ru?s?: ?\t?", "Chorus: \n\t");
        s = s.replaceAll("\t", "   "); // just replace tab with 3 spaces;
        // Runs last, so the newlines inserted above also become CRLF.
        s = s.replaceAll("\n", "\r\n");
        return s;
    }


    /**
     * Applies each pinch step through TextScaling to both the song text and the notes. A step's
     * factor is clamped to 0.2 to 2.5, and TextScaling then clamps the resulting size to
     * MIN_TEXT_SIZE and MAX_TEXT_SIZE.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.2f, Math.min(mScaleFactor, 2.5f));

            float size = TextScaling(mScaleFactor);
            mSongText.setTextSize(size);
            mSongNotes.setTextSize(size);
            mScaleFactor = 1.0f;
            return true;
        }
    }

    private String modifyForNetSearch(String title) {
        //add '+' signs for space for google search in url for intent
        return title.replaceAll(" ", "+");
    }

    /**
     * Lowercases the title and keeps at most the first three words, cutting at the third space.
     * For example, "A B C D" becomes "a b c". Commas become spaces, and the listed accented letters
     * are then folded to plain ASCII letters.
     */
    private String modifyForLocalSearch(String title) {
        String result;
        title = title.toLowerCase();
        // The third space marks the end of the third word, and titles with fewer than three spaces
        // are kept whole.
        int spaceCount = 0;
        for (int i=0; i<title.length(); i++) {
            if (title.charAt(i)==' ') {
                spaceCount++;
                if (spaceCount==3) {
                    title = title.substring(0,i);  // only take first three words of title
                    break;
                }
            }
        }

        // Commas become spaces only after the cut, so they don't count as word breaks when the
        // three words are taken.
        title = title.replaceAll(",", " ");
        result = title.replaceAll("\u0103","a");
        result = result.replaceAll("\u00e2","a");
        result = result.replaceAll("\u00ee","i");
        result = result.replaceAll("\u00ce","i");
        result = result.replaceAll("\u0219","s");
        result = result.replaceAll("\u0218","s");
        result = result.replaceAll("\u021b","t");
        result = result.replaceAll("\u021a","t");

        return result;
    }


    /**
     * Multiplies the last accepted size by scale. A result inside the bounds is stored in
     * mCurrentTextSize and in preferences. A result outside returns the bound and stores nothing,
     * so with 100 and 1.20 the call returns 108 and mCurrentTextSize stays 100.
     */
    private float TextScaling(float scale) {
        float currentTextSize = mCurrentTextSize * scale;
        if (currentTextSize > MAX_TEXT_SIZE) {
            return MAX_TEXT_SIZE;
        } else if (currentTextSize < MIN_TEXT_SIZE) {
            return MIN_TEXT_SIZE;
        } else {
            mCurrentTextSize = currentTextSize;
            saveTextSize(currentTextSize);
            return currentTextSize;
        }
    }


    private void saveTextSize(float textSize) {
        // Stored in the activity's own preferences, so the size is shared by the song pages of
        // that activity.
        SharedPreferences textSizePreference = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = textSizePreference.edit();
        editor.putFloat(TEXT_SIZE, textSize);
        editor.apply();
    }

    private float getSavedTextSize() {
        SharedPreferences textSizePreference = getActivity().getPreferences(Context.MODE_PRIVATE);
        // 18 is used until a size has been saved.
        return textSizePreference.getFloat(TEXT_SIZE, 18);
    }


    private boolean getShowNotes() {
        // App-wide file, so every song page reads the same value; notes are hidden by default.
        SharedPreferences showNotesPreference = getContext().getApplicationContext().getSharedPreferences(SHOW_NOTES, Context.MODE_PRIVATE);
        return showNotesPreference.getBoolean(SHOW_NOTES, false);
    }

    private void saveShowNotes(boolean showNotes) {
        SharedPreferences showNotesPreference = getContext().getApplicationContext().getSharedPreferences(SHOW_NOTES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = showNotesPreference.edit();
        editor.putBoolean(SHOW_NOTES, showNotes);
        editor.apply();
    }


    //UPDATE APPBAR STUFF
    private void updateTitle(String title) {
        // The cast expects the hosting activity to be an AppCompatActivity with a support action
        // bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(title);
    }

    private void updateSubtitle(String favouriteMarker, String chord) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // spaces separate the favourite marker from the chord
        if (chord != null) {
            // The chord follows the favourite marker after a run of spaces. A null chord leaves
            // only the marker, which is empty for a song that is not a favourite.
            activity.getSupportActionBar().setSubtitle(favouriteMarker + "                  " + chord);
        } else {
            activity.getSupportActionBar().setSubtitle(favouriteMarker);
        }
    }


}
