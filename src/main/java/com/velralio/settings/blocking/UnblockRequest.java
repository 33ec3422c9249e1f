/*
 * Holds the id of a user whose unblocking was requested.
 */
package com.velralio.settings.blocking;

public final class UnblockRequest {

    public Long userId;

    private boolean unblocking;

    public UnblockRequest(Long userId) {
        this.userId = userId;
        this.unblocking = false;
    }
}
