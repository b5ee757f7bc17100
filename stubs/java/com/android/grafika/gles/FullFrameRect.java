/*
 * Stand-in for the GL helper library's full-frame quad (outside code that no registry serves):
 * draws a texture over the whole viewport with a Texture2dProgram.
 */
package com.android.grafika.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FullFrameRect {
    private static final FloatBuffer VERTICES = buffer(-1, -1, 1, -1, -1, 1, 1, 1);
    private static final FloatBuffer TEX_COORDS = buffer(0, 0, 1, 0, 0, 1, 1, 1);

    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    private static FloatBuffer buffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(VERTICES, TEX_COORDS, textureId, texMatrix);
    }

    public void release(boolean doEglCleanup) {
        if (mProgram != null && doEglCleanup) {
            mProgram.release();
        }
        mProgram = null;
    }
}
