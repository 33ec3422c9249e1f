package com.velralio.clipeditor.drawing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays the MediaPlayer's video through OpenGL ES 2 so a colour filter can be applied to every
 * frame. The player draws into a SurfaceTexture created on the GL thread, and each new frame asks
 * for a redraw. filter is shared by all instances and read on every frame; after changing it,
 * requestRender shows the change on a paused video too. The filters match the editor's ffmpeg
 * filters: 1 halves every channel, 2 removes saturation, 3, 4 and 5 drop the blue, red and green
 * channel; any other value draws the video unfiltered.
 */
@SuppressLint("ViewConstructor")
public final class VideoGLView extends GLSurfaceView {

    public static int filter;

    public VideoGLView(Context context, MediaPlayer mediaPlayer) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(new VideoRenderer(mediaPlayer));
        // Frames are drawn only when the player delivers one or requestRender is called.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Row-major 3x3 matrix applied to the rgb of each pixel for the given filter.
     */
    private static float[] colorMatrix(int filter) {
        switch (filter) {
            case 1:
                return new float[]{0.5f, 0, 0, 0, 0.5f, 0, 0, 0, 0.5f};
            case 2:
                // Luminance weights, the same ones android.graphics.ColorMatrix.setSaturation uses.
                return new float[]{0.213f, 0.715f, 0.072f, 0.213f, 0.715f, 0.072f, 0.213f, 0.715f, 0.072f};
            case 3:
                return new float[]{1, 0, 0, 0, 1, 0, 0, 0, 0};
            case 4:
                return new float[]{0, 0, 0, 0, 1, 0, 0, 0, 1};
            case 5:
                return new float[]{1, 0, 0, 0, 0, 0, 0, 0, 1};
            default:
                return new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        }
    }

    private final class VideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        private static final String VERTEX_SHADER =
                "uniform mat4 uSTMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = aPosition;\n" +
                "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n";

        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "uniform mat3 uColorMatrix;\n" +
                "void main() {\n" +
                "  vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                "  gl_FragColor = vec4(uColorMatrix * color.rgb, color.a);\n" +
                "}\n";

        /**
         * x, y of the full-view quad followed by u, v, as a triangle strip.
         */
        private final float[] quad = {
                -1f, -1f, 0f, 0f,
                1f, -1f, 1f, 0f,
                -1f, 1f, 0f, 1f,
                1f, 1f, 1f, 1f,
        };

        private final MediaPlayer mediaPlayer;
        private final FloatBuffer vertices;
        private final float[] stMatrix = new float[16];
        private SurfaceTexture surfaceTexture;
        private boolean frameAvailable;
        private int program;
        private int textureId;
        private int positionHandle;
        private int textureCoordHandle;
        private int stMatrixHandle;
        private int colorMatrixHandle;

        VideoRenderer(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
            vertices = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertices.put(quad).position(0);
            Matrix.setIdentityM(stMatrix, 0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            ShaderUtils.checkGlError("glLinkProgram");

            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
            stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
            colorMatrixHandle = GLES20.glGetUniformLocation(program, "uColorMatrix");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            SurfaceTexture previous = surfaceTexture;
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            // The player keeps its own reference to the surface.
            surface.release();
            if (previous != null) {
                previous.release();
            }
            synchronized (this) {
                frameAvailable = false;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (this) {
                if (frameAvailable) {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(stMatrix);
                    frameAvailable = false;
                }
            }

            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

            vertices.position(0);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(positionHandle);
            vertices.position(2);
            GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(textureCoordHandle);

            GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
            // colorMatrix is written row by row, but GL reads columns and ES 2 does not allow the
            // transpose flag, so it is transposed here.
            GLES20.glUniformMatrix3fv(colorMatrixHandle, 1, false, transpose(colorMatrix(filter)), 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            ShaderUtils.checkGlError("glDrawArrays");
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture texture) {
            frameAvailable = true;
            requestRender();
        }

        private float[] transpose(float[] m) {
            return new float[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
        }
    }
}
