/*
 * Loads the server end points at startup and stores them. For a stored login that is not a guest,
 * it then logs in again with the saved username and password. Request errors are turned into empty
 * streams, so the chain still reaches onComplete, and an HTTP error on login clears the stored
 * preferences. The networkDone processor joins that chain to a 1.5 second delay timer. The next
 * screen opens only after both have finished, and both subscriptions are cleared in onDestroy.
 */
package com.velralio.auth.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.models.EndPoints;
import com.velralio.landing.activities.FirstActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.data.models.User;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

import retrofit2.HttpException;

public class SplashActivity extends AppCompatActivity {

  private final CompositeDisposable disposables = new CompositeDisposable();
  /**
   * A BehaviorProcessor keeps its last value, so the zip in startSplashDelay gets the "done"
   * signal whether it arrives before or after the timer fires.
   */
  private final BehaviorProcessor<Boolean> networkDone = BehaviorProcessor.create();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Flowable<EndPoints> endpoints = ApiServiceProvider.createAppApiService()
        .getEndPoints()
        .onErrorResumeNext((Throwable throwable) -> Flowable.empty())
        .doOnNext(this::saveEndPoints);

    // a logged in user who is not a guest is logged in again after the end points are loaded
    Flowable<User> login = UserPreferences.getInstance().isLoggedIn()
        ? !UserPreferences.getInstance().isGuest() ? ApiServiceProvider.createAuthApiService()
            .loginByUsername(UserPreferences.getInstance().getUserName(),
                UserPreferences.getInstance().getPassword())
            .doOnNext(this::saveUser)
            .onErrorResumeNext((Throwable throwable) -> handleEndPointsError(throwable))
        : Flowable.empty()
        : Flowable.empty();

    // concat subscribes to the login stream only after the end points stream completes.
    // doOnSubscribe starts the delay timer at the same moment the network work starts.
    disposables.add(Flowable.concat(endpoints, login)
        .subscribeOn(Schedulers.io())
        .doOnSubscribe(this::startSplashDelay)
        .doOnComplete(this::onComplete)
        .subscribe());
  }

  @Override protected void onDestroy() {
    disposables.clear();
    super.onDestroy();
  }

  /**
   * This handles errors from the login request. An HTTP error response clears UserPreferences,
   * which the later isLoggedIn check reads. Other errors, such as a lost connection, leave the
   * stored login in place. Either way the result is an empty stream, so the chain completes
   * normally.
   */
  private <T> Publisher<T> handleEndPointsError(Throwable throwable) {
    if (throwable instanceof HttpException) {
      UserPreferences.getInstance().clear();
    }
    return Flowable.empty();
  }

  private void onComplete() {
    networkDone.onNext(true);
  }

  private void startSplashDelay(Subscription __) {
    // zipWith emits once it has both the single timer tick and the first networkDone value, so the
    // later of the two decides the timing. If the network finishes at 400 ms, the screen opens at
    // 1500 ms; if it finishes at 3000 ms, it opens at 3000 ms.
    disposables.add(Flowable.timer(1500, TimeUnit.MILLISECONDS)
        .zipWith(networkDone, (tick, done) -> tick)
        .map(tick -> UserPreferences.getInstance().isLoggedIn())
        .subscribe(this::openNextScreen));
  }

  private void openNextScreen(Boolean loggedIn) throws Exception {
    Intent intent = new Intent(this, loggedIn ? LandingActivity.class : FirstActivity.class);
    startActivity(intent);
    // Finishing the splash screen keeps back navigation from returning to it.
    finish();
  }

  private void saveUser(User user) {
    UserPreferences.getInstance().saveUser(user, UserPreferences.getInstance().getPassword());
  }

  private void saveEndPoints(EndPoints endPoints) {
    String api = endPoints.getRestApi();
    String restApi = api.endsWith("/") ? api : api + "/";
    UserPreferences.getInstance().setRestApi(restApi);
    UserPreferences.getInstance()
        .getPrefs()
        .edit()
        .putString("host", endPoints.getHost())
        .apply();
    UserPreferences.getInstance()
        .getPrefs()
        .edit()
        .putString("chatApi", endPoints.getChatApi())
        .apply();
  }
}
