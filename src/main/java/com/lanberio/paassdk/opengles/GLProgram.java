/*
 * Draws a three-plane YUV frame, a full-size Y plane and quarter-size U and V planes, as three
 * GL_LUMINANCE textures, and converts them to RGB in the fragment shader. It extends
 * GLProgramBase: it supplies the shader sources, looks up attribute and uniform handles in
 * initShaderField, and draws the whole frame inside buildTextures, so drawFrame does nothing.
 * Texture ids are created on first use and created again when the frame size changes.
 */
package com.lanberio.paassdk.opengles;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GLProgram extends GLProgramBase {


    private String VERTEX_SHADER = "" +
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;                         \n" +
            "varying vec2 v_texCoord;                           \n" +
            "void main(){                                       \n" +
            "   gl_Position = vPosition;                       \n" +
            "   v_texCoord = a_texCoord;                        \n" +
            "}                                                  \n";


    /**
     * GLSL mat3 is filled column by column; for example yuv (1.0, 0.0, 0.0), meaning Y=1 with
     * U=V=0.5, gives rgb (1,1,1), which is white.
     */
    private String FRAGMENT_SHADER =
            "#ifdef GL_ES                                       \n" +
                    "precision highp float;                             \n" +
                    "#endif                                             \n" +
                    "varying vec2 v_texCoord;                           \n" +
                    "uniform sampler2D y_texture;                       \n" +
                    "uniform sampler2D u_texture;                      \n" +
                    "uniform sampler2D v_texture;                      \n" +
                    "void main (void){                                  \n" +
                    "vec3 yuv;" +
                    "vec3 rgb;" +
                    "yuv.r = texture2D(y_texture,v_texCoord).r;\n" +
                    "yuv.g = texture2D(u_texture,v_texCoord).r - 0.5;" +
                    "yuv.b = texture2D(v_texture,v_texCoord).r - 0.5; " +
                    "rgb = mat3(1.0,     1.0,    1.0," +
                    "0.0,-0.39465,2.03211," +
                    "1.13983,-0.58060,0.0)*yuv;" +
                    "gl_FragColor = vec4(rgb, 1.0);}                                                  \n";

    //texture ids for YUV data
    private int textureY = -1;
    private int textureU = -1;
    private int textureV = -1;

    //shader id for yuv textures
    private int textureShaderY = -1;
    /**
     * Sampler uniform locations, set by initShaderField.
     */
    private int textureShaderU = -1;
    private int textureShaderV = -1;

    /**
     * Accepts 0 to 4 and throws RuntimeException otherwise; the value is not stored.
     */
    public GLProgram(int index) {
        if (index < 0 || index > 4)
            throw new RuntimeException("Index can only be 0 to 4");

        setup();
    }

    public void setup() {
    }

    @Override
    protected boolean isNeedRelease() {
        // Reports whether a Y texture id is held and resets textureY to -1, so the next
        // buildTextures generates ids without deleting the old ones.
        boolean textureFlag = false;
        if (textureY != -1) {
            textureFlag = true;
        }
        if (textureFlag) {
            textureY = -1;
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
        //vertex shader handle
        _positionHandle = GLES20.glGetAttribLocation(_program, "vPosition");
        checkGlError("glGetAttribLocation vPosition");
        if (_positionHandle == -1) {
            throw new RuntimeException("Could not get attribute location for vPosition");
        }

        //texture coordinate handle
        _coordHandle = GLES20.glGetAttribLocation(_program, "a_texCoord");
        checkGlError("glGetAttribLocation a_texCoord");

        textureShaderY = GLES20.glGetUniformLocation(_program, "y_texture");
        checkGlError("glGetUniformLocation");

        textureShaderU = GLES20.glGetUniformLocation(_program, "u_texture");
        checkGlError("glGetUniformLocation");

        textureShaderV = GLES20.glGetUniformLocation(_program, "v_texture");
        checkGlError("glGetUniformLocation");
    }

    @Override
    public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
        // Runs all GL work for a frame; a non-positive size draws nothing.
        if (width <= 0 || height <= 0) return;


        GLES20.glUseProgram(_program);
        checkGlError("glUseProgram");

        boolean videoSizeChanged = (width != _video_width || height != _video_height);
        if (videoSizeChanged) {
            _video_width = width;
            _video_height = height;
        }

        // (re)create the Y, U and V textures
        if (textureY < 0 || videoSizeChanged) {
            // Old ids exist only after an earlier frame; they are deleted before three new ones
            // are generated.
            if (textureY >= 0) {
                GLES20.glDeleteTextures(3, new int[]{textureY, textureU, textureV}, 0);
                checkGlError("glDeleteTextures");
            }
            int[] textures = new int[3];
            GLES20.glGenTextures(3, textures, 0);
            checkGlError("glGenTextures");

            textureY = textures[0];
            textureU = textures[1];
            textureV = textures[2];
        }

        // Stride 8 is two 4-byte floats per vertex.
        GLES20.glVertexAttribPointer(_positionHandle, 2, GLES20.GL_FLOAT, false, 8, _vertice_buffer);
        checkGlError("glVertexAttribPointer _positionHandle");
        GLES20.glEnableVertexAttribArray(_positionHandle);
        checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(_coordHandle, 2, GLES20.GL_FLOAT, false, 8, _coord_buffer);
        checkGlError("glVertexAttribPointer _coordHandle");
        GLES20.glEnableVertexAttribArray(_coordHandle);
        checkGlError("glEnableVertexAttribArray");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // A plane is uploaded only if its length fits the size; for 640x480 that means 307200
        // bytes for Y and 76800 each for U and V at 320x240. Otherwise the texture keeps its
        // previous contents.
        if (y.limit() == width * height) {
            bindTexture(textureY, y, width, height);
        }
        // Units 0, 1 and 2 match the texture units activated for Y, U and V.
        GLES20.glUniform1i(textureShaderY, 0);
        checkGlError("textureShaderY");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        if (u.limit() == width * height / 4) {
            bindTexture(textureU, u, width / 2, height / 2);
        }
        GLES20.glUniform1i(textureShaderU, 1);
        checkGlError("textureShaderUV");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        if (v.limit() == width * height / 4) {
            bindTexture(textureV, v, width / 2, height / 2);
        }
        GLES20.glUniform1i(textureShaderV, 2);
        checkGlError("textureShaderV");

        // Four vertices as a triangle strip form one quad; glFinish blocks until GL has finished
        // drawing.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
        GLES20.glFinish();

        GLES20.glDisableVertexAttribArray(_positionHandle);
        GLES20.glDisableVertexAttribArray(_coordHandle);
    }


    @Override
    public void drawFrame() {

    }

    @Override
    protected int[] getTextures() {
        return new int[]{
                textureY, textureU, textureV
        };
    }


    @Override
    public void release() {
        super.release();
    }


    private void bindTexture(int texture, Buffer buffer, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        checkGlError("glBindTexture");

        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer);
        checkGlError("glTexImage2D");
        // ES 2.0 textures whose sides are not powers of two need a non-mipmap filter and
        // CLAMP_TO_EDGE, or they sample as black.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        checkGlError("glTexParameteri");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        checkGlError("glTexParameteri");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameteri");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameteri");
    }

}
