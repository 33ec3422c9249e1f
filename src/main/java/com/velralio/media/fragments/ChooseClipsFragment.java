/*
 * Lists the user's video clips from the clips content provider, newest first, and lets the user
 * select or preview them, reporting each selection change to mediaListener. Only rows that are not
 * edited and not auto-deleted are listed. A CursorLoader feeds rows through ModelCursor into clips
 * and the adapter, and taps inside a row are routed by view id either to selection or to a
 * preview. The gallery button picks an external video (request 27), resolves it to a file path,
 * stores it in the shared CapturedData singleton and opens the clip editor (request 28). When the
 * editor returns OK, the path read back from CapturedData is inserted as a new clip with its
 * thumbnail and duration.
 */
package com.velralio.media.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.FilePathResolver;
import com.velralio.app.utils.UiHelper;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.db.ClipsEnum;
import com.velralio.db.DbContract;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.media.playback.MediaUtils;
import com.velralio.media.playback.ModelCursor;
import com.velralio.movies.adapters.ClipsAdapter;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseClipsFragment extends BaseMediaFragment {

	/**
	 * Adapter index of the most recently tapped selection toggle, or -1 until the first tap. Only
	 * single-choice mode reads it, to find the clip to unselect.
	 */
	private int selectedPosition = -1;
	/**
	 * Replaced as a whole on each loader delivery and handed to the same adapter, so click
	 * positions index this list.
	 */
	private List<Clip> clips;
	@BindView(R.id.rv_movies)
	RecyclerView mRecyclerView;

	@BindView(R.id.btn_add_from_gallery)
	Button mAddFromExternal;

	private boolean singleChoice;
	private ClipsAdapter clipsAdapter;
	/**
	 * Called by FilePathResolver with the resolved local path and the original content uri once a
	 * gallery pick has been resolved.
	 */
	private FilePathResolver.PathCallback pickListener = (videoPath, uri) -> {
		openClipEditor(videoPath, uri);
	};

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Keeps rows whose clip_dependence has the CLIP bit set, whatever other bits it holds.
			// With a flag of 4, for example, a value of 6 gives 6 & 4 = 4 and matches, while 2
			// gives 0 and is dropped.
			String selection = "(clip_dependence & " + String.valueOf(ClipsEnum.CLIP.flag) + ") = "
					+ String.valueOf(ClipsEnum.CLIP.flag)
					+ " AND is_edited = 0 AND auto_delete = 0 AND clip_type LIKE 'VIDEO'";
			return new CursorLoader(getActivity(), DbContract.Clip.CONTENT_URI, null, selection, null,
					"created_date desc");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			clips = new ModelCursor(data).getClips();
			clipsAdapter.setClips(clips);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}
	};

	public ChooseClipsFragment() {
		// Required empty public constructor
	}

	private View.OnClickListener clickListener = view -> {
		onClipAction(view);
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it clips and selectedPosition, across configuration
		// changes; onViewCreated still runs again for each new view.
		setRetainInstance(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_choose_clips, container, false);
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(getString(R.string.title_clips));
		getLoaderManager().initLoader(1, null, loaderCallbacks);
		Bundle bundle = getArguments();
		// getArguments() must not be null here. Both flags default to false when absent, which
		// means multi-choice with the gallery button shown.
		singleChoice = bundle.getBoolean("media.single.choice", false);
		boolean excludeExternalSources = bundle.getBoolean("exclude.external.sources", false);
		mAddFromExternal.setVisibility(excludeExternalSources ? View.GONE : View.VISIBLE);
		clipsAdapter = new ClipsAdapter(clickListener);
		mRecyclerView.setAdapter(clipsAdapter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
	}

	/**
	 * One listener is shared by all rows, so the row is found from the clicked view. The
	 * imgClipSelected toggle changes selection, and any other clicked view opens a preview.
	 */
	private void onClipAction(View view) {
		RecyclerView.ViewHolder holder = mRecyclerView.findContainingViewHolder(view);
		final int position = holder.getAdapterPosition();
		int id = view.getId();
		if (id == R.id.imgClipSelected) {
			if (singleChoice) {
				// In single-choice mode the earlier clip, if still selected, is toggled back and
				// reported first.
				// Tapping the same clip again skips this and only toggles it.
				if (selectedPosition >= 0 && selectedPosition != position
						&& clips.get(selectedPosition).isSelected()) {
					final Clip first = clips.get(selectedPosition);
					first.setSelected(!first.isSelected());
					clipsAdapter.notifyItemChanged(selectedPosition);
					mediaListener.onClipSelected(first);
				}
			}
			// Select the clip
			Clip clip = clips.get(position);
			// In single-choice mode, tapping 2 selects clip 2. Tapping 5 next first unselects and
			// reports 2, then selects 5, and tapping 5 again just unselects it. In multi-choice
			// mode every tap only toggles its own clip.
			clip.setSelected(!clip.isSelected());
			clipsAdapter.notifyItemChanged(position);
			mediaListener.onClipSelected(clip);
			selectedPosition = position;
		} else {
			// Preview the clip
			Clip clip = clips.get(position);
			// The viewer takes a list under "clips", so the single clip is wrapped in an
			// ArrayList.
			final ArrayList<Clip> clipArrayList = new ArrayList<>();
			clipArrayList.add(clip);
			Intent i = new Intent(getActivity(), MediaViewerActivity.class);
			i.putExtra("clips", clipArrayList);
			startActivity(i);
			EventTracker.logEvent("vq_clips_preview_clip");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 27 is the gallery pick started by addClip. Path resolution finishes in pickListener, so
		// the progress indicator stays up until openClipEditor hides it.
		if (requestCode == 27 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			if (activity != null) {
				activity.showProgress();
			}
			FilePathResolver.resolvePath(getActivity(), uri, pickListener);
		} else if (requestCode == 28 && resultCode == Activity.RESULT_OK) {
			// 28 is the editor started by openClipEditor. The clip path is read from CapturedData,
			// not from the result Intent, and an empty path inserts nothing.
			final String capturedDataPath = CapturedData.getInstance().getCapturedDataPath();
			if (!TextUtils.isEmpty(capturedDataPath)) {
				final String thumbnailPath = MediaUtils.saveVideoThumbnail(capturedDataPath);
				final int duration = AppUtils.getVideoDuration(capturedDataPath);
				MediaUtils.insertClip(getActivity(), thumbnailPath, capturedDataPath, duration, true, 0);
			}
		}
	}

	@OnClick(R.id.btn_add_from_gallery)
	public void addClip() {
		final Intent target;
		// API 19 is KitKat: older devices use ACTION_PICK and newer ones ACTION_GET_CONTENT. Both
		// return the chosen uri to onActivityResult with request code 27.
		if (Build.VERSION.SDK_INT < 19) {
			target = new Intent(Intent.ACTION_PICK);
		} else {
			target = new Intent(Intent.ACTION_GET_CONTENT);
		}
		target.setType("video/*");
		startActivityForResult(target, 27);
		EventTracker.logEvent("vq_clips_attach_from_gallery");
	}

	/**
	 * An empty path or a zero-length file shows an error toast and stops, and a path ending in
	 * jpeg, jpg or png returns without a message. Any other path is stored in CapturedData for
	 * trimming, and the editor is opened for request 28.
	 */
	private void openClipEditor(String videoPath, Uri uri) {
		if (activity != null) {
			activity.hideProgress();
		}
		final Intent intent = new Intent(getActivity(), ClipEditorActivity.class);
		intent.putExtra("attached.from.gallery", true);
		if (TextUtils.isEmpty(videoPath)) {
			UiHelper.showToastRes(getActivity(), R.string.error_something_went_wrong);
			return;
		}
		// These CapturedData values are set before the file checks below, so they remain set even
		// when the method returns early.
		CapturedData.getInstance().setCapturedDataPath(videoPath);
		CapturedData.getInstance().setCapturedDataPathForTrim(videoPath);
		CapturedData.getInstance().setVideo(true);
		if (new File(videoPath).length() <= 0) {
			UiHelper.showToast(getActivity(), getString(R.string.error_something_went_wrong));
			return;
		} else if (!videoPath.endsWith("jpeg") && !videoPath.endsWith("jpg") && !videoPath.endsWith("png")) {

		} else {
			return;
		}

		CapturedData.getInstance().setVideo(true);
		intent.putExtra("media.path", videoPath);
		intent.putExtra("from.chat", true);
		startActivityForResult(intent, 28);
	}

}
