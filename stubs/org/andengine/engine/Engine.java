/* Stand-in for AndEngine's Engine: keeps its model (update handlers, scene, camera, update-thread work), draws nothing. */
package org.andengine.engine;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Engine {
	public static class EngineLock extends ReentrantLock {
		public EngineLock(final boolean pFair) {
			super(pFair);
		}
	}

	/**
	 * A fixed sleep between update steps; AndEngine's update thread is paced instead by waiting
	 * for each frame to be drawn.
	 */
	private static final long UPDATE_INTERVAL_MS = 16;

	private final EngineOptions mEngineOptions;
	private final Camera mCamera;
	private final EngineLock mEngineLock = new EngineLock(false);
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final SoundManager mSoundManager = new SoundManager();
	private Scene mScene;
	private volatile Thread mUpdateThread;

	public Engine(final EngineOptions pEngineOptions) {
		this.mEngineOptions = pEngineOptions;
		this.mCamera = pEngineOptions.getCamera();
	}

	public EngineOptions getEngineOptions() {
		return this.mEngineOptions;
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public Scene getScene() {
		return this.mScene;
	}

	public void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	public EngineLock getEngineLock() {
		return this.mEngineLock;
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}

	/**
	 * Always present here; AndEngine's getSoundManager throws unless sound was enabled in the
	 * engine's audio options.
	 */
	public SoundManager getSoundManager() {
		return this.mSoundManager;
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (this.mUpdateHandlers) {
			this.mUpdateHandlers.add(pUpdateHandler);
		}
	}

	public void unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (this.mUpdateHandlers) {
			this.mUpdateHandlers.remove(pUpdateHandler);
		}
	}

	public void clearUpdateHandlers() {
		synchronized (this.mUpdateHandlers) {
			this.mUpdateHandlers.clear();
		}
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		synchronized (this.mUpdateThreadRunnables) {
			this.mUpdateThreadRunnables.add(pRunnable);
		}
	}

	/** One step of the update thread: queued work, update handlers, the scene tree and the camera (with its HUD). */
	public void onUpdate(final float pSecondsElapsed) {
		this.mEngineLock.lock();
		try {
			final ArrayList<Runnable> runnables;
			synchronized (this.mUpdateThreadRunnables) {
				runnables = new ArrayList<Runnable>(this.mUpdateThreadRunnables);
				this.mUpdateThreadRunnables.clear();
			}
			for (final Runnable runnable : runnables) {
				runnable.run();
			}
			final ArrayList<IUpdateHandler> handlers;
			synchronized (this.mUpdateHandlers) {
				handlers = new ArrayList<IUpdateHandler>(this.mUpdateHandlers);
			}
			for (final IUpdateHandler handler : handlers) {
				handler.onUpdate(pSecondsElapsed);
			}
			if (this.mScene != null) {
				this.mScene.onUpdate(pSecondsElapsed);
			}
			this.mCamera.onUpdate(pSecondsElapsed);
		} finally {
			this.mEngineLock.unlock();
		}
	}

	public synchronized void start() {
		if (this.mUpdateThread != null) {
			return;
		}
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				long last = System.nanoTime();
				while (Engine.this.mUpdateThread == Thread.currentThread()) {
					try {
						Thread.sleep(UPDATE_INTERVAL_MS);
					} catch (final InterruptedException e) {
						return;
					}
					final long now = System.nanoTime();
					Engine.this.onUpdate((now - last) / 1e9f);
					last = now;
				}
			}
		}, "UpdateThread");
		thread.setDaemon(true);
		this.mUpdateThread = thread;
		thread.start();
	}

	/**
	 * Ends the update thread, and a later start makes a new one; AndEngine's stop only pauses its
	 * single update thread.
	 */
	public synchronized void stop() {
		final Thread thread = this.mUpdateThread;
		this.mUpdateThread = null;
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
		}
	}

	/**
	 * Only stops updating; AndEngine's onDestroy also releases the engine's resource managers.
	 */
	public void onDestroy() {
		this.stop();
	}
}
