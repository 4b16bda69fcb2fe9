/*
 * Callback that receives an untyped object when a video view item changes.
 */
package com.lanberio.duobeiyunpaasdemo.adapter.listener;

public interface VideoViewChangeListener {
    void onItemChange(Object videoViewObject);
}
