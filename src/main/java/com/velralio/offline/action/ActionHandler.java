/*
 * Runs one queued offline action against the movies API and reports its outcome to
 * ConsumerActionService.ActionListener. The type number picks the call: 2 deletes a clip, 1
 * removes a clip from the user's film, 3 deletes a film, 4 and 6 share a clip through the plain or
 * chat endpoint, and 5 shares a film. content is the JSON returned by ActionStore.resolveBaseId,
 * carrying base_id and, for shares, the share fields. For types 1 to 6, a JSON error or an HTTP
 * 400 or 404 completes the action, so the listener deletes its row, while other HTTP errors and
 * network failures ask for a retry. Calls are enqueued asynchronously, so execute returns before
 * the outcome arrives.
 */
package com.velralio.offline.action;

import android.content.Context;

import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.db.ClipsEnum;
import com.velralio.db.LocalContentStore;
import com.velralio.movies.data.api.MoviesAPIService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActionHandler {
    /**
     * id is the pending row's id and is handed back through onActionCompleted so the service can
     * delete that row; a type outside 1 to 6 returns without calling the listener at all.
     */
    public final void execute(final Context context, final long id, String content, final ConsumerActionService.ActionListener listener, int type) {
        switch (type) {
            // delete clip
            case 2: {
                final long clipId;
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    clipId = jsonObject.getLong("base_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onActionCompleted(id);
                    return;
                }
                MoviesAPIService apiService = ApiServiceProvider.createMoviesApiService();
                Call<Void> callDeleteFile = apiService.deleteFile(clipId);
                callDeleteFile.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // The CLIP flag is cleared locally as soon as any HTTP response arrives,
                        // success or error, but not when the call fails with no response.
                        LocalContentStore.getInstance(context)
                                .applyDependence(clipId, ClipsEnum.CLIP.flag, false);
                        if (response.isSuccessful()) {
                            listener.onActionCompleted(id);
                        } else {
                            int responseCode = response.code();
                            // 400 and 404 are treated as final, so the row is dropped; any other
                            // status leaves it queued for a later pass.
                            if (responseCode == 404 || responseCode == 400) {
                                listener.onActionCompleted(id);
                            } else {
                                // Retry only clears the service's busy flag; the row stays in
                                // ActionPending until the service is next started.
                                listener.onActionRetry();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        listener.onActionRetry();
                    }
                });
                break;
            }

            // delete file from own film
            case 1: {
                final long clipId;
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    clipId = jsonObject.getLong("base_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onActionCompleted(id);
                    return;
                }
                MoviesAPIService apiService = ApiServiceProvider.createMoviesApiService();
                final Call<Void> callDeleteFile = apiService.deleteFileFromMyFilm(clipId);
                callDeleteFile.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Here the LIVE flag is cleared only on success or on 400/404, so a
                        // retryable error leaves local state unchanged until an attempt finishes.
                        if (response.isSuccessful()) {
                            LocalContentStore
                                    .getInstance(context)
                                    .applyDependence(clipId, ClipsEnum.LIVE.flag, false);
                            listener.onActionCompleted(id);
                        } else {
                            int responseCode = response.code();
                            if (responseCode == 404 || responseCode == 400) {
                                LocalContentStore
                                        .getInstance(context)
                                        .applyDependence(clipId, ClipsEnum.LIVE.flag, false);
                                listener.onActionCompleted(id);
                            } else {
                                listener.onActionRetry();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        listener.onActionRetry();
                    }
                });
                break;
            }

            // delete own film
            case 3: {
                final long filmId;
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    filmId = jsonObject.getLong("base_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onActionCompleted(id);
                    return;
                }
                MoviesAPIService apiService = ApiServiceProvider.createMoviesApiService();
                Call<Void> callDeleteFile = apiService.deleteFilm(filmId);
                callDeleteFile.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response.isSuccessful()) {
                            // The local film row is deleted only on success; on 400 or 404 the
                            // action is dropped but the local film row is left in place.
                            LocalContentStore.getInstance(context).deleteFilm(filmId);
                            listener.onActionCompleted(id);
                        } else {
                            int responseCode = response.code();
                            if (responseCode == 404 || responseCode == 400) {
                                listener.onActionCompleted(id);
                            } else {
                                listener.onActionRetry();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        listener.onActionRetry();
                    }
                });
                break;
            }

            // Share actions are delegated to helpers with the same completion rules but extra
            // fields parsed from content.
            case 4: {
                shareClip2(id, content, listener);
                break;
            }

            case 6: {
                shareChatClip2(id, content, listener);
                break;
            }

            case 5: {
                shareFilm2(id, content, listener);
                break;
            }

        }
    }

    /**
     * Requires base_id, a boolean auto.delete and a send.to array of user ids, and any missing key
     * completes the action unsent. For example, {"base_id":42,"auto.delete":true,"send.to":[7,9]}
     * becomes shareClip(42, true, [7, 9]).
     */
    private void shareClip2(final long id, String content, final ConsumerActionService.ActionListener listener) {
        final long clipId;
        final boolean autoDelete;
        final List<Long> users = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            clipId = jsonObject.getLong("base_id");
            autoDelete = jsonObject.getBoolean("auto.delete");
            JSONArray array = jsonObject.getJSONArray("send.to");
            // Ids keep their array order; an empty array gives an empty list, and the API is still
            // called.
            for (int i = 0; i < array.length(); i++){
                users.add(array.getLong(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onActionCompleted(id);
            return;
        }

        MoviesAPIService apiService = ApiServiceProvider.createMoviesApiService();
        Call<Void> callShareClip = apiService.shareClip(clipId, autoDelete, users);
        callShareClip.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    listener.onActionCompleted(id);
                } else {
                    int responseCode = response.code();
                    if (responseCode == 404 || responseCode == 400) {
                        listener.onActionCompleted(id);
                    } else {
                        listener.onActionRetry();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                listener.onActionRetry();
            }
        });
    }

    /**
     * Parses the same fields as shareClip2 and differs only in calling the chat share endpoint.
     */
    private void shareChatClip2(final long id, String content, final ConsumerActionService.ActionListener listener) {
        final long clipId;
        final boolean autoDelete;
        final List<Long> users = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            clipId = jsonObject.getLong("base_id");
            autoDelete = jsonObject.getBoolean("auto.delete");
            JSONArray array = jsonObject.getJSONArray("send.to");
            for (int i = 0; i < array.length(); i++){
                users.add(array.getLong(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onActionCompleted(id);
            return;
        }
        MoviesAPIService apiService = ApiServiceProvider.createMoviesApiService();
        Call<Void> callShareChatClip = apiService.shareChatClip(clipId, autoDelete, users);
        callShareChatClip.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    listener.onActionCompleted(id);
                } else {
                    int responseCode = response.code();
                    if (responseCode == 404 || responseCode == 400) {
                        listener.onActionCompleted(id);
                    } else {
                        listener.onActionRetry();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                listener.onActionRetry();
            }
        });
    }

    /**
     * Needs only base_id and send.to; no auto.delete flag is read for films.
     */
    private void shareFilm2(final long id, String content, final ConsumerActionService.ActionListener listener) {
        final long filmId;
        final List<Long> users = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(content);
            filmId = jsonObject.getLong("base_id");
            JSONArray array = jsonObject.getJSONArray("send.to");
            for (int i = 0; i < array.length(); i++){
                users.add(array.getLong(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onActionCompleted(id);
            return;
        }
        MoviesAPIService moviesAPIService = ApiServiceProvider.createMoviesApiService();
        Call<Void> callShareFilm = moviesAPIService.shareFilm(filmId, users);
        callShareFilm.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    listener.onActionCompleted(id);
                } else {
                    int responseCode = response.code();
                    if (responseCode == 404 || responseCode == 400) {
                        listener.onActionCompleted(id);
                    } else {
                        listener.onActionRetry();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                listener.onActionRetry();
            }
        });
    }
}
