package com.lanberio.paassdk.opengles;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shared GLES 2 plumbing for the video programs: shader build and link, the full-screen quad
 * buffers and release. Nothing here touches GL until buildProgram, which must run on the GL
 * thread.
 */
public abstract class GLProgramBase {
    private static final String TAG = "GLProgramBase";

    protected int _program = 0;
    protected int _positionHandle = -1;
    protected int _coordHandle = -1;
    protected int _video_width;
    protected int _video_height;
    protected ByteBuffer _vertice_buffer;
    protected ByteBuffer _coord_buffer;

    private boolean isProgBuilt = false;
    private OpenglSupport mOpenglSupport;

    // Triangle strip over the whole viewport.
    private static final float[] squareVertices = {
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,
    };

    // Texture row 0 is the top of the image, so t is flipped against y.
    private static final float[] coordVertices = {
            0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f,
    };

    public void setOpenglSupport(OpenglSupport openglSupport) {
        mOpenglSupport = openglSupport;
    }

    /**
     * Compiles and links the shaders, then looks up the shader fields and makes the quad. Any
     * failure is logged and passed to the OpenglSupport listener; initScuuesss stays false.
     */
    public void buildProgram() {
        if (isProgBuilt) {
            return;
        }
        int vertexShader = 0;
        int fragmentShader = 0;
        try {
            vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader());
            fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader());

            int program = GLES20.glCreateProgram();
            if (program == 0) {
                throw new RuntimeException("glCreateProgram failed");
            }
            GLES20.glAttachShader(program, vertexShader);
            checkGlError("glAttachShader vertex");
            GLES20.glAttachShader(program, fragmentShader);
            checkGlError("glAttachShader fragment");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                String info = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                throw new RuntimeException("Could not link program: " + info);
            }
            _program = program;

            initShaderField();
            createBuffers();
            isProgBuilt = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "buildProgram failed: " + e.getMessage());
            if (_program != 0) {
                GLES20.glDeleteProgram(_program);
                _program = 0;
            }
            isProgBuilt = false;
            if (mOpenglSupport != null) {
                mOpenglSupport.unSupportUseOpenGL(e.getMessage());
            }
        } finally {
            // The linked program keeps them; deleting now frees them with it.
            if (vertexShader != 0) {
                GLES20.glDeleteShader(vertexShader);
            }
            if (fragmentShader != 0) {
                GLES20.glDeleteShader(fragmentShader);
            }
        }
    }

    public boolean initScuuesss() {
        return isProgBuilt;
    }

    /**
     * Fresh direct, native-order buffers for the quad; no GL calls.
     */
    public void createBuffers() {
        ByteBuffer vertice = ByteBuffer.allocateDirect(squareVertices.length * 4);
        vertice.order(ByteOrder.nativeOrder());
        vertice.asFloatBuffer().put(squareVertices);
        vertice.position(0);
        _vertice_buffer = vertice;

        ByteBuffer coord = ByteBuffer.allocateDirect(coordVertices.length * 4);
        coord.order(ByteOrder.nativeOrder());
        coord.asFloatBuffer().put(coordVertices);
        coord.position(0);
        _coord_buffer = coord;
    }

    /**
     * Deletes the program and, when the subclass says so, its textures. Must run with the GL
     * context current.
     */
    public void release() {
        if (isProgBuilt && _program != 0) {
            GLES20.glDeleteProgram(_program);
            checkGlError("glDeleteProgram");
        }
        _program = 0;
        // Read the ids first: isNeedRelease may forget them.
        int[] textures = getTextures();
        if (isNeedRelease() && textures != null) {
            for (int texture : textures) {
                if (texture > 0) {
                    GLES20.glDeleteTextures(1, new int[]{texture}, 0);
                }
            }
            checkGlError("glDeleteTextures");
        }
        isProgBuilt = false;
    }

    protected void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "***** " + op + ": glError " + error);
        }
    }

    public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height) {
    }

    public void buildTextures(ByteBuffer rgb, int width, int height) {
    }

    // True when getTextures holds live textures that release() should delete.
    protected abstract boolean isNeedRelease();

    protected abstract String getVertexShader();

    protected abstract String getFragmentShader();

    // Looks up attribute and uniform locations in _program.
    public abstract void initShaderField();

    public abstract void drawFrame();

    protected abstract int[] getTextures();

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader failed for type " + type);
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String info = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + info);
        }
        return shader;
    }
}
