package com.velralio.contest;

import com.velralio.AppHost;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.movies.data.models.Film;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Setup and probes shared by the contest and contacts tests; users, films and entries are made through the app's API. */
public final class Fixtures {

    private Fixtures() {}

    public static User signUp(AppServer server, String phone, String name) throws Exception {
        return AppHost.signUp(server, phone, name, "pw-" + name);
    }

    /** Makes the user the logged-in one, as a saved login would. */
    public static void login(User user) {
        AppHost.logIn(user, "pw-" + user.getName());
    }

    /** Creates a film of the logged-in user and, when category is not null, sends it to the contest. */
    public static long film(String name, String category) throws Exception {
        Film film = ApiServiceProvider.createMoviesApiService()
                .createFilm(Collections.singletonMap("name", name)).execute().body();
        if (category != null) {
            ApiServiceProvider.createCompetitionApiService().sendFileForCompetition(category, film.getId()).blockingFirst();
        }
        return film.getId();
    }

    /** Shows LandingActivity and taps the bottom navigation item; returns the fragment the tab shows. */
    public static Fragment tab(int itemId) {
        AppCompatActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        idle();
        landing.findViewById(itemId).performClick();
        idle();
        return landing.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The view of the row at position, after laying the list out tall enough to hold it. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The message of the dialog shown last, or null when it has none. */
    public static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static int rows(Uri uri, String selection, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false on timeout. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets the requests and loads still running (a second page, a stored list) finish. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
