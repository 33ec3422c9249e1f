package com.velralio.contest.fragment;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.AnimationCallbackListener;
import com.velralio.app.common.ViewAnimations;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.ui.EndlessScrollListener;
import com.velralio.app.utils.UiHelper;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.contest.adapters.ContestAdapter;
import com.velralio.contest.data.models.CompetitionCategory;
import com.velralio.contest.data.models.CompetitionFilm;
import com.velralio.contest.data.models.ContestStep;
import com.velralio.contest.interaction.ClickableItem;
import com.velralio.contest.interaction.GestureListener;
import com.velralio.db.ClipsEnum;
import com.velralio.db.CursorMapper;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.media.playback.ModelCursor;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.movies.media.ClipCleanup;
import com.velralio.profile.activities.ProfileActivity;
import com.velralio.profile.data.models.User;
import com.velralio.tabs.tab.BaseFragment;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Holds the shared state of both modes: the current category, the paging offset, the server
 * category list and the report reasons, each filled in by its own request and read by the click,
 * gesture, loader and refresh handlers.
 */
public abstract class BaseContestFragment extends BaseFragment implements ClickableItem {

	@BindView(R.id.srl_contest)
	SwipeRefreshLayout mRefresh;
	/**
	 * Created in onViewCreated. Every list change goes through it, and the positions that click
	 * and gesture handlers capture are its adapter positions, which their async callbacks reuse
	 * when the reply arrives.
	 */
	ContestAdapter contestAdapter;
	@BindView(R.id.rv_contest)
	RecyclerView mRecyclerView;
	/**
	 * Server category list, null until loadCompetitionStep succeeds. In feed mode it starts with
	 * an "all categories" entry of id 0. The spinner and refresh handlers check it for null before
	 * indexing it or reloading.
	 */
	List<CompetitionCategory> categories;
	@BindView(R.id.spinner)
	Spinner mSpinner;
	/**
	 * Offset of the next feed page. It is reset to 0 whenever the list is replaced and grows by 25
	 * per extra page, so the pages start at 0, 25, 50 and so on.
	 */
	private int pageOffset;
	/**
	 * Category the list is filtered by, where 0 means all categories. It starts from the
	 * "category.id" argument and then follows the spinner selection.
	 */
	private int categoryId;
	/**
	 * One listener shared by the avatar, small vote, follow and report views of every row,
	 * dispatched by view id.
	 */
	private View.OnClickListener itemClickListener = (v) -> {
		// The clicked view is a child of a row, so the containing ViewHolder gives the row, and
		// its adapter position selects the film used by every branch below.
		ViewHolder viewHolder = mRecyclerView.findContainingViewHolder(v);
		int position = viewHolder.getAdapterPosition();
		CompetitionFilm film = contestAdapter.getFilm(position);

		switch (v.getId()) {
		case R.id.imgAvatar:
			// Guests get the sign-in prompt instead of a profile; the same check guards the vote
			// and follow branches.
			if (UserPreferences.getInstance().isGuest()) {
				UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
			} else {
				Intent i = new Intent(getActivity(), ProfileActivity.class);
				Bundle bundle = new Bundle();
				UserPreferences userPreferences2 = UserPreferences.getInstance();
				// if select me, we show our profile
				if (userPreferences2.getUserId() != film.getUserId()) {
					bundle.putLong("contact.id", film.getUserId());
				}
				i.putExtras(bundle);
				startActivity(i);
			}
			break;
		case R.id.imgVoteSmall:
			if (UserPreferences.getInstance().isGuest()) {
				UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
				break;
			}
			// A film already voted by this user is refused on the client with an alert, and no
			// request is sent.
			if (film.getVoted()) {
				UiHelper.showAlertRes(R.string.title_tab_contest, R.string.already_voted_error_message,
						getActivity());
				break;
			}
			// Same vote request as onDoubleTap. subscribeOn(newThread) runs each vote on a fresh
			// thread, and the reply is handled on the main thread.
			disposables.add(ApiServiceProvider.createCompetitionApiService().voteCompetition(film.getCategory(), film.getFilmId())
					.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new NetworkErrorSubscriber() {
						@SuppressWarnings("unchecked")
						@Override
						public void onStart() {
							super.onStart();
							ViewHolder viewHolder1 = mRecyclerView.findViewHolderForAdapterPosition(position);
							ImageView view = contestAdapter.getBigVote(viewHolder1);
							if (view != null) {
								ViewAnimations.AnimationCallback callback = new ViewAnimations.AnimationCallback() {

									@Override
									public void onStart() {
										view.setVisibility(View.VISIBLE);
									}

									@Override
									public void onEnd() {
										view.setVisibility(View.GONE);
									}
								};
								// Fades the big vote icon from fully opaque to transparent over
								// 600 ms; the callback shows it at the start and hides it at the
								// end.
								ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
								animator.setDuration(600);
								animator.addListener(new AnimationCallbackListener(callback));
								animator.start();
							}
						}

						@Override
						public void onNext(Object t) {
							// A reply with an error status does not throw on its own, so it is
							// passed to onError as an HttpException to get the subscriber's shared
							// error handling.
							if (!((Response) t).isSuccessful()) { onError(new HttpException((Response) t)); return; }
							// Updates the row locally instead of reloading it, for example 12
							// votes become 13 and the row is marked voted so a second vote is
							// refused.
							contestAdapter.getFilm(position).setVotes(film.getVotes() + 1);
							contestAdapter.getFilm(position).setVoted(true);
							contestAdapter.notifyItemChanged(position);
							EventTracker.logFacebookEvent("vq_contest_vote_clip", null);
						}
					}));
			break;
		case R.id.addContact:
			if (UserPreferences.getInstance().isGuest()) {
				UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
			} else {
				if (film.isFollowingUser()) {
					UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
					break;
				}
				// Follows the film's author. The reply is the followed user, and it is both shown
				// and saved as a local contact.
				disposables.add(ApiServiceProvider.createContactsApiService().addContact(film.getUserId()).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread()).subscribeWith(new NetworkErrorSubscriber() {
							@Override
							public void onNext(Object o) {
								User user = (User) o;
								String userName;
								// Uses the display name when one is set and falls back to the
								// account name otherwise.
								if (!TextUtils.isEmpty(user.getDisplayName())) {
									userName = user.getDisplayName();
								} else {
									userName = user.getName();
								}
								// The message format takes the name twice, so the same userName
								// fills both slots.
								UiHelper.showAlertDialog(getString(R.string.alert_title_following),
										String.format(getString(R.string.alert_message_following), userName, userName),
										getActivity(), null);

								contestAdapter.getFilm(position).setFollowingUser(true);
								contestAdapter.notifyItemChanged(position);
								// Saves the followed user locally after the row has been updated.
								LocalContentStore.getInstance(getActivity()).saveContact(user);
								EventTracker.logFacebookEvent("vq_contest_follow_user", null);
							}
						}));
			}
			break;
		case R.id.imgReport:
			final Context context = getActivity();
			// Report reasons come from loadReportCategories, so until that request succeeds a tap
			// on the report icon does nothing.
			if (this.reportReasons != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				// The title and the prompt are built in code as two centered black text views
				// stacked vertically, and the pair is used as the dialog's custom title.
				LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.VERTICAL);
				TextView tvTitle = new TextView(context);
				tvTitle.setText(R.string.report);
				tvTitle.setPadding(10, 50, 10, 10);
				tvTitle.setGravity(Gravity.CENTER);
				tvTitle.setTextColor(Color.BLACK);
				tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
				tvTitle.setTextSize(20);

