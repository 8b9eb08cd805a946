/* Stand-in for AndEngine's SoundFactory: checks that the sound file exists and makes a Sound of it; plays no audio. */
package org.andengine.audio.sound;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

public class SoundFactory {
	/**
	 * There is no setter here, unlike AndEngine's setAssetBasePath, so asset paths are opened
	 * exactly as given.
	 */
	private static String sAssetBasePath = "";

	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		final InputStream in = pContext.getAssets().open(sAssetBasePath + pAssetPath);
		in.close();
		return create(pSoundManager);
	}

	public static Sound createSoundFromFile(final SoundManager pSoundManager, final File pFile) throws IOException {
		if (!pFile.isFile()) {
			throw new FileNotFoundException(pFile.getAbsolutePath());
		}
		return create(pSoundManager);
	}

	private static Sound create(final SoundManager pSoundManager) {
		final Sound sound = new Sound(pSoundManager);
		pSoundManager.add(sound);
		return sound;
	}
}
