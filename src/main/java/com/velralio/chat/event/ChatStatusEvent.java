/*
 * Bus event carrying the online flag and receive-from-all setting from a chat status frame.
 */
package com.velralio.chat.event;

public final class ChatStatusEvent {

    public boolean receiveChatFromAll;
    public boolean online;

    public ChatStatusEvent(boolean online, boolean receiveChatFromAll) {
        this.online = online;
        this.receiveChatFromAll = receiveChatFromAll;
    }
}
