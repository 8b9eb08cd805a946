/*
 * Keeps static sound definitions: file names stored under numeric sound ids, pack id to sound id
 * arrays, and pack names. `addSound` reuses the id of an existing entry with the same file name,
 * so each file is stored once.
 */
package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.LoadSounds;

public class SoundsDef {
	/**
	 * `nextID` pre-increments, so the first id it returns is 100001.
	 */
	public static int AUTO_INCREMENT_START_FROM = 100000;
	public static int lastAutoIncrementValue = AUTO_INCREMENT_START_FROM;
    /**
     * These pack ids are used by `Sounds.playGlobalSound`.
     */
    public static int SOUND_PACK_GLOBAL_TC_OCCUPY = 1000;
	public static int SOUND_PACK_GLOBAL_BUTTON_HUD = 1005;
	public static int SOUND_PACK_GLOBAL_BUTTON_HUD_SHOP = 1010;
	public static int SOUND_PACK_GLOBAL_WAYPOINT_SET = 1015;
	
	public static int nextID() {
		return ++lastAutoIncrementValue;
	}
	
	
	public static class SoundPack{
		public int id;
		public String soundPackName;
		
		public SoundPack(int id, String soundPackName){
			this.id = id;
			this.soundPackName = soundPackName;
		}
	}
	
	
	public static void addSoundPackName(String packName, int packId){
		if (LoadSounds.soundPacks == null){
			LoadSounds.soundPacks = new SparseArrayToGson<SoundsDef.SoundPack>();
		}
		LoadSounds.soundPacks.append(packId, new SoundPack(packId, packName));
	}
	
	public static SparseArrayToGson<String> soundNames;
	public static int soundIDSequence;
	/**
	 * The sequence grows even when a name is reused. For example, adding "a", "b", then "a"
	 * returns 1, 2, 1, and the next new name gets 4.
	 */
	public static int addSound(String soundName){
		soundIDSequence ++;
		if (soundNames == null){
			soundNames = new SparseArrayToGson<String>();
		}
		//find if any has same soundfilename and reuse its ID -> reduce number of mem sounds
		int i = findIndexBySoundFileName(soundName);
		int soundId;
		if (i>=0){
			soundId = soundNames.keyAt(i);
		}else{
			soundNames.append(soundIDSequence, soundName);
			soundId = soundIDSequence;
		}
		return soundId;
	}
	/**
	 * Returns the position in `soundNames`, not the sound id, which is why `addSound` calls
	 * `keyAt` on the result.
	 */
	private static int findIndexBySoundFileName(String soundfilename){
		for (int i = 0; i < soundNames.size(); i++){
			int soundId = soundNames.keyAt(i);
			String cur = soundNames.get(soundId);
			if (ZTSPacket.cmpString(cur, soundfilename)){
				return i;
			}
		}
		return -1;
	}
	

	/**
	 * Maps a pack id to the sound ids it holds, which Sounds reads when loading packs and playing
	 * sounds.
	 */
	public static SparseArrayToGson<int[]> packs;

}
