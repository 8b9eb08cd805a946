/*
 * Plays game sounds chosen from numbered sound packs defined in SoundsDef and caches the loaded
 * Sound objects by sound id. A Sound is created on first use through `initSoundLater`, and the
 * cached object is reused after that. Playing a pack picks a random member. If that member is not
 * loaded yet, it plays the pack's first sound instead. The voice settings in Prefs can turn off
 * unit voices or all voices, and both default to on.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.util.Log;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadSounds;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.andengine.audio.sound.Sound;
import org.andengine.engine.Engine;

public class Sounds {
	
	/**
	 * Lazy cache from sound id to loaded Sound, created and filled only in `initSoundLater`.
	 */
	public static SparseArrayToGson<Sound> sounds;
	public static final String C_SOUND_PACK_FINISH_LOAD_ON_MAP_LOAD = "SOUND_PACK_FINISH_LOAD_ON_MAP_LOAD";
	public static final String C_SOUND_PACK_START_LOAD_ON_MAP_LOAD = "SOUND_PACK_START_LOAD_ON_MAP_LOAD";
	
	
	/**
	 * Has an empty body, so sounds are loaded only on demand or through `loadPacksOnMapLoad`.
	 */
	public static void initSounds(Context context, Engine handlerMasterActivity){
	}
	
	/**
	 * The finish pack is loaded first and waited on, so its sounds can play at once. The start
	 * pack is then only started loading. Nothing happens while `SoundsDef.packs` is still null.
	 */
	public static void loadPacksOnMapLoad(){
		if (SoundsDef.packs != null){
			loadPack(LoadSounds.translateSoundPackIDString(C_SOUND_PACK_FINISH_LOAD_ON_MAP_LOAD), true);
			loadPack(LoadSounds.translateSoundPackIDString(C_SOUND_PACK_START_LOAD_ON_MAP_LOAD), false);
		}
	}
	
	/**
	 * Pack ids below 0 are ignored. Sounds already in the cache are reused, and missing ones are
	 * created through `initSoundLater`.
	 */
	private static void loadPack(int packId, boolean waitToFinish){
		if (packId > -1){
			int[] packSounds = SoundsDef.packs.get(packId);
			if (packSounds != null){
				for (int soundId : packSounds){
					Sound sound = null;
					if (sounds != null){
						sound = sounds.get(soundId);
					}
					if (sound == null){
						sound = initSoundLater(ZTSApplication.getContext(), soundId);
					}
					if (waitToFinish){
						waitSoundToFinishLoading(sound);
					}
				}
			}
		}
	}
	
	//busy wait up to 500 ms until the sound is loaded
	private static void waitSoundToFinishLoading(Sound sound){
		double startMs = System.currentTimeMillis();
		// The loop spins without sleeping, so it blocks the calling thread for up to the 500 ms
		// limit for each sound.
		while (!sound.isLoaded()){
			if (startMs + 500.0 < System.currentTimeMillis()){
				break;
			}
		}
	}
	
	/**
	 * The unit-voices setting only silences the selected and affirm-move events, while the
	 * all-voices setting silences every event. Because that check is already done here, false is
	 * passed on.
	 */
	public static void playSoundFor(Context context, Ui.UiUnit ou, Ui.UiUnit.ESoundEvents soundEvent){
		if ((soundEvent == Ui.UiUnit.ESoundEvents.UNIT_SELECTED || soundEvent == Ui.UiUnit.ESoundEvents.UNIT_AFFIRM_MOVE) && 
				!Prefs.getBool(context, SettingsFragment.PREF_KEY_UNIT_VOICES, true)){
			return;
		}	
		
		if (!Prefs.getBool(context, SettingsFragment.PREF_KEY_ALL_VOICES, true)){			
			return;
		}
		Integer soundList = ou.getSoundPack(soundEvent);
		playSoundFromList(context, soundList, false);			
	}
	
	/**
	 * A null pack id plays nothing. Each pack array must hold at least one sound, since index 0 is
	 * read. The random index falls in the range from 0 to length minus 1; for example, length 3
	 * and a random value of 0.7 give index 2.
	 */
	public static void playSoundFromList(Context context,
			Integer soundList, boolean mustCheckAllVoicesOption) {
		if (mustCheckAllVoicesOption){
			if (!Prefs.getBool(context, SettingsFragment.PREF_KEY_ALL_VOICES, true)){			
				return;
			}
		}		
		if (soundList != null){
			int[] possibleSounds = SoundsDef.packs.get(soundList);			
			if (possibleSounds != null){
				int rndSoundIndex = ((int)(Math.random() * possibleSounds.length));
				int defaultSoundwhenRndFail = possibleSounds[0];
				playSound(possibleSounds[rndSoundIndex], defaultSoundwhenRndFail);
			}else{
				Log.e("SOUND LOAD ERROR!", "No sounds initialized:" + soundList);
			}
			
		}
	}


	/**
	 * If the chosen sound is not loaded yet, the default sound is used instead, looked up in the
	 * cache or created.
	 */
	public static void playSound(int soundResource, int soundResourceDefault){
		Sound sound = null;
		if (sounds != null){
			sound = sounds.get(soundResource);
		}
		
		if (sound == null){
			sound = initSoundLater(ZTSApplication.getContext(), soundResource);
		}
		
		if (!sound.isLoaded()){
			sound = sounds.get(soundResourceDefault);
			if (sound == null){
				sound = initSoundLater(ZTSApplication.getContext(), soundResourceDefault);
			}			
		}
		sound.play();
	}
	
	/**
	 * Events other than the four global ones leave the id null, so nothing plays.
	 */
	public static void playGlobalSound(Context context, Ui.UiUnit.ESoundEvents eventName){
		if (Prefs.getBool(context, SettingsFragment.PREF_KEY_ALL_VOICES, true)){			
			Integer resourceId = null;
			if (eventName == Ui.UiUnit.ESoundEvents.GLOBAL_TC_OCCUPY){
				resourceId = SoundsDef.SOUND_PACK_GLOBAL_TC_OCCUPY;
			}else if (eventName == Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_PRESS){
				resourceId = SoundsDef.SOUND_PACK_GLOBAL_BUTTON_HUD;
			}else if (eventName == Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_SHOP_PRESS){
				resourceId = SoundsDef.SOUND_PACK_GLOBAL_BUTTON_HUD_SHOP;
			}else if (eventName == Ui.UiUnit.ESoundEvents.GLOBAL_WAYPOINT_SET){
				resourceId = SoundsDef.SOUND_PACK_GLOBAL_WAYPOINT_SET;
			}
			playSoundFromList(context, resourceId, false);
		}			
	}
	
	/**
	 * Resolves the file name through `SoundsDef.soundNames` and builds the Sound with the shared
	 * static engine. The result is cached under the sound id, replacing any earlier entry. A
	 * missing file is rethrown as a RuntimeException, and other load errors are printed and return
	 * null.
	 */
	public static Sound initSoundLater(Context context, int soundId) {
		String soundName = SoundsDef.soundNames.get(soundId);
		try{
			Sound result = FileManager.createSound(context, GameForm.staticEngine, soundName);
			if (sounds == null){
				sounds = new SparseArrayToGson<Sound>();
			}
			sounds.remove(soundId);
			sounds.append(soundId, result);
			return result;
		}catch(FileNotFoundException e){
			throw new RuntimeException("SOUND MISSING, soundname:" + soundName + " err:" + Log.getStackTraceString(e));
		}catch (IllegalStateException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
}
