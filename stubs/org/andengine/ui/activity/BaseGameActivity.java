/* Stand-in for AndEngine's BaseGameActivity: keeps its model (engine and game lifecycle on an Activity), draws nothing. */
package org.andengine.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.ui.IGameInterface;

/**
 * Runs the game lifecycle from plain Activity callbacks with no render view or wake lock, both of
 * which AndEngine's activity sets up and holds while resumed.
 */
public abstract class BaseGameActivity extends Activity implements IGameInterface {
	protected Engine mEngine;
	private boolean mGamePaused = true;
	private boolean mGameCreated;

	/** Creates the engine; the game (resources, scene) is created on the first resume, as AndEngine does once its surface exists. */
	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		this.mEngine = this.onCreateEngine(this.onCreateEngineOptions());
		final EngineOptions engineOptions = this.mEngine.getEngineOptions();
		if (engineOptions.isFullscreen()) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		switch (engineOptions.getScreenOrientation()) {
			case LANDSCAPE_FIXED:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case LANDSCAPE_SENSOR:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case PORTRAIT_FIXED:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case PORTRAIT_SENSOR:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
		}
		final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		// The surface is sized once here from the display metrics, while AndEngine sizes it
		// whenever its render view is measured.
		final int[] size = engineOptions.getResolutionPolicy().measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		this.mEngine.getCamera().setSurfaceSize(0, 0, size[0], size[1]);
	}

	@Override
	public Engine onCreateEngine(final EngineOptions pEngineOptions) {
		return new Engine(pEngineOptions);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No flag records that creation has begun, so until a populate callback finishes, this
		// reruns the whole chain on every resume; AndEngine starts it only once.
		if (!this.mGameCreated) {
			this.onCreateGame();
		}
		if (this.mGamePaused && this.mGameCreated) {
			this.onResumeGame();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!this.mGamePaused) {
			this.onPauseGame();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mEngine.onDestroy();
		try {
			this.onDestroyResources();
		} catch (final Throwable pThrowable) {
			throw new RuntimeException(this.getClass().getSimpleName() + ".onDestroyResources failed.", pThrowable);
		}
		this.onGameDestroyed();
	}

	private void onCreateGame() {
		final OnPopulateSceneCallback onPopulateSceneCallback = new OnPopulateSceneCallback() {
			@Override
			public void onPopulateSceneFinished() {
				BaseGameActivity.this.mGameCreated = true;
				BaseGameActivity.this.onGameCreated();
			}
		};
		final OnCreateSceneCallback onCreateSceneCallback = new OnCreateSceneCallback() {
			@Override
			public void onCreateSceneFinished(final Scene pScene) {
				BaseGameActivity.this.mEngine.setScene(pScene);
				try {
					BaseGameActivity.this.onPopulateScene(pScene, onPopulateSceneCallback);
				} catch (final Throwable pThrowable) {
					throw new RuntimeException(BaseGameActivity.this.getClass().getSimpleName() + ".onPopulateScene failed.", pThrowable);
				}
			}
		};
		final OnCreateResourcesCallback onCreateResourcesCallback = new OnCreateResourcesCallback() {
			@Override
			public void onCreateResourcesFinished() {
				try {
					BaseGameActivity.this.onCreateScene(onCreateSceneCallback);
				} catch (final Throwable pThrowable) {
					throw new RuntimeException(BaseGameActivity.this.getClass().getSimpleName() + ".onCreateScene failed.", pThrowable);
				}
			}
		};
		try {
			this.onCreateResources(onCreateResourcesCallback);
		} catch (final Throwable pThrowable) {
			throw new RuntimeException(this.getClass().getSimpleName() + ".onCreateResources failed.", pThrowable);
		}
	}

	@Override
	public void onGameCreated() {
	}

	@Override
	public void onResumeGame() {
		this.mEngine.start();
		this.mGamePaused = false;
	}

	@Override
	public void onPauseGame() {
		this.mGamePaused = true;
		this.mEngine.stop();
	}

	@Override
	public void onDestroyResources() throws Exception {
	}

	@Override
	public void onGameDestroyed() {
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public TextureManager getTextureManager() {
		return this.mEngine.getTextureManager();
	}

	public FontManager getFontManager() {
		return this.mEngine.getFontManager();
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mEngine.getVertexBufferObjectManager();
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		this.mEngine.runOnUpdateThread(pRunnable);
	}
}
