package com.lanberio.duobeiyunpaasdemo;

/**
 * One line of the chat list: a join/leave notice or a chat message.
 */
public class ChatMessage {
    public String userName;
    public String message;
    public int type;
    /**
     * For a join/leave line: true joined, false left.
     */
    public boolean online;
    private boolean isChat;

    //加入/离开频道
    public ChatMessage(String userName, int type, boolean online) {
        this.userName = userName;
        this.type = type;
        this.online = online;
        this.isChat = false;
    }

    //聊天消息
    public ChatMessage(String userName, String message) {
        this.userName = userName;
        this.message = message;
        this.isChat = true;
    }

    public String getText() {
        if (isChat) {
            return userName + ": " + message;
        }
        return userName + (online ? " 加入了频道" : " 离开了频道");
    }
}
