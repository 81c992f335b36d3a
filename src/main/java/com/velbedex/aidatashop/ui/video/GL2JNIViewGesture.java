/*
 * A GLSurfaceView with an OpenGL ES 2.0 context and continuous rendering, whose renderer has the
 * AVPlaySDK player draw video frames into an external OES texture. Callers set renderer.avHandle
 * (and optionally mydata) and then call startRender. On the next frame the GL thread sees
 * pendingInit, (re)initialises the SDK's FE module with mydata and sizes it to the surface. Until
 * the module is initialised and avHandle is non-zero, each frame is just cleared to black.
 * releaseLib queues the uninit onto the GL thread, and the fields shared with the UI thread are
 * volatile because the two threads read and write them.
 */
package com.velbedex.aidatashop.ui.video;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.vs98.PlaySDK.AVPlaySDK;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIViewGesture extends GLSurfaceView {

    public GL2JNIViewGesture.Renderer renderer;

    public GL2JNIViewGesture(Context context) {
        super(context);
        init();
    }

    public GL2JNIViewGesture(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Pick an EGLConfig with RGBA8888 color, 16-bit depth, no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // Use an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);
        // Set the Renderer for drawing on the GLSurfaceView
        renderer = new GL2JNIViewGesture.Renderer();
        setRenderer(renderer);
        // Continuous mode calls onDrawFrame repeatedly, which is what lets a pendingInit flag set
        // from the UI thread be noticed without an explicit requestRender.
        setRenderMode(RENDERMODE_CONTINUOUSLY);


    }

    public void releaseLib() {
        if(null != renderer) {
            renderer.releaseLib();
        }
    }

    public void startRender() {
        // Only raises a flag; the SDK calls happen later on the GL thread in onDrawFrame, and only
        // once avHandle is non-zero.
        renderer.pendingInit = true;
    }

    public class Renderer implements GLSurfaceView.Renderer {
        public volatile long avHandle = 0;
        public volatile boolean pendingInit = false;
        public volatile byte[] mydata;
        private final int[] mTexture = new int[2];
        public static final int DT_ORIGINAL = 5;
        private static final float ORG_SCALE = 1.66f;
        private int gType = DT_ORIGINAL;
        private float gType4DeltaW = 1.0f;
        private float gType4DeltaH = 1.0f;
        private int view_width, view_height;
        private boolean feInited = false;
        private final AVPlaySDK avPlaySDK = AVPlaySDK.getInstance();

        public void setInitType(int type) {
            gType = DT_ORIGINAL;
        }

        public void releaseLib() {
            // Runs on the GL thread through queueEvent, so the uninit cannot interleave with
            // doInit or a frame being drawn.
            queueEvent(() -> {
                if (feInited) {
                    AVPlaySDK.PlayerFEUninit();
                    feInited = false;
                }
            });
        }

        public void clear() {
        }

        private void doInit() {
            // A repeated startRender first tears down the previous FE init, so init and uninit
            // stay paired.
            if (feInited) {
                AVPlaySDK.PlayerFEUninit();
                feInited = false;
            }

            // 初始化SDK
            AVPlaySDK.PlayerFEInit(mydata,null == mydata ? 0 : mydata.length);
            feInited = true;
            pendingInit = false;
            // If the surface has not been sized yet, the resize is left to onSurfaceChanged, which
            // checks feInited.
            if (view_width > 0 && view_height > 0) {
                AVPlaySDK.PlayerFEResize(view_width, view_height);
                calcOriginalDelta();
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Textures are regenerated whenever the GL context is (re)created, because names from
            // a lost context are no longer valid.
            genTexture(gl);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            view_width = width;
            view_height = height;
            if (feInited) {
                AVPlaySDK.PlayerFEResize(width, height);
                calcOriginalDelta();
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (pendingInit && avHandle != 0) {
                doInit();
            }

            // Both conditions are needed: feInited can stay true after avHandle is reset to 0, and
            // in that case the frame is only cleared.
            if (feInited && avHandle != 0) {
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                gl.glLoadIdentity();
                gl.glPushMatrix();
                beforDraw(gl);
                // The SDK writes the frame for avHandle into the external texture mTexture[0],
                // using gType to choose the drawing mode.
                avPlaySDK.PlayerUpdateImage(avHandle, gType, mTexture[0]);
                gl.glPopMatrix();
            } else {
                gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            }
        }

        private void genTexture(GL10 gl) {
            gl.glGenTextures(2, mTexture, 0);

            gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture[0]);
            gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,
                    GL10.GL_LINEAR);
            gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER,
                    GL10.GL_LINEAR);

            gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S,
                    GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,
                    GL10.GL_CLAMP_TO_EDGE);
        }

        private void calcOriginalDelta() {
            // Guards the division below, which would otherwise give Infinity or NaN for a zero
            // height.
            if (view_height == 0) {
                return;
            }
            // For a 1080x1920 surface, deltaW = 0.5625 and deltaH = 0.5625 * 9 / 16 ≈ 0.3164.
            gType4DeltaW = (float)view_width / (float)view_height;
            gType4DeltaH = gType4DeltaW * 9f / 16f;
        }

        private void beforDraw(GL10 gl) {
            gl.glLoadIdentity();
            gl.glFrontFace(GL10.GL_CCW);

            switch (gType) {

                case DT_ORIGINAL: {

                    gl.glTranslatef(0.0f, 0.0f, -4.0f);
                    // Continuing the 1080x1920 example, the scale is about 0.934 by 0.525 after
                    // multiplying by ORG_SCALE.
                    gl.glScalef(gType4DeltaW * ORG_SCALE, gType4DeltaH * ORG_SCALE, 1.0f);
                }
                break;
            }
        }

        public void setRGBBuff(int camera_width, int camera_height)
        {

        }

    }

}
