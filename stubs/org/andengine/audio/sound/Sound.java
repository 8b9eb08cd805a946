/* Stand-in for AndEngine's Sound: keeps its model (loaded, playing, released), plays no audio. */
package org.andengine.audio.sound;

public class Sound {
	private final SoundManager mSoundManager;
	private boolean mPlaying;
	private boolean mReleased;

	Sound(final SoundManager pSoundManager) {
		this.mSoundManager = pSoundManager;
	}

	/**
	 * True until release; AndEngine's Sound reports loaded only after the sound pool has finished
	 * loading it.
	 */
	public boolean isLoaded() {
		return !this.mReleased;
	}

	public void play() {
		if (this.mReleased) {
			throw new IllegalStateException(this.getClass().getSimpleName() + " already released!");
		}
		this.mPlaying = true;
	}

	public void stop() {
		this.mPlaying = false;
	}

	public boolean isPlaying() {
		return this.mPlaying;
	}

	public void release() {
		this.mPlaying = false;
		this.mReleased = true;
		this.mSoundManager.remove(this);
	}
}
