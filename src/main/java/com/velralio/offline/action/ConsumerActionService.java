/*
 * Drains the pending-action queue one action at a time. processNextAction scans ActionPending rows
 * in query order, resolves each row's ids through ActionStore, and hands the first resolvable row
 * to the class named in class_name, which must be an ActionHandler. The busy flag marks an
 * asynchronous action in flight. onActionCompleted deletes the row, clears busy and moves straight
 * on to the next row, while onActionRetry only clears busy and leaves the row for the next start
 * of the service.
 */
package com.velralio.offline.action;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.velralio.app.common.NetworkUtils;
import com.velralio.db.DbContract;
import com.velralio.offline.file.ConsumerFileSenderService;

public class ConsumerActionService extends IntentService{
    /**
     * Set just before an action executes and cleared by the listener, on going offline and in
     * lifecycle callbacks, so a new intent does not start a second action while one awaits its
     * callback.
     */
    private boolean busy = false;
    private ActionListener listener = new ActionListener() {
        @Override
        public void onActionCompleted(long pendingId) {
            ActionStore
                    .getInstance(ConsumerActionService.this)
                    .context
                    .getContentResolver()
                    .delete(DbContract.ActionPending.CONTENT_URI,
                            "_id = ?",
                            new String[]{String.valueOf(pendingId)});
            busy = false;
            // Chains to the next row from inside the callback, so processing continues on
            // whichever thread delivered it, not the IntentService worker.
            processNextAction();
        }

        @Override
        public void onActionRetry() {
            busy = false;
        }
    };

    public ConsumerActionService() {
        super(ConsumerActionService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // While busy, the intent is dropped; queued rows are reached through the completion chain
        // or a later start.
        if (!busy) {
            processNextAction();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        busy = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        busy = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        busy = false;
    }

    private void processNextAction() {
        Cursor cursor = getContentResolver().query(DbContract.ActionPending.CONTENT_URI,
                null, null, null, null);
        if (cursor != null) {
            int id, type;
            String className, content, baseContent;
            // The loop stops at the first runnable row, and each unresolvable row before it starts
            // ConsumerFileSenderService, possibly several times in one pass.
            while (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("_id"));
                type = cursor.getInt(cursor.getColumnIndex("action_type"));
                className = cursor.getString(cursor.getColumnIndex("class_name"));
                content = cursor.getString(cursor.getColumnIndex("action_content"));
                baseContent = ActionStore
                        .getInstance(ConsumerActionService.this)
                        .resolveBaseId(type, content);
                if (!TextUtils.isEmpty(baseContent)) {
                    executeAction(id, baseContent, className, type);
                    break;
                } else {
                    startService(new Intent(this, ConsumerFileSenderService.class));
                }
            }
            cursor.close();
        }
    }

    private void executeAction(long pendingId, String baseContent, String className, int type) {
        // Without a network nothing runs and the row stays queued for a later start of the
        // service.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            busy = false;
            return;
        }
        try {
            // The stored class is built by reflection and needs an accessible no-argument
            // constructor; on any failure here, or when the class is not an ActionHandler, busy is
            // left as it was and the row stays queued.
            Object o = Class.forName(className).newInstance();
            if (o instanceof ActionHandler) {
                // busy must be set before execute because ActionHandler can call onActionCompleted
                // synchronously on a JSON error, which clears busy and chains on; setting it
                // afterwards would leave busy true.
                busy = true;
                ((ActionHandler)o).execute(this, pendingId, baseContent, listener, type);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each handler must call exactly one of these per action: completed removes the pending row by
     * the id passed in, and retry keeps it.
     */
    public interface ActionListener {
        void onActionRetry();

        void onActionCompleted(long actionId);
    }
}
