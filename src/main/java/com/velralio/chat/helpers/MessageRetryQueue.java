/*
 * Tracks outgoing socket messages by tracking id and, on the main looper, asks the server for
 * their delivery status after growing delays. scheduleRetry records the message and posts a
 * RetryRunnable. Each run sends a CHECKDELIVEREDSTATUS request and reschedules while the id stays
 * in pendingMessages, so cancelRetry ends the chain. resendFailed seeds the queue from stored
 * outgoing rows. All state lives in one eagerly created instance.
 */
package com.velralio.chat.helpers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velralio.db.DbContract;
import com.velralio.offline.file.ConsumerFileSenderService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageRetryQueue {

    private static MessageRetryQueue instance = new MessageRetryQueue();
    public final Map<String, String> pendingMessages = new HashMap<>();
    /**
     * Number of checks already scheduled per tracking id. cancelRetry and clearAll remove the
     * entries.
     */
    private final Map<String, Integer> retryCounts = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds to wait before each successive check. Its five entries match the limit of 5 in
     * scheduleRetry.
     */
    private static final int[] retryDelays = {3, 5, 10, 20, 30};
    private static final String[] messageColumns = {"message_id", "request_message", "type"};
    private static final String[] sentFailedArgs = {"0", "1"};

    private MessageRetryQueue() {

    }

    public static MessageRetryQueue getInstance() {
        return instance;
    }

    public final void scheduleRetry(String trackingId, String message) {

        // On the first call, count 0 is stored as 1 and index 0 waits 3 s. The fifth call stores 5
        // and waits 30 s. The sixth call sees 5 and cancels, so each id gets at most five checks.
        int count = retryCounts.containsKey(trackingId) ? retryCounts.get(trackingId) : 0;

        if (count >= 5) {
            cancelRetry(trackingId);
            return;
        }
        retryCounts.put(trackingId, ++count);
        pendingMessages.put(trackingId, message);

        // The decrement turns the stored count back into a zero-based index into retryDelays.
        RetryRunnable r = new RetryRunnable(--count, trackingId, message);

        handler.postDelayed(r, retryDelays[count] * 1000);
    }

    public final void resendFailed(Context context) {
        synchronized (this) {
            Cursor failedCursor = context.getContentResolver()
                    .query(DbContract.Conversation.CONTENT_URI,
                            messageColumns,
                            "sent_failed = ? AND self = ? ", sentFailedArgs, null);
            if (failedCursor != null) {
                while (failedCursor.moveToNext()) {
                    String trackingId = failedCursor.getString(failedCursor.getColumnIndex("message_id"));
                    String requestMessage = failedCursor.getString(failedCursor.getColumnIndex("request_message"));
                    String type = failedCursor.getString(failedCursor.getColumnIndex("type"));

                    // IMAGE/VIDEO rows with no stored request, as written by insertClipRow, start
                    // the file sender service instead, once per such row.
                    if ((type.equals("IMAGE") || type.equals("VIDEO")) && TextUtils.isEmpty(requestMessage)) {
                        Intent intent = new Intent(context, ConsumerFileSenderService.class);
                        context.startService(intent);
                        continue;
                    }

                    // Skipping ids that are already pending avoids posting a second runnable chain
                    // for the same id.
                    if (!pendingMessages.containsKey(trackingId)) {
                        scheduleRetry(trackingId, requestMessage);
                    }
                }
                failedCursor.close();
            }
        }
    }

    public final void cancelRetry(String trackingId) {
        pendingMessages.remove(trackingId);
        retryCounts.remove(trackingId);
    }

    public final void clearAll() {
        pendingMessages.clear();
        retryCounts.clear();
        // A null token removes every runnable this handler has posted.
        handler.removeCallbacksAndMessages(null);
    }

    final class RetryRunnable implements Runnable {

        String trackingId;
        String messageToSend;
        int count;

        public RetryRunnable(int count, String trackingId, String messageToSend) {
            this.trackingId = trackingId;
            this.messageToSend = messageToSend;
            this.count = count;
        }

        @Override
        public final void run() {
            // Once the id has been cancelled, the chain stops here, and removeCallbacks drops any
            // other posting of this instance.
            if (pendingMessages.containsKey(trackingId)) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", "CHECKDELIVEREDSTATUS");
                    json.put("tracking", trackingId);
                    ChatSocketManager.getInstance().send(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure ends the chain without rescheduling and leaves the id in
                    // pendingMessages.
                    return;
                }
                // Rescheduling bumps the count, so the call after the fifth check cancels the id.
                scheduleRetry(trackingId, messageToSend);
            } else {
                handler.removeCallbacks(this);
                cancelRetry(trackingId);
            }
        }
    }
}
