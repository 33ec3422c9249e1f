package com.velralio.clipeditor.drawing;

import android.opengl.GLES20;

/**
 * GLES20 helpers. They must run on a thread with a current GL context.
 */
public final class ShaderUtils {
    /**
     * Compiles a shader.
     *
     * @param shaderType The shader type.
     * @param source The shader source code.
     * @return An OpenGL handle to the shader.
     */
    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);

        // glCreateShader returns 0 on failure. In that case 0 is returned without compiling, so
        // callers must test for it.
        if (0 != shader) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);

            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (0 == compiled[0]) {
                String info = GLES20.glGetShaderInfoLog(shader);
                // The handle is released before throwing, so a failed compile does not leave a
                // shader object behind.
                GLES20.glDeleteShader(shader);
                throw new RuntimeException("Could not compile shader " + shaderType + ":" + info);
            }
        }

        return shader;
    }

    /**
     * Checks if we've had an error inside of OpenGL ES, and if so what that error is.
     *
     * @param label Label to report in case of error.
     */
    public static void checkGlError(String label) {
        int errCode;
        // Reads one error flag per call. Earlier errors still queued are reported by later calls.
        if ((errCode = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(label + ": glError " + errCode);
        }
    }
}
