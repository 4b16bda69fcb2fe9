/*
 * Uploads RGBA frames into one GL texture and draws it as a four-vertex triangle strip through the
 * pass-through shader pair handed to GLProgramBase. initShaderField must run on the linked program
 * first, since it fills the attribute and uniform handles that drawFrame uses. buildTextures
 * allocates the texture when none exists or the frame size changes, then uploads the pixels.
 * drawFrame does nothing until a texture id exists and the base's vertex and coordinate buffers
 * are set. isNeedRelease clears the id, so the next buildTextures allocates a new texture.
 */
package com.lanberio.paassdk.opengles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Draws one RGBA frame as a single GL_RGBA texture.
 */
public class GLprogramRGB extends GLProgramBase {

    /**
     * Position and texture coordinate pass through unchanged with no matrix, so the vertex buffer
     * must already hold clip-space coordinates.
     */
    private String VERTEX_SHADER = "" +
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;                         \n" +
            "varying vec2 v_texCoord;                           \n" +
            "void main(){                                       \n" +
            "   gl_Position = vPosition;                       \n" +
            "   v_texCoord = a_texCoord;                        \n" +
            "}                                                  \n";

    /**
     * The precision line is compiled only under GL ES, where a fragment shader must declare float
     * precision; the colour is the texel at the interpolated coordinate.
     */
    private String FRAGMENT_SHADER =
            "#ifdef GL_ES                                       \n" +
                    "precision highp float;                             \n" +
                    "#endif                                             \n" +
                    "varying vec2 v_texCoord;                           \n" +
                    "uniform sampler2D rgb_texture;                     \n" +
                    "void main (void){                                  \n" +
                    "gl_FragColor = texture2D(rgb_texture, v_texCoord);  \n" +
                    "}                                                  \n";

    /**
     * -1 means no texture; buildTextures takes the generate branch and drawFrame returns early
     * while it is negative.
     */
    private int textureRGB = -1;

    /**
     * Sampler location, set to texture unit 0 on every draw.
     */
    private int textureShaderRGB = -1;

    /**
     * The index is not used; it matches GLProgram's constructor.
     */
    public GLprogramRGB(int index) {
    }

    @Override
    protected boolean isNeedRelease() {
        // True once while a texture exists; the id is forgotten so the next frame makes a new one.
        boolean textureFlag = textureRGB != -1;
        if (textureFlag) {
            // Clearing the id makes a later buildTextures see textureRGB < 0 and generate a fresh
            // name instead of binding the released one.
            textureRGB = -1;
        }
        return textureFlag;
    }

    @Override
    protected String getVertexShader() {
        return VERTEX_SHADER;
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    public void initShaderField() {
        // Only vPosition is required to exist; the a_texCoord and rgb_texture lookups are stored
        // as returned.
        _positionHandle = GLES20.glGetAttribLocation(_program, "vPosition");
        checkGlError("glGetAttribLocation vPosition");
        if (_positionHandle == -1) {
            throw new RuntimeException("Could not get attribute location for vPosition");
        }

        _coordHandle = GLES20.glGetAttribLocation(_program, "a_texCoord");
        checkGlError("glGetAttribLocation a_texCoord");

        textureShaderRGB = GLES20.glGetUniformLocation(_program, "rgb_texture");
        checkGlError("glGetUniformLocation rgb_texture");
    }

    /**
     * Uploads width x height RGBA pixels (4 bytes each) into the texture; drawFrame draws it.
     */
    @Override
    public void buildTextures(ByteBuffer rgb, int width, int height) {
        // Bad input returns before any GL call, so the texture keeps the last frame uploaded.
        if (rgb == null || width <= 0 || height <= 0) return;

        GLES20.glUseProgram(_program);
        checkGlError("glUseProgram");

        // The size lives in the base fields _video_width and _video_height, so a change seen here
        // is shared with the base class.
        boolean videoSizeChanged = (width != _video_width || height != _video_height);
        if (videoSizeChanged) {
            _video_width = width;
            _video_height = height;
        }

        // A new texture is made on the first frame or on a size change: going from 640x480 to
        // 1280x720 deletes the old name and generates a new one before glTexImage2D defines
        // storage at the new size.
        if (textureRGB < 0 || videoSizeChanged) {
            if (textureRGB >= 0) {
                GLES20.glDeleteTextures(1, new int[]{textureRGB}, 0);
                checkGlError("glDeleteTextures");
            }
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            checkGlError("glGenTextures");
            textureRGB = textures[0];
        }

        // Unit 0 is the unit that drawFrame points the sampler at.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureRGB);
        checkGlError("glBindTexture");
        // A short buffer keeps the previous content rather than reading past its end.
        if (rgb.remaining() >= width * height * 4) {
            // RGBA rows are 4-byte aligned, the GL default unpack alignment.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgb);
            checkGlError("glTexImage2D");
        }
        // Filtering and wrap are set on the bound texture after every upload, including the first
        // one on a new name.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Non-power-of-two textures need clamp-to-edge in GLES 2.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameteri");
    }

    @Override
    public void drawFrame() {
        // initScuuesss comes from the base class; the other three checks stop
        // glVertexAttribPointer and the bind from using unset buffers or a missing texture.
        if (!initScuuesss() || textureRGB < 0 || _vertice_buffer == null || _coord_buffer == null) {
            return;
        }
        GLES20.glUseProgram(_program);
        checkGlError("glUseProgram");

        // Two floats per vertex, 8-byte stride; four vertices as a triangle strip.
        GLES20.glVertexAttribPointer(_positionHandle, 2, GLES20.GL_FLOAT, false, 8, _vertice_buffer);
        checkGlError("glVertexAttribPointer _positionHandle");
        GLES20.glEnableVertexAttribArray(_positionHandle);
        GLES20.glVertexAttribPointer(_coordHandle, 2, GLES20.GL_FLOAT, false, 8, _coord_buffer);
        checkGlError("glVertexAttribPointer _coordHandle");
        GLES20.glEnableVertexAttribArray(_coordHandle);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureRGB);
        // The value 0 names texture unit 0, which is bound just above.
        GLES20.glUniform1i(textureShaderRGB, 0);
        checkGlError("glUniform1i rgb_texture");

        // Four strip vertices make two triangles covering the quad that the vertex buffer
        // describes.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
        // glFinish blocks until GL has run every queued command, including this draw.
        GLES20.glFinish();

        // Disabling the arrays afterwards keeps them from staying enabled for another program that
        // shares the context.
        GLES20.glDisableVertexAttribArray(_positionHandle);
        GLES20.glDisableVertexAttribArray(_coordHandle);
    }

    @Override
    protected int[] getTextures() {
        // Holds -1 when no texture has been built or after isNeedRelease cleared it.
        return new int[]{textureRGB};
    }
}
