/*
 * Holds one shared instance that queues offline actions in the ActionPending table. It also
 * translates an action's local database row id into the server id needed to run it. enqueue
 * inserts the row tagged with ActionHandler's class name and then starts ConsumerActionService.
 * The service later calls resolveBaseId on each row's content before passing it to ActionHandler.
 */
package com.velralio.offline.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionStore {
    Context context;
    /**
     * Created lazily; the Context from the first call is kept, and contexts passed to later calls
     * are ignored.
     */
    private static ActionStore instance;

    private ActionStore(Context context) {
        this.context = context;
    }

    public static ActionStore getInstance(Context context) {
        if (instance == null) {
            instance = new ActionStore(context);
        }
        return instance;
    }

    /**
     * content must hold db_id, the local _id of a clip row for types 1, 2, 4 and 6 or of a film
     * row for types 3 and 5. The server id found there is added as base_id, e.g. type 2 with
     * {"db_id":12}, whose clip row holds clip_id 900, yields {"db_id":12,"base_id":900}. No row, a
     * non-positive id or an unknown type yields the empty string, which the service treats as not
     * yet runnable.
     */
    public final String resolveBaseId(int type, String content) {
        // on a parse error the content is returned unchanged
        String baseContent = content;
        long baseId, databaseId;
        JSONObject contentJson;
        try {
            contentJson = new JSONObject(content);
            databaseId = contentJson.getLong("db_id");
            switch (type) {
                case 4:
                case 6:
                case 2:
                case 1: {
                    // The cursor is closed on both branches before baseId is decided, whether or
                    // not a row matched.
                    Cursor cursor = LocalContentStore.getInstance(context).context.getContentResolver().query(
                            DbContract.Clip.CONTENT_URI,
                            new String[]{"clip_id"},
                            "_id = ?",
                            new String[]{String.valueOf(databaseId)},
                            null
                    );
                    if (cursor != null && cursor.moveToFirst()) {
                        baseId = cursor.getLong(cursor.getColumnIndex("clip_id"));
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        baseId = 0;
                    }
                    break;
                }

                case 5:
                case 3: {
                    Cursor cursor = LocalContentStore.getInstance(context).context.getContentResolver().query(
                            DbContract.Film.CONTENT_URI,
                            new String[]{"film_id"},
                            "_id = ?",
                            new String[]{String.valueOf(databaseId)},
                            null
                    );
                    if (cursor != null && cursor.moveToFirst()) {
                        baseId = cursor.getLong(cursor.getColumnIndex("film_id"));
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        baseId = 0;
                    }
                    break;
                }

                default: {
                    baseId = 0;
                }
            }
            // base_id is written or overwritten only for a positive id, so an unsynced row with
            // clip_id 0 is reported as not runnable.
            if (baseId > 0) {
                contentJson.put("base_id", baseId);
                baseContent = contentJson.toString();
            } else {
                baseContent = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return baseContent;
    }

    /**
     * refId is stored as action_type, the number ActionHandler switches on; the service is started
     * after every insert and does nothing extra if it is already busy.
     */
    public final void enqueue(int refId, String content) {
        ContentValues values = new ContentValues();
        values.put("action_content", content);
        values.put("action_type", refId);
        values.put("class_name", ActionHandler.class.getName());
        context.getContentResolver().insert(DbContract.ActionPending.CONTENT_URI, values);
        context.startService(new Intent(context, ConsumerActionService.class));
    }
}
