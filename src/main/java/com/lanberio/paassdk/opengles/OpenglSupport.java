/*
 * Single-method callback passed to the program through GLFrameRenderer.setOpenglSupport, receiving
 * a message.
 */
package com.lanberio.paassdk.opengles;

public interface OpenglSupport {
    void unSupportUseOpenGL(String msg);
}
