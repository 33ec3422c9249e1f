package com.velralio.app.data;

/**
 * Bus event asking LandingActivity to check whether this app version must be updated.
 */
public final class ForceUpdateEvent {
}
