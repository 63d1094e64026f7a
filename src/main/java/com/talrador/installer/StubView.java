package com.talrador.installer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL surface that probes the device's GPU: once its surface is created it reads the
 * renderer and vendor and hands them to the installer (message 6).
 */
public class StubView extends GLSurfaceView implements GLSurfaceView.Renderer {

	private final Handler installerEventsHandler;

	public StubView(Context context, Handler installerEventsHandler) {
		super(context);
		this.installerEventsHandler = installerEventsHandler;
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		HashMap<String, String> gpuInfo = new HashMap<String, String>();
		gpuInfo.put("RENDERER", gl.glGetString(GL10.GL_RENDERER));
		gpuInfo.put("VENDOR", gl.glGetString(GL10.GL_VENDOR));
		installerEventsHandler.obtainMessage(6, gpuInfo).sendToTarget();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
