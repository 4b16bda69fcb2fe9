/*
 * Callback that receives an integer result code after a message send.
 */
package com.lanberio.duobeiyunpaasdemo.live.impl;

public interface SendMessageCallback {
    void sendCallback(int code);
}
