/*
 * Plays one of three bundled videos muted and looping inside a VideoView. newInstance stores the
 * video index in the arguments and the prepared callback on the instance. onCreate reads the
 * index, onCreateView picks the matching URI and starts playback. Once the player is prepared, its
 * volume is zeroed, looping turned on and the callback notified. onStop pauses and onResume
 * restarts the video.
 */
package com.velralio.landing.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.velralio.R;
import com.velralio.app.base.fragment.BaseFragment;
import com.velralio.landing.activities.FirstActivity;

@SuppressLint("ValidFragment")
public final class StartingVideoFragment extends BaseFragment {

  private View view;
  public MediaPlayer mediaPlayer;
  private FirstActivity activity;
  private VideoView videoView;
  private int videoId;
  private Uri firstVideoUri;
  private Uri secondVideoUri;
  private Uri thirdVideoUri;
  private VideoPreparedListener preparedListener;

  @SuppressLint("ValidFragmen") public static StartingVideoFragment newInstance(int viewId, VideoPreparedListener listener) {

    StartingVideoFragment fragment = new StartingVideoFragment();

    // The listener is kept in a field, not in the arguments, so only this instance carries it.
    fragment.preparedListener = listener;

    Bundle args = new Bundle();

    args.putInt("VideoId", viewId);

    fragment.setArguments(args);

    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      videoId = getArguments().getInt("VideoId");
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_starting_video, container, false);
    videoView = (VideoView) view.findViewById(R.id.videoView);
    // The URIs use the host activity's package name, so onAttach must have run first and the host
    // must be a FirstActivity, or the cast there throws.
    firstVideoUri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689472");
    secondVideoUri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689473");
    thirdVideoUri = Uri.parse("android.resource://" + activity.getPackageName() + "/2131689474");

    // An index other than 0, 1 or 2 sets no URI, so start has nothing to play.
    switch (videoId) {
      case 0:
        videoView.setVideoURI(firstVideoUri);
        break;

      case 1:
        videoView.setVideoURI(secondVideoUri);
        break;

      case 2:
        videoView.setVideoURI(thirdVideoUri);
        break;
    }

    videoView.setOnPreparedListener(onPreparedListener);
    videoView.setMediaController(null);
    videoView.start();
    return view;
  }

  private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

    @Override public void onPrepared(MediaPlayer mediaPlayer) {
      // The prepared player is stored in the public field. Any exception while configuring it is
      // printed and swallowed, and the callback below is then skipped.
      try {
        StartingVideoFragment.this.mediaPlayer = mediaPlayer;
        StartingVideoFragment.this.mediaPlayer.setVolume(0, 0);
        StartingVideoFragment.this.mediaPlayer.setLooping(true);
        StartingVideoFragment.this.mediaPlayer.start();

        if (preparedListener != null) {
          preparedListener.onVideoPrepared();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    activity = (FirstActivity) context;
  }

  @Override public void onStop() {
    super.onStop();
    videoView.pause();
  }

  @Override public void onResume() {
    super.onResume();
    videoView.start();
  }

  public interface VideoPreparedListener {
    void onVideoPrepared();
  }
}
