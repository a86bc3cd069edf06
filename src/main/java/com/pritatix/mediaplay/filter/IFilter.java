package com.pritatix.mediaplay.filter;

import java.nio.FloatBuffer;

/**
 * A filter's public contract: setTextureSize sizes the texture, onDraw renders the texture with
 * the filter applied, releaseProgram frees its resources, and getTextureTarget returns the texture
 * target type.
 */
public interface IFilter {

    /**
     * Set up the texture container size
     * @param width
     * @param height
     */
    void setTextureSize(int width, int height);

    /**
     * Free source
     */
    void releaseProgram();

    /**
     * Via the rendering texture (and execute the filter logic)
     * @param mvpMatrix
     * @param verticeBuffer
     * @param verticePositionAmount vertice buffer Single according to the number of vertex coordinates
     * @param strideBytes
     * @param textureBufferId
     * @param indicesCount
     * @param indicesBuffer Order
     * @param texturePositionAmount texture buffer single coordinates based on the number of vertex
     * @param texturePositionStrideBytes
     */
    void onDraw(float[] mvpMatrix, FloatBuffer verticeBuffer, int verticePositionAmount, int strideBytes, int textureBufferId, int indicesCount, FloatBuffer indicesBuffer, int texturePositionAmount, int texturePositionStrideBytes);

    /**
     * Gets the target texture type
     * @return
     */
    int getTextureTarget();
}