				TextView tvMessage2 = new TextView(context);
				tvMessage2.setText(R.string.why_are_you_reporting);
				tvMessage2.setPadding(10, 16, 10, 10);
				tvMessage2.setGravity(Gravity.CENTER);
				tvMessage2.setTextColor(Color.BLACK);
				tvMessage2.setTextSize(14);

				ll.addView(tvTitle);
				ll.addView(tvMessage2);

				builder.setCustomTitle(ll);

				// The dialog's rows come from an ArrayAdapter over reportReasons, so the clicked
				// row index position1 is also the index of the chosen reason in that list.
				android.content.DialogInterface.OnClickListener listener = (di, position1) -> {
					sendReport2(film.getFilmId(), film.getUserId(), di, position1);
				};

				// The "cancel" text sits on the positive button with no listener, so that button
				// only closes the dialog.
				AlertDialog dialog2 = builder.setAdapter(new ArrayAdapter<>(context, R.layout.contest_spinner_row,
						this.reportReasons), listener).setPositiveButton(R.string.cancel, null).create();

				dialog2.show();
			}
			break;
		default:
		}
	};
	/**
	 * Shared with touchListener: each touch stores the touched row view here, so that the tap
	 * callbacks, which receive only a MotionEvent, can find the row.
	 */
	private GestureListener gestureTarget;
	private GestureDetector gestureDetector;
	/**
	 * Loader 1 reads stored contest films for the current category, and loader 2 reads the stored
	 * category rows that fill the spinner.
	 */
	private LoaderCallbacks<Cursor> loaderCallbacks = new LoaderCallbacks<Cursor>() {

		@NonNull
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Id 1 builds the film query, and any other id (2 here) reads all category rows.
			if (id == 1) {
				String categoryName;

				if (categories != null) {
					// The stored film rows keep the category name, not its id, so the name is
					// looked up in the server list. blockingSingle needs exactly one category
					// whose id equals categoryId; with none or with several it throws.
					categoryName = Flowable.fromIterable(categories).filter((c) -> matchesCategory(c)).blockingSingle()
							.getName();
				} else {
					categoryName = "";
				}

				String selection;
				String[] selectionArgs;

				// Id 0 means all categories, so only the CONTEST type is filtered. For example,
				// categoryId 3 named "Drama" adds category = "Drama".
				if (categoryId == 0) {
					selection = "type = ? ";
					selectionArgs = new String[] { "CONTEST" };
				} else {
					selection = "type = ?  AND category = ?";
					selectionArgs = new String[] { "CONTEST", categoryName };
				}

				// Newest films come first, ordered by add_date descending.
				return new CursorLoader(getActivity(), DbContract.Film.CONTENT_URI, null, selection, selectionArgs,
						"add_date desc");
			} else {
				return new CursorLoader(getActivity(), DbContract.Category.CONTENT_URI, null, null, null, null);
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			ModelCursor modelCursor = new ModelCursor(data);

			// Film results arrive through a callback and replace the whole adapter content; the
			// category branch below runs only for the other loader. The stored films are the
			// contest feed, so the winners list (not stored) does not show them.
			if (loader.getId() == 1) {
				if (!isClickable()) modelCursor.loadCompetitionFilms((films) -> {
					showFilms(films);
				});
				return;
			}

			// Rebuilds CompetitionCategory objects from the category_id and category_name columns
			// that loadCompetitionStep wrote.
			List<CompetitionCategory> categoryList = new ArrayList<>();
			Cursor cursor = modelCursor.getWrappedCursor();
			if (cursor.moveToFirst()) {
				do {
					CompetitionCategory category = new CompetitionCategory();
					category.setId(modelCursor.getInt(modelCursor.getColumnIndex("category_id")));
					category.setName(
							modelCursor.getString(modelCursor.getColumnIndex("category_name")));
					categoryList.add(category);
				} while (cursor.moveToNext());
			}
			// add the "all categories" entry when items are not clickable
			if (!isClickable()) {
				// Adds the "all categories" row only if the stored list does not already start
				// with id 0. For example, stored [0 All, 3 Drama] stays as it is, while stored [3
				// Drama] becomes [0 All, 3 Drama].
				if (categoryList.size() > 0 && categoryList.get(0).getId() != 0) {
					categoryList.add(0, new CompetitionCategory(0, getString(R.string.all_category)));
				}
			}

			// load spinner for categories
			List<String> categories = Flowable.fromIterable(categoryList).map(CompetitionCategory::getName).toList()
					.blockingGet();
			// The local names list shadows the categories field. It keeps the order of
			// categoryList, so a spinner position also indexes categoryList.
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.contest_spinner_row_title,
					categories);
			adapter.setDropDownViewResource(R.layout.contest_spinner_row);
			mSpinner.setAdapter(adapter);

			int position = 0;
			if (categoryList.size() > 0) {
				// Finds the spinner row for the current categoryId so the spinner reopens on the
				// category being shown, or on the first row when no row has it (the winners list
				// has no "all categories" row).
				CompetitionCategory c = Flowable.fromIterable(categoryList).filter((candidate) -> matchesCategory(candidate))
						.blockingFirst(new CompetitionCategory(0, getString(R.string.all_category)));

				// If indexOf finds no matching row it returns -1, and Math.max turns that into row
				// 0.
				position = Math.max(0, categoryList.indexOf(c));

				mSpinner.setSelection(position);
			}
		}

		// A category matches when its id equals the current categoryId, with 0 matching the "all
		// categories" entry.
		private boolean matchesCategory(CompetitionCategory c) throws Exception {
			return c.getId() == categoryId;
		}

		// Replaces the whole adapter content with the films read from the store and stops the
		// refresh spinner.
		private void showFilms(List<CompetitionFilm> films) throws Exception {
			contestAdapter.clearFilms();
			contestAdapter.addFilms(films);
			mRefresh.setRefreshing(false);
		}

		@Override
		public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		}
	};
	/**
	 * Any selection, including the spinner's first one, restarts the stored-film loader and
	 * refetches page one from the server.
	 */
	private OnItemSelectedListener spinnerListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Indexes the server list by spinner position. The two line up when the spinner rows
			// are the stored copy of this list in the same order, with the same "all categories"
			// entry at 0 in feed mode.
			if (categories != null) {
				// select category id
				CompetitionCategory category = categories.get(position);
				categoryId = category.getId();
				// reload the films of the selected category
				getLoaderManager().restartLoader(1, null, loaderCallbacks);
			}

			// make a request to load all movies
			pageOffset = 0;
			// The scroll listener is reset together with pageOffset, so that the next load-more
			// after a replace asks for offset 25 again.
			scrollListener.reset();
			getAllFilms(true);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	/**
	 * Runs before the detector. Storing the view first is what lets the tap callbacks fired by
	 * this same event find the right row.
	 */
	private OnTouchListener touchListener = (v, event) -> {
		gestureTarget.targetView = v;
		return gestureDetector.onTouchEvent(event);
	};
	/**
	 * Single tap opens clips and double tap votes. The detector confirms a single tap only when no
	 * second tap follows, so a double tap does not also open the viewer.
	 */
	private OnDoubleTapListener doubleTapListener = new OnDoubleTapListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Uses the row view stored by touchListener, since the MotionEvent alone does not say
			// which row was tapped.
			final ViewHolder viewHolder = mRecyclerView.findContainingViewHolder(gestureTarget.targetView);
			final int position = viewHolder.getAdapterPosition();
			CompetitionFilm film = contestAdapter.getFilm(position);

			final long filmId = film.getFilmId();
			final long userId = film.getUserId();

			LocalContentStore store = LocalContentStore.getInstance(getActivity());
			// Looks the film up in the local store by server film id to find clips already saved
			// for it.
			Cursor cursor = store.context.getContentResolver().query(DbContract.Film.CONTENT_URI, null,
					"film_id = ?", new String[] { String.valueOf(filmId) }, null);
			Film film2;
			if (cursor != null && cursor.moveToFirst()) {
				film2 = CursorMapper.getInstance().toFilm(store.context, cursor);
			} else {
				film2 = null;
			}
			if (cursor != null) {
				cursor.close();
			}
			// A film that is not stored (e.g. a winner) has no local clips.
			ArrayList<Clip> clips = film2 == null ? new ArrayList<>() : LocalContentStore.getInstance(getActivity()).getClipsByIds(film2.getId(),
					film2.getLocalId());

			// Local clips are used as they are, with no network call. Otherwise the clips are
			// fetched, shown and then saved for the next tap.
			if (clips.size() > 0) {
				// prepareClip changes each Clip in place and returns it, so the mapped list holds
				// the same objects with their local paths set.
				clips = new ArrayList<>(Flowable.fromIterable(clips).map(BaseContestFragment::prepareClip).toList()
						.blockingGet());
				openClipPreview(clips);
				incrementViewCount(filmId, position);
			} else {
				// load clips
				disposables.add(ApiServiceProvider.createMoviesApiService().getFilmClips(filmId).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread()).subscribeWith(new NetworkErrorSubscriber() {
							// Shows progress while the clips download; both onNext and onError
							// hide it again.
							@Override
							public void onStart() {
								super.onStart();
								showProgress();
							}

							@Override
							public void onNext(Object t) {
								ArrayList<Clip> clips = (ArrayList<Clip>) t;
								List<Clip> preparedClips = Flowable.fromIterable(clips)
										.map(BaseContestFragment::prepareClip).toList().blockingGet();
								hideProgress();
								openClipPreview(new ArrayList<>(preparedClips));
								incrementViewCount(filmId, position);
								// Saves the fetched list with the CONTEST flag and the author's
								// id. prepareClip changed these same objects, so the saved clips
								// carry the updated media paths.
								LocalContentStore.getInstance(getActivity()).saveFilmClips(filmId, clips,
										ClipsEnum.CONTEST.flag, userId);
							}

							@Override
							public void onError(Throwable e) {
								hideProgress();
								super.onError(e);
							}
						}));
			}
			// Returning false leaves the event unconsumed.
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Finds the row the same way as onSingleTapConfirmed, from the view recorded at touch
			// time.
			final ViewHolder viewHolder = mRecyclerView.findContainingViewHolder(gestureTarget.targetView);
			final int position = viewHolder.getAdapterPosition();
			CompetitionFilm film = contestAdapter.getFilm(position);

			if (UserPreferences.getInstance().isGuest()) {
				UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
				return false;
			}
			// a film can be voted only once
			if (film.getVoted()) {
				UiHelper.showAlertRes(R.string.title_tab_contest, R.string.already_voted_error_message,
						getActivity());
				return false;
			}
			// Same vote flow as the small vote icon: the animation plays on subscribe, and the
			// count is raised by one and the row marked voted only on a successful reply.
			disposables.add(ApiServiceProvider.createCompetitionApiService().voteCompetition(film.getCategory(), film.getFilmId())
					.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new NetworkErrorSubscriber() {
						@Override
						public void onStart() {
							super.onStart();
							ViewHolder viewHolder1 = mRecyclerView.findViewHolderForAdapterPosition(position);
							ImageView view = contestAdapter.getBigVote(viewHolder1);
							// both normal and double tap, will execute this code
							if (view != null) {
								ViewAnimations.AnimationCallback callback = new ViewAnimations.AnimationCallback() {

									@Override
									public void onStart() {
										view.setVisibility(View.VISIBLE);
									}

									@Override
									public void onEnd() {
										view.setVisibility(View.GONE);
									}
								};

								ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
								animator.setDuration(600);
								animator.addListener(new AnimationCallbackListener(callback));
								animator.start();
							}
						}

						@Override
						public void onNext(Object t) {
							if (!((Response) t).isSuccessful()) { onError(new HttpException((Response) t)); return; }
							contestAdapter.getFilm(position).setVotes(film.getVotes() + 1);
							contestAdapter.getFilm(position).setVoted(true);
							contestAdapter.notifyItemChanged(position);
							EventTracker.logFacebookEvent("vq_contest_vote_clip", null);
						}
					}));
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	};

	/**
	 * Only attached in feed mode. onLoadMore asks for the next page and shows the adapter's
	 * loading state on its last item until the page arrives.
	 */
	private EndlessScrollListener scrollListener = new EndlessScrollListener() {
		@Override
		public void onLoadMore() {
			// Moves to the next page of 25, the page size getAllFilms requests, for example from 0
			// to 25.
			pageOffset += 25;
			contestAdapter.loading = true;
			contestAdapter.notifyItemChanged(contestAdapter.getItemCount() - 1);

			getAllFilms(false);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// Parallax for the top row only: it is shifted down by half of how far it has scrolled
			// up. A top of -101 gives 101 / 2 = 50 in integer division.
			View firstView = recyclerView.getChildAt(0);
			if (firstView != null) {
				int firstChildPosition = recyclerView.getChildAdapterPosition(firstView);
				if (firstChildPosition == 0) {
					// vertical we are using half of the Scroll
					firstView.setTranslationY(-firstView.getTop() / 2);
				}
			}
		}
	};

	/**
	 * Report reason texts, null until loadReportCategories succeeds. The report dialog lists them
	 * and sendReport2 reads the chosen one by index.
	 */
	private List<String> reportReasons;

	/**
	 * Pull-to-refresh restarts paging from page one and retries whichever setup requests have not
	 * yet succeeded.
	 */
	private OnRefreshListener refreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			// make a request to load all movies
			pageOffset = 0;
			scrollListener.reset();

			// Without a category list the step and categories are loaded again. Otherwise only the
			// first page of films is fetched.
			if (categories == null) {
				loadCompetitionStep();
			} else {
				getAllFilms(true);
			}

			if (reportReasons == null) {
				loadReportCategories();
			}
		}
	};

	/**
	 * Reads the initial category from the arguments before any view or loader exists.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			Bundle args = getArguments();
			// A missing "category.id" gives 0, which means all categories.
			categoryId = args.getInt("category.id", 0);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contest_new, container, false);
		unbinder = ButterKnife.bind(this, rootView);

		return rootView;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Film loader (1) and category loader (2). Both share loaderCallbacks, which branches on
		// the loader id.
		getLoaderManager().initLoader(1, null, loaderCallbacks);
		getLoaderManager().initLoader(2, null, loaderCallbacks);

		// The mode from isClickable() goes into the adapter, and the same value decides below
		// whether paging is enabled.
		contestAdapter = new ContestAdapter(isClickable(), getClickListener(), itemClickListener, touchListener);

		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		mRecyclerView.setAdapter(contestAdapter);

		// The winners list is fetched in one request, so only the feed gets the load-more
		// listener.
		if (!isClickable()) {
			mRecyclerView.addOnScrollListener(scrollListener);
		}

		mRefresh.setOnRefreshListener(this.refreshListener);

		// The selection listener is attached in a later message on the spinner's queue, after this
		// setup has finished.
		mSpinner.post(this::bindSpinnerListener);

		// The detector reports taps to GestureListener and double-tap events to doubleTapListener;
		// touchListener feeds it each row touch.
		gestureTarget = new GestureListener();
		gestureDetector = new GestureDetector(getActivity(), gestureTarget);
		gestureDetector.setOnDoubleTapListener(doubleTapListener);

		// No films are requested here: getAllFilms runs from the spinner selection or from a
		// refresh.
		loadCompetitionStep();
		loadReportCategories();
	}

	private void bindSpinnerListener() {
		mSpinner.setOnItemSelectedListener(spinnerListener);
	};

	/**
	 * Two chained requests: the current competition step, then that step's categories, which are
	 * kept in the field and written to the local category table.
	 */
	private void loadCompetitionStep() {
		disposables.add(ApiServiceProvider.createCompetitionApiService().getCurrentCompetitionStep().subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribeWith(new NetworkErrorSubscriber() {
					@Override
					public void onStart() {
						super.onStart();
						showProgress();
					}

					@Override
					public void onNext(Object t) {
						// The categories request is started only from this onNext, so it always
						// uses the id of the step just received.
						ContestStep step = (ContestStep) t;
						disposables.add(ApiServiceProvider.createCompetitionApiService().getCompetitionCategories(step.getId())
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribeWith(new NetworkErrorSubscriber() {
									@Override
									public void onNext(Object t) {
										ArrayList<CompetitionCategory> catList = (ArrayList<CompetitionCategory>) t;
										// The field and catList are the same list, so the "all
										// categories" entry added next is also in the field at
										// index 0, in line with the stored rows.
										categories = catList;
										if (!isClickable()) {
											catList.add(0, new CompetitionCategory(0, getString(R.string.all_category)));
										}

										// save categories
										LocalContentStore store = LocalContentStore.getInstance(getContext());

										Context context = getActivity();
										ContentResolver contentResolver = context.getContentResolver();
										// Deletes all category rows before inserting, so the table
										// holds only the latest list, in the server's order.
										contentResolver.delete(DbContract.Category.CONTENT_URI, null, null);

										for (CompetitionCategory cat : catList) {
											ContentValues values = new ContentValues();
											values.put("category_id", cat.getId());
											values.put("category_name", cat.getName());
											contentResolver.insert(DbContract.Category.CONTENT_URI, values);
										}
									}

									// On failure of either request the refresh spinner and the
									// progress are both stopped, so the screen does not stay busy.
									@Override
									public void onError(Throwable e) {
										super.onError(e);
										mRefresh.setRefreshing(false);
										hideProgress();
									}
								}));
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						mRefresh.setRefreshing(false);
						hideProgress();
					}
				}));
	}

	/**
	 * replace = true loads page one and replaces the list, while false appends the page at
	 * pageOffset. Callers reset pageOffset to 0 before passing true.
	 */
	private void getAllFilms(final boolean replace) {
		if (isClickable()) {
			// Winners mode ignores pageOffset and makes a single request for categoryId, with 100
			// as its second argument, and nothing is stored locally.
			disposables.add(ApiServiceProvider.createCompetitionApiService()
					.getCurrentCompetitionWinnersByCategory(categoryId, 100)
					.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new NetworkErrorSubscriber() {
						@Override
						public void onNext(Object t) {
							List<CompetitionFilm> films = (List<CompetitionFilm>) t;

							// On replace the adapter is cleared and scrolled to the top before the
							// new films are added.
							if (replace) {
								contestAdapter.clearFilms();
								mRecyclerView.smoothScrollToPosition(0);
							}

							contestAdapter.addFilms(films);
							mRefresh.setRefreshing(false);
						}

						@Override
						public void onComplete() {
							super.onComplete();
							mRefresh.setRefreshing(false);
							hideProgress();
						}
					}));
		} else {
			Flowable<List<CompetitionFilm>> request;

			// Category 0 uses the all-categories endpoint; any other id filters by category. Both
			// request 25 films from pageOffset.
			if (categoryId == 0) {
				request = ApiServiceProvider.createCompetitionApiService().getFilesForCompetition(pageOffset,
						25);
			} else {
				request = ApiServiceProvider.createCompetitionApiService().getFilesForCompetitionByCategory(categoryId, pageOffset,
						25);

			}

			// Each film received is first stored locally and its clips synced; only then is the
			// adapter updated.
			disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new NetworkErrorSubscriber() {
						@Override
						public void onNext(Object t) {
							List<CompetitionFilm> films = (List<CompetitionFilm>) t;

							Context context = getActivity().getApplicationContext();
							LocalContentStore store = LocalContentStore.getInstance(getContext());

							for (CompetitionFilm film : films) {
								// prepare data
								ContentValues values = new ContentValues();
								values.put("film_id", film.getFilmId());
								values.put("user_id", film.getUserId());
								values.put("username", film.getUsername());
								values.put("name", film.getName());
								values.put("duration", film.getDuration());
								values.put("views", film.getViews());
								values.put("thumbnail", film.getThumbnail());
								values.put("avatar", film.getAvatar());
								values.put("type", "CONTEST");
								values.put("category", film.getCategory());
								values.put("competition_date", film.getCompetitionDate());
								values.put("add_date", film.getAddDate());
								values.put("votes", film.getVotes());
								values.put("voted", film.getVoted());
								values.put("following_user", film.isFollowingUser());

								// accessType is written only when it is non-empty, so an update
								// keeps the stored value when the server sends none.
								if (!TextUtils.isEmpty(film.getAccessType())) {
									values.put("accessType", film.getAccessType());
								}

								// Upsert by server film id: an existing row is updated in place
								// and a new film is inserted. If the query returns no cursor,
								// nothing is written for that film.
								Cursor cursor = context.getContentResolver().query(DbContract.Film.CONTENT_URI,
										null, "film_id = ?",
										new String[] { String.valueOf(film.getFilmId()) }, null);

								if (cursor != null) {

									if (cursor.moveToFirst()) {
										context.getContentResolver().update(DbContract.Film.CONTENT_URI, values,
												"film_id = ?",
												new String[] { String.valueOf(film.getFilmId()) });
									} else {
										context.getContentResolver().insert(DbContract.Film.CONTENT_URI, values);
									}

									cursor.close();
								}

								// Clips are synced only when the film has some. Clip files with
								// the CONTEST flag and this user id that are not in the list are
								// then removed.
								if (film.getClipsList() != null && film.getClipsList().size() > 0) {

									store.syncClips(film.getClipsList(), ClipsEnum.CONTEST.flag, film.getUserId());
									ClipCleanup.removeUnlistedClips(context, film.getClipsList(),
											ClipsEnum.CONTEST.flag, film.getUserId());
								}

							}

							if (replace) {
								// Runs for a first page only, after every film of it is stored: a
								// later page does not list the films already shown.
								ClipCleanup.removeUnlistedCompetitionFilms(context, films, "CONTEST");
								contestAdapter.clearFilms();
								mRecyclerView.smoothScrollToPosition(0);
							} else {
								// An appended page turns off the adapter's loading state on its
								// last item before the new films are added.
								contestAdapter.loading = false;
								contestAdapter.notifyItemChanged(contestAdapter.getItemCount() - 1);
							}

							contestAdapter.addFilms(films);
							mRefresh.setRefreshing(false);
						}

						@Override
						public void onError(Throwable e) {
							super.onError(e);
							// A failed extra page also turns the loading state off. A failed
							// replace leaves the list as it was.
							if (!replace) {
								contestAdapter.loading = false;
								contestAdapter.notifyItemChanged(contestAdapter.getItemCount() - 1);
							}
						}

						// Stops the refresh spinner and hides progress once the request completes,
						// which also hides the progress shown by loadCompetitionStep.
						@Override
						public void onComplete() {
							super.onComplete();
							mRefresh.setRefreshing(false);
							hideProgress();
						}
					}));
		}
	}

	/**
	 * Points a clip at its local file when one exists, e.g. id 42 gives clipDir + "42.mp4"; other
	 * clips keep their media path.
	 */
	private static Clip prepareClip(Clip clip) throws Exception {
		if (clip.isFileExist()) {
			clip.setMediaPath(MediaPaths.clipDir + clip.getId() + ".mp4");
		}
		return clip;
	}

	/**
	 * Passes the list as a Serializable extra under "clips" and logs the preview event after
	 * starting the viewer.
	 */
	private void openClipPreview(ArrayList<Clip> clips) {
		Intent intent = new Intent(getActivity(), MediaViewerActivity.class);
		intent.putExtra("clips", clips);
		startActivity(intent);

		EventTracker.logEvent("vq_contest_preview_clip");
	}

	/**
	 * Tells the server the film was viewed. On success the row's local count goes up by one, for
	 * example 40 to 41, so the list is not reloaded.
	 */
	void incrementViewCount(final long filmId, final int position) {
		disposables.add(ApiServiceProvider.createCompetitionApiService().increaseFilmViewCount(filmId).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribeWith(new NetworkErrorSubscriber() {
					@Override
					public void onNext(Object t) {
						if (!((Response) t).isSuccessful()) { onError(new HttpException((Response) t)); return; }
						CompetitionFilm film = contestAdapter.getFilm(position);
						film.setViews(film.getViews() + 1);
						contestAdapter.notifyItemChanged(position);
					}
				}));
	}

	/**
	 * Stores the report reasons; until this succeeds the report icon does nothing, and a refresh
	 * retries while they are null.
	 */
	private void loadReportCategories() {
		disposables.add(ApiServiceProvider.createCompetitionApiService().getReportCategory().subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribeWith(new NetworkErrorSubscriber() {

					@Override
					public void onNext(Object t) {
						List<String> list = (List<String>) t;
						reportReasons = list;
					}
				}));
	}

	/**
	 * position is the row chosen in the report dialog, whose adapter was built from reportReasons,
	 * so it selects the reason text sent with the film and user ids.
	 */
	private void sendReport2(final long filmId, final long userId, DialogInterface di, int position) {
		String reason = reportReasons.get(position);

		disposables.add(ApiServiceProvider.createCompetitionApiService().sendReport(filmId, userId, reason).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribeWith(new NetworkErrorSubscriber() {
					@Override
					public void onNext(Object t) {
						if (!((Response) t).isSuccessful()) { onError(new HttpException((Response) t)); return; }
						UiHelper.showAlertDialog(getString(R.string.report), getString(R.string.report_successfully),
								getActivity(), null);
					}
				}));
	}

}
