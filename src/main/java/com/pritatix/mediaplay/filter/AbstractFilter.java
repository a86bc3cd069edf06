package com.pritatix.mediaplay.filter;

import android.content.Context;

import java.nio.FloatBuffer;

/**
 * Each drawing step with a GL program is a separate hook, and all are protected, so only
 * subclasses and this package call them. drawArrays takes the mode and vertex count passed to
 * GLES20.glDrawArrays.
 */
public abstract class AbstractFilter {

    /**
     * Create program
     */
    protected abstract int createProgram(Context context);

    /**
     * Use program
     */
    protected abstract void useProgram();

    /**
     * Exit program
     */
    protected abstract void disuseProgram();

    /**
     * Call GLES20 draw function
     *
     * (GLES20.glDrawArrays)
     *
     * @param mode
     * @param count
     */
    protected abstract void drawArrays(int mode, int count);

    /**
     * Get shader parameter
     */
    protected abstract void getGLSLValues();

    /**
     * Set shader parameter
     */
    protected abstract void bindGLSLValues(float[] mvpMatrix, FloatBuffer vertexBuffer, int coordsPerVertex, int vertexStride, FloatBuffer textureBuffer, int textureStride);

    /**
     * Via the shader parameters
     */
    protected abstract void unbindGLSLValues();

    /**
     * To set the texture rendering
     * @param textureId
     */
    protected abstract void bindTexture(int textureId);

    /**
     * Off by texture rendering
     */
    protected abstract void unbindTexture();

}
