/*
 * Shows the user's video clips from the local clip table in a list, keeps that table in step with
 * the server, and handles selecting, previewing, editing, sharing, sending and deleting clips. A
 * CursorLoader reads the clip rows and feeds onClipsLoaded, which puts the clips the user has
 * selected at the top before handing the list to the adapter. loadClips fetches the server list
 * and writes it into the database on an io thread. Row taps go through onClipAction and swipe-menu
 * buttons through actionClickListener. Edit and share may start FileDownloadService, whose reply
 * arrives on the event bus only while the fragment is resumed.
 */
package com.velralio.movies.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.BusProvider;
import com.velralio.app.common.Navigator;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.ShareUtil;
import com.velralio.app.utils.UiHelper;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.contacts.activities.SendToActivity;
import com.velralio.db.ClipsEnum;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.filmcreator.activities.FilmCreatorActivity;
import com.velralio.media.playback.MediaUtils;
import com.velralio.media.playback.ModelCursor;
import com.velralio.movies.adapters.ClipsAdapter;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.payloads.ClipDownloadedEvent;
import com.velralio.movies.media.ClipCleanup;
import com.velralio.movies.media.GalleryLauncher;
import com.velralio.movies.media.VideoProcessor;
import com.velralio.movies.services.FileDownloadService;
import com.velralio.tabs.tab.BaseFragment;
import com.velralio.tabs.tab.TabTitleProvider;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class ClipsFragment extends BaseFragment implements TabTitleProvider {
	
	/**
	 * Icons for the swipe menu, handed to the adapter together with actionClickListener; the
	 * integer tag read there picks the action, and only tags 0 to 3 have a branch.
	 */
	private static final int[] clipActionIcons = new int[] { R.drawable.edit_clip,
			R.drawable.share_my_films, R.drawable.share, R.drawable.ic_trash, R.drawable.ic_contacts_close };
	private ClipsAdapter clipsAdapter;
	/**
	 * Set after saveClips. A value of -1 means it is read from the layout manager on the next
	 * selection.
	 */
	private int lastVisiblePosition;
	/**
	 * Copy of the loader result taken before selected clips are moved, so indexes here follow the
	 * loader's newest-first order.
	 */
	private List<Clip> allClips;
	/**
	 * Counts how often the "select clip" toast has been shown; it stops at 3.
	 */
	private int selectionHintCount;
	/**
	 * Read from the fragment arguments; when true the loader query also drops auto-delete clips
	 * and clips without a server clip_id.
	 */
	private boolean excludeAutoDeleteClips;
	/**
	 * Clips selected by the user, in the order they were selected; kept across loader reloads so
	 * onClipsLoaded can put them back on top.
	 */
	private List<Clip> selectedClips;
	/**
	 * Created on the first share in downloadAndShare and reused afterwards.
	 */
	private VideoProcessor videoProcessor;
	
	@BindView(R.id.rv_movies) RecyclerView mRecyclerView;
	@BindView(R.id.swipe_refresh) SwipeRefreshLayout mRefresh;
	
	/**
	 * Options menu callbacks run only because of setHasOptionsMenu, and selectedClips must exist
	 * before the loader first delivers rows.
	 */
	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			excludeAutoDeleteClips = getArguments().getBoolean("exclude_autodelete_clips", false);
		}
		selectedClips = new ArrayList<>();
	}
	
	@Override public void onResume() {
		super.onResume();
		// Registration is paired with onPause, so ClipDownloadedEvent is received only while the
		// fragment is resumed.
		BusProvider.getInstance().register(this);
	}
	
	@Override public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_movies, container, false);
		
		// The bound views are null until this call and are cleared again through unbinder.
		unbinder = ButterKnife.bind(this, view);
		
		return view;
	}
	
	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Loader id 2 is destroyed in onDestroyView with the same id, so each new view starts a
		// fresh query.
		getLoaderManager().initLoader(2, null, loaderCallbacks);
		clipsAdapter = new ClipsAdapter(selectClickListener, clipActionIcons, actionClickListener);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(clipsAdapter);
		
		new SwipeActionCallback().attach(mRecyclerView);
		mRefresh.setOnRefreshListener(refreshListener);
		
		// Also called by pull-to-refresh; the server list is synced into the database that the
		// loader reads.
		loadClips();
	}
	
	@Override public void onDestroyView() {
		super.onDestroyView();
		getLoaderManager().destroyLoader(2);
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/*Editor result.*/
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			String pathToClip = data.getStringExtra("url");
			// Defaults of -1 apply when the editor omits an extra; parentId -1 then matches no
			// row.
			long parentId = data.getLongExtra("clip_id", -1);
			String thumbPath = data.getStringExtra("thumb_path");
			int duration = data.getIntExtra("duration", -1);
			String type = "IMAGE";
			// A missing "type" extra counts as video.
			if (data.getBooleanExtra("type", true)) {
				type = "VIDEO";
			}
			/*Update parent clip as edited.*/
			ContentValues values = new ContentValues();
			// Marking the parent as edited hides it from the loader, whose query keeps only rows
			// with is_edited = 0.
			values.put("is_edited", 1);
			LocalContentStore.getInstance(getActivity()).context.getContentResolver()
					.update(DbContract.Clip.CONTENT_URI, values, "_id = ?",
							new String[] { String.valueOf(parentId) });
			ClipCleanup.deleteClipOffline(getActivity(), parentId);
			// Only results whose path contains "Editor" are moved from the editor folder to the
			// clip folder and stored as a new clip.
			if (pathToClip.contains("Editor")) {
				String newPath = MediaUtils.moveFile(MediaPaths.editorDir, MediaPaths.clipDir,
						MediaUtils.getFileName(pathToClip));
				MediaUtils.insertClip(getActivity(), thumbPath, newPath, duration, type.equals("VIDEO"), 0);
			}
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
			showProgress();
			GalleryLauncher.openPickedVideo(data.getData(), this);
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				if (data.hasExtra("media.path")) {
					String mediaPath = data.getStringExtra("media.path");
					if (TextUtils.isEmpty(mediaPath)) {
						// An empty path extra falls back to the path kept by CapturedData.
						mediaPath = CapturedData.getInstance().getCapturedDataPath();
					}
					//register in db
					Context context = getActivity();
					// Only the extension decides: "a.mp4" or a path without an image extension
					// counts as video, "a.jpg" as an image.
					boolean isVideo = !mediaPath.endsWith("jpeg") && !mediaPath.endsWith("jpg") && !mediaPath.endsWith("png");
					// The dependence passed to saveClipWithDependence is 2 for a video and 1 for
					// an image; images get a fixed duration of 5000 ms.
					int dependence = 2;
					int duration;
					if (isVideo) {
						duration = AppUtils.getVideoDuration(mediaPath);
					} else {
						duration = 5 * 1000;
						dependence = 1;
					}
					ContentValues values = new ContentValues();
					values.put("user_id", UserPreferences.getInstance().getUserId());
					values.put("username", UserPreferences.getInstance().getDisplayName());
					values.put("size", new File(mediaPath).length());
					values.put("auto_delete", false);
					values.put("created_date", System.currentTimeMillis());
					values.put("duration", duration);
					// clip_type follows CapturedData, not the extension check above.
					values.put("clip_type", CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");
					values.put("clip_dependence", ClipsEnum.CLIP.flag);
					values.put("media_path", mediaPath);
					if (isVideo) {
						// The thumbnail is a mini frame of the video written as a JPEG at quality
						// 100 to a new temp path; if no frame is returned the file stays empty,
						// and the path is stored even after an exception.
						String thumb = ImageUtils.newTempPhotoPath();
						OutputStream outputStream = null;
						try {
							outputStream = new FileOutputStream(thumb);
							Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Video.Thumbnails.MINI_KIND);
							if (bitmap != null) {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
							}
							outputStream.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						values.put("media_thumb", thumb);
					} else if (!CapturedData.getInstance().isVideo()) {
						values.put("media_thumb", mediaPath);
					}
					// The recipient list is a one-element JSON array holding the current user's
					// id.
					JSONArray sendToIds = new JSONArray();
					sendToIds.put(UserPreferences.getInstance().getUserId());
					values.put("send_to_ids", sendToIds.toString());
					if (LocalContentStore.getInstance(context).saveClipWithDependence(values, dependence)) {
						UiHelper.showToastRes(context, R.string.sent_successfully);
					} else {
						UiHelper.showToastRes(context, R.string.error_something_went_wrong);
					}
				}
			}
			hideProgress();
		}
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_clips, menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_create_film:
				// Selected clips are collected in adapter order, which puts them in the order they
				// were selected.
				List<Clip> clips = Flowable.fromIterable(clipsAdapter.clips)
						.filter(Clip::isSelected).toList().blockingGet();
				if (clips.size() > 0) {
					Intent intent = new Intent(getActivity(), FilmCreatorActivity.class);
					intent.putExtra("clips", new ArrayList<>(clips));
					// Request code 24 has no branch in onActivityResult.
					startActivityForResult(intent, 24);
					EventTracker.logEvent("vq_clips_create_film");
				} else {
					UiHelper.showAlertRes(R.string.text_create_film, R.string.select_clips, getActivity());
				}
				break;
			
			case R.id.action_attach_clip:
				Intent intent;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					intent = new Intent(Intent.ACTION_PICK);
					intent.setType("video/*");
				} else {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("video/*");
				}
				startActivityForResult(intent, 2);
				EventTracker.logEvent("vq_clips_attach_from_gallery");
				break;
		}
		// The superclass result is returned even for items handled here.
		return super.onOptionsItemSelected(item);
	}
	
	@Subscribe
	public void onClipDownloadedResponseEvent(ClipDownloadedEvent event) {
		// Position 9 comes from the share action's download request and position 10 from the edit
		// action's.
		if (event.position == 9) {
			ArrayList<Clip> clips = event.clips;
			if (clips != null && clips.size() > 0) {
				// The first downloaded clip is re-encoded and then shared; progress stays visible
				// until that finishes.
				downloadAndShare(clips.get(0).getMediaPath());
			} else {
				hideProgress();
				UiHelper.showToastRes(getActivity(), R.string.error_something_went_wrong);
			}
		} else if (event.position == 10) {
			// An empty event here only hides progress, with no message.
			hideProgress();
			if (event.clips != null && event.clips.size() != 0) {
				ArrayList<Clip> clips = event.clips;
				if (clips != null && clips.get(0) != null) {
					Navigator.openClipEditor(ClipsFragment.this, clips.get(0));
				}
			}
		}
	}
	
	private void loadClips() {
		disposables.add(ApiServiceProvider.createMoviesApiService().getClips()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new NetworkErrorSubscriber<List<Clip>>() {
					// onNext receives the whole server list at once.
					@Override public void onNext(List<Clip> clips) {
						// Results are observed on the main thread, so the database sync is moved
						// back to an io thread, and the last visible row is read on the main thread.
						disposables.add(Flowable.just(clips).subscribeOn(Schedulers.io())
								.doOnNext(list -> saveClips(list))
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(list -> lastVisiblePosition = getLastVisiblePosition()));
					}
					
					@Override public void onComplete() {
						super.onComplete();
						// The refresh spinner is stopped only on completion.
						mRefresh.setRefreshing(false);
					}
				}));
	}
	
	/**
	 * Runs on an io thread. It syncs CLIP rows and removes local ones missing from the server
	 * list.
	 */
	private void saveClips(List<Clip> clips) {
		// Syncs first and then removes local CLIP rows that are missing from the server list, both
		// with the CLIP flag and -1L.
		LocalContentStore.getInstance(getActivity()).syncClips(clips, ClipsEnum.CLIP.flag, -1L);
		ClipCleanup.removeUnlistedClips(getActivity(), clips, ClipsEnum.CLIP.flag, -1L);
	}
	
	private int getLastVisiblePosition() {
		// The cast relies on the LinearLayoutManager set in onViewCreated.
		return ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
	}
	
	//listeners
	private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> loadClips();
	
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
			// The bitwise test keeps rows whose clip_dependence has the CLIP bit set, whatever
			// other bits they carry; edited rows and non-video rows are excluded, and rows come
			// newest first.
			String selection = "(clip_dependence & " + ClipsEnum.CLIP.flag + ") = " + ClipsEnum.CLIP.flag
					+ " AND is_edited = 0 AND clip_type LIKE 'VIDEO'";
			if (excludeAutoDeleteClips) {
				selection += " AND clip_id IS NOT NULL AND auto_delete = 0";
			}
			CursorLoader loader = new CursorLoader(getActivity(), DbContract.Clip.CONTENT_URI, null, selection,
					null, "created_date desc");
			return loader;
		}
		
		@Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// ModelCursor turns the cursor rows into Clip objects and passes them to
			// onClipsLoaded.
			new ModelCursor(cursor).loadClips((list) -> onClipsLoaded(list));
		}
		
		@Override public void onLoaderReset(Loader<Cursor> loader) {
		}
		
		private void onClipsLoaded(List<Clip> list) {
			if (list != null) {
				// The copy is taken before any removal, so it keeps the loader order.
				allClips = new ArrayList<>(list);
				/*Remove selected clips from all*/
				int removeCount = 0;
				// Removes each loaded clip whose id matches a selected clip and stops once as many
				// clips as are selected have been removed; with nothing selected it stops at once.
				for (Iterator<Clip> iterator = list.iterator(); iterator.hasNext(); ) {
					/*Stop once every selected clip has been removed.*/
					if (removeCount == selectedClips.size()) {
						break;
					}
					Clip clip = iterator.next();
					for (int i = 0; i < selectedClips.size(); i++) {
						if (clip.getId().equals(selectedClips.get(i).getId())) {
							iterator.remove();
							removeCount++;
							break;
						}
					}
				}
				/*Put the selected clips back on the top.*/
				int insertAt = 0;
				// Selected clips go back at the front in selection order, e.g. loaded [A,B,C,D]
				// with selected [C,A] becomes [B,D] and then [C,A,B,D]. The instances from
				// selectedClips are inserted, so they keep their selected state.
				for (Clip clip : selectedClips) {
					list.add(insertAt++, clip);
				}
				clipsAdapter.setClips(list);
			}
		}
	};
	
	private View.OnClickListener selectClickListener = view -> onClipAction(view);
	
	private void onClipAction(View view) {
		// Finds the row of the tapped child view; the position is the row's current adapter index.
		RecyclerView.ViewHolder holder = mRecyclerView.findContainingViewHolder(view);
		int position = holder.getAdapterPosition();
		
		RecyclerView.ViewHolder swipedView = mRecyclerView
				.findViewHolderForAdapterPosition(clipsAdapter.selectedPosition);
		// Before any action, selectItem is applied again to the row at the adapter's
		// selectedPosition when that row is on screen.
		if (swipedView != null) {
			clipsAdapter.selectItem(swipedView, clipsAdapter.selectedPosition);
		}
		int id = view.getId();
		switch (id) {
			case R.id.imgMenu:
				// The menu icon opens the swipe actions of the tapped row.
				clipsAdapter.swipeItem(position, true);
				break;
			
			case R.id.imgClipSelected:
				Clip clip = clipsAdapter.getClip(position);
				// An auto-delete clip cannot be selected; the tap offers to preview it instead.
				if (clip.isAutoDelete()) {
					UiHelper.showTwoButtonDialog(getString(R.string.self_destruct),
							getString(R.string.auto_delete_clip_message),
							getString(R.string.yes), getString(R.string.no), getContext(),
							(dialogInterface, button) -> onAutoDeleteConfirmed(position, dialogInterface, button));
					return;
				}
				// The limit is checked against the count after the toggle. With 20 selected,
				// selecting one more gives 21 and shows the dialog without changing anything;
				// deselecting always passes.
				boolean wasSelected = clip.isSelected();
				//limit 20 clips
				List<Clip> selectedList = Flowable.fromIterable(clipsAdapter.clips).filter(Clip::isSelected).toList().blockingGet();
				int checkedCount = selectedList.size();
				if (wasSelected) {
					checkedCount--;
				} else {
					checkedCount++;
				}
				if (checkedCount > 20) {
					UiHelper.showMessageDialog(getActivity(), getString(R.string.title_limitation),
							getString(R.string.message_clip_selection_limit, 20));
					return;
				}
				clip.setSelected(!wasSelected);
				//time selection hint
				clipsAdapter.notifyItemChanged(position);
				// Read lazily when no value has been stored yet.
				if (lastVisiblePosition == -1) {
					lastVisiblePosition = getLastVisiblePosition();
				}
				if (!wasSelected) {
					/*Selected clips move to the top, so scroll there if the clip was in the visible part.*/
					if (position <= lastVisiblePosition) {
						((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
					} else {
						/*Otherwise show a hint a few times.*/
						if (selectionHintCount < 3) {
							UiHelper.showToast(getContext(), getString(R.string.select_clip));
							selectionHintCount++;
						}
					}
					// Every clip that becomes selected is recorded so onClipsLoaded can keep it on
					// top.
					selectedClips.add(clip);
					// newPosition ends as the number of selected clips minus one, e.g. 3 selected
					// including this one gives 2, the last slot of the selected block at the top.
					int newPosition = -1;
					for (Clip clip1 : clipsAdapter.clips) {
						if (clip1.isSelected()) {
							newPosition++;
						}
					}
					clipsAdapter.moveClip(position, newPosition);
					clipsAdapter.notifyItemMoved(position, newPosition);
				} else {
					// Index in loader order.
					int oldPosition = allClips.indexOf(clipsAdapter.getClip(position));
					// A clip leaving the first row makes the list scroll back to the top.
					if (position == 0) {
						((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
					}
					//move unselected clip to the previous non selected position
					int oldSelectedCount = Flowable.fromIterable(clipsAdapter.clips).filter(Clip::isSelected).toList().blockingGet().size();
					int currentTotal = clipsAdapter.clips.size();
					// Moves the clip just past the selected block, then sorts the unselected tail
					// in reverse of Clip's natural order. E.g. with [A,B,C] selected, deselecting
					// B gives count 2, B goes to index 2 and the tail from index 2 is re-sorted.
					clipsAdapter.moveClip(position, oldSelectedCount);
					Collections.sort(clipsAdapter.clips.subList(oldSelectedCount, currentTotal), Collections.reverseOrder());
					// The move is reported to the clip's index after the sort, and the rows from
					// the block's end are then redrawn.
					clipsAdapter.notifyItemMoved(position, clipsAdapter.clips.indexOf(clip));
					clipsAdapter.notifyItemRangeChanged(oldSelectedCount, currentTotal);
					selectedClips.remove(clip);
				}
				break;
			
			// Tap on the item itself
			case View.NO_ID:
				// A tap on the row itself, not on a child view with an id.
				previewClip(position);
				break;
		}
	}
	
	private void onAutoDeleteConfirmed(int position, DialogInterface dialogInterface, int button) {
		// Only the Yes button previews; the position was captured when the dialog opened.
		if (button == DialogInterface.BUTTON_POSITIVE) {
			previewClip(position);
		}
	}
	
	private void previewClip(int position) {
		Clip clip = clipsAdapter.getClip(position);
		ArrayList<Clip> clips = new ArrayList<>();
		clips.add(clip);
		// An auto-delete clip whose file is missing is previewed from a server media path; any
		// other clip opens the viewer with its local data.
		if (clip.getAutoDelete()) {
			if (!clip.isFileExist()) {
				List<Long> ids = new ArrayList<>();
				ids.add(clip.getId());
				disposables.add(ApiServiceProvider.createMoviesApiService().getClipsMediaPaths(ids)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribeWith(new NetworkErrorSubscriber<List<String>>() {
							@Override public void onNext(List<String> mediaPaths) {
								// The viewer opens only when the server returns a non-null first
								// path, which replaces the clip's media path.
								if (mediaPaths != null && !mediaPaths.isEmpty() && mediaPaths.get(0) != null) {
									clip.setMediaPath(mediaPaths.get(0));
									ArrayList<Clip> clipArrayList = new ArrayList<>();
									clipArrayList.add(clip);
									Navigator.openMediaViewer(getActivity(), clipArrayList);
								}
								
							}
							
							@Override public void onStart() {
								super.onStart();
								showProgress();
							}
							
							@Override public void onComplete() {
								super.onComplete();
								hideProgress();
								// After a completed fetch the local row of this auto-delete clip
								// is deleted.
								ClipCleanup.deleteClipOffline(getActivity(), clip.getDbID());
							}
						}));
			} else {
				Navigator.openMediaViewer(getActivity(), clips);
			}
		} else {
			Navigator.openMediaViewer(getActivity(), clips);
		}
		// Logged on every preview path, including the one still waiting for the server.
		EventTracker.logEvent("vq_clips_preview_clip");
	}
	
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			RecyclerView.ViewHolder holder = mRecyclerView.
					findContainingViewHolder(view);
			int position = holder.getAdapterPosition();
			// The adapter must tag each action view with an Integer; an untagged view would fail
			// this cast.
			int action = (int) view.getTag();
			Clip clip = clipsAdapter.getClip(position);
			switch (action) {
				case 0:
					// Edit opens the editor at once when the file is local; otherwise it needs a
					// network connection and starts a type 10 download that returns as event
					// position 10.
					if (clip.isFileExist()) {
						Navigator.openClipEditor(ClipsFragment.this, clip);
					} else {
						if (!NetworkUtils.isNetworkAvailable(getActivity())) {
							UiHelper.showToastRes(getActivity(), R.string.error_no_connection);
							break;
						}
						showProgress();
						startFileDownload(10, clip.getId(), clip.getType());
					}
					break;
				
				case 1:
					// Guests are asked to sign in instead of sending.
					if (UserPreferences.getInstance().isGuest()) {
						UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
						break;
					}
					Context context = getActivity();
					long dbId = clip.getDbID();
					Intent intent = new Intent(context, SendToActivity.class);
					intent.putExtra("share.clip", true);
					intent.putExtra("clip.db.id", dbId);
					context.startActivity(intent);
					EventTracker.logEvent("vq_clips_send_clip");
					break;
				
				case 2:
					// Progress is shown first and hidden again only on the offline path; a local
					// file is re-encoded and shared, and a remote one is downloaded as type 9 and
					// shared from the event.
					showProgress();
					if (clip.isFileExist()) {
						downloadAndShare(clip.getMediaPath());
					} else if (!NetworkUtils.isNetworkAvailable(getActivity())) {
						hideProgress();
						UiHelper.showToastRes(getActivity(), R.string.error_no_connection);
					} else {
						startFileDownload(9, clip.getId(), clip.getType());
					}
					EventTracker.logEvent("vq_clips_share_clip");
					break;
				
				case 3:
					// The database id is captured now and deleted only if the dialog is confirmed.
					long dbID = clip.getDbID();
					UiHelper.showTwoButtonDialog(getString(R.string.title_delete),
							getString(R.string.delete_clip_text),
							getString(R.string.yes), getString(R.string.no), getContext(),
							(dialogInterface, button) -> onDeleteConfirmed(dbID, dialogInterface, button));
					EventTracker.logEvent("vq_clips_remove_clip");
					break;
			}
			// The break statements above leave only the switch, so this reset runs after every
			// action.
			RecyclerView.ViewHolder swipedView = mRecyclerView.
					findViewHolderForAdapterPosition(clipsAdapter.selectedPosition);
			if (swipedView != null) {
				clipsAdapter.selectItem(swipedView, clipsAdapter.selectedPosition);
			}
		}
	};
	
	private void onDeleteConfirmed(long dbID, DialogInterface dialogInterface, int button) {
		// Only the Yes button deletes the row.
		if (button == DialogInterface.BUTTON_POSITIVE) {
			ClipCleanup.deleteClipOffline(getActivity(), dbID);
		}
	}
	
	private void startFileDownload(int type, long id, String clipMimeType) {
		Intent intent = new Intent(getActivity(), FileDownloadService.class);
		// The download type becomes the event position that onClipDownloadedResponseEvent branches
		// on: 10 for edit, 9 for share.
		intent.putExtra("DOWNLOAD_TYPE", type);
		intent.putExtra("clip_id", id);
		intent.putExtra("media_type", clipMimeType);
		getActivity().startService(intent);
	}
	
	private void downloadAndShare(String pathToShare) {
		if (videoProcessor == null) {
			videoProcessor = new VideoProcessor(getContext());
		}
		// Each finished step shows progress again; success shares the encoded output path, and an
		// error only hides progress without a message.
		videoProcessor.runEncodeCommand(pathToShare, new VideoProcessor.Callback2() {
			@Override public void onStepDone() {
				showProgress();
			}
			
			@Override public void onSuccess(String path) {
				hideProgress();
				ShareUtil.share(getActivity(), path);
			}
			
			@Override public void onError() {
				hideProgress();
			}
		});
	}
	
	public static ClipsFragment newInstance() {
		ClipsFragment fragment = new ClipsFragment();
		Bundle arguments = new Bundle();
		// This factory always turns the auto-delete filter off.
		arguments.putBoolean("exclude_autodelete_clips", false);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public final int getTitleRes() {
		return R.string.title_clips;
	}
}
