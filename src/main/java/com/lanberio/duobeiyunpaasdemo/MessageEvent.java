/*
 * Wraps a set of user strings in a public field, stored as given.
 */
package com.lanberio.duobeiyunpaasdemo;

import java.util.Set;

public class MessageEvent {
    public Set<String> userList;
    public MessageEvent(Set<String> userList){
        this.userList = userList;
    }
}
