package com.velralio.settings.data.models;

/**
 * Body of the block request, for example {"reason":"Block"}.
 */
public class BlockUser {

    private String reason;

    public BlockUser(String reason) {
        this.reason = reason;
    }
}
