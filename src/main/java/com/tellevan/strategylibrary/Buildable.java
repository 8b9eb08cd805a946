package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.Iterator;

import org.andengine.util.adt.array.ArrayUtils;

/** base of the things that can be built: units and technologies */
public class Buildable 
{

	public enum ESubType {TECH,TECH_LEVEL_UP};
	public String name;
	public String urlDoc;
	public String urlImage;
	public int type ;
	public int upgradeAncestor ;
	
	/** types required before this can be built, can be null */
	public ArrayList<Integer> requires ;
	/** shop item ids */
	public int[] grantorShopItems ;
	// instead of unit id's, shop id's are used
	public transient int[] revokerTechs;
	public int[] modifiers ;
	
	/** races this buildable belongs to */ 
	public int[] races;
	/** unit types that can build this */ 
	public int[] builders;
	
	public boolean isNeedMapGrant = false;	/** descriptive text in res string */
	public transient int descriptiveTextResID = 0;
	public int costTurn=1;
	public boolean isTechnology=false;
	/** null if not decided */
	public ESubType buildableSubType=null;
	public boolean isFunModeBuildable=false;
	/**
	 * Evaluated per instance, so a subclass stores its own simple name, not "Buildable".
	 */
	public String className = getClass().getSimpleName();

	/** runtime list, read through equivalentsGet() */
	public transient ArrayList<Integer> equivalents;
	/**
	 * Transient like the fields above, so it is left out of serialized data and must be filled at
	 * runtime.
	 */
	public transient String unitTypeName;


	public boolean hasRequires()
	{
		return ((requires != null)&&(requires.size() > 0));
	}
	/**
	 * @return true if requiredBldType is among the requires
	 */
	public boolean hasRequires(int requiredBldType)
	{
		if (hasRequires())
		{
			if (requires.contains(requiredBldType))
				return true;
		}
		
		return false;
	}

	public boolean isRndProd()
	{
		return (UnitRelations.unitsInsteadOf.containsKey(type));
	}
	
	public boolean hasRevokerTechs() 
	{
		return (revokerTechs !=null)&&(revokerTechs.length > 0);
	}
	public boolean hasRevokerTech(int shopitemTypeID) 
	{
		return (hasRevokerTechs()&&(ZTSPacket.arrayFind(revokerTechs, shopitemTypeID) != -1));
	}
	/** true if not a multi-race game or the races list contains the race id */
	protected boolean isRaceRelevant(int myraceID) 
	{
		return ((!Races.isMultiRaceGame())||(ArrayUtils.contains(races, myraceID)));
	}
	/** static version of isRaceRelevant, by buildable type*/
	protected static boolean isRaceRelevant(int buildabletoCheck,int myraceID) 
	{
		if (!Races.isMultiRaceGame())
			return true;
		else
			return FileHandling.isRaceInUnitOrRaceless(buildabletoCheck,myraceID);
	}
	public static boolean isShopTechnology(int unitType) 
	{
		ArrayList<Integer> shopUnitRelations = ShopItems.shopUnitShopitemRelation.get(unitType); 
		return shopUnitRelations != null && shopUnitRelations.size() > 0; 
	}
	
	
	public static boolean isListContains(int[] list,int unitType) 
	{
		if (list == null)
			return false;
		else
		{
			for (int i : list)
			{
				if (i == unitType)
					return true;
			}
		}
		return false;
	}

	
	/**
	 * The list must be non-empty. An empty one makes the int[] overload fail on array[0].
	 */
	public static int getRandomFromList(java.util.ArrayList<Integer> unitItems) 
	{
		int[] array;
		{
			int i = 0;
			array = new int[unitItems.size()];
			for (int re : unitItems)
			{
				array[i] = re;
				i++;
			}
		}
		return getRandomFromList(array);
	}
	
	
	/**
	 * @param array entries not in the filter are set to -1
	 * @param onlyTheseUnits filterlist, everything else is not allowed choose from the array
	 * @return -1 if there cannot be any proposed unit
	 */
	public static int getRandomFromListFiltered(int[] array,int[] onlyTheseUnits) 
	{
		// Entries not in the filter are overwritten with -1 in the caller's array, so -1 must
		// never be a real type.
		int countAllowed = 0;
		for (int i = 0;i < array.length;i++)
		{
			if (ZTSPacket.arrayFind(onlyTheseUnits,array[i]) == -1)
			{
				array[i] = -1;
			}else countAllowed++;
		}
		if (countAllowed >0)
		{
			int[] newArray = new int[countAllowed];
			countAllowed = 0;
			for (int i = 0;i < array.length;i++)
			{
				if (array[i] != -1)
				{
					newArray[countAllowed] = array[i];
					countAllowed++;
				}
			}
			
			return getRandomFromList(newArray);
		}
		return -1;
	}

	
	public static int getRandomFromList(int[] array) 
	{
		// Each item is weighted by 1/costTurn. Example: costTurns 1 and 3 give weights 1 and 1/3,
		// with sum 4/3, so the chances are 75% and 25%.
		double sum = 0;

		// each item is weighted by 1/costTurn
		for (int re : array)
			sum+=1f/getSafeCostTurn(UnitSamples.getSample(re));
		
		double rnd = Math.random();
		
		double oldLast = 0;

		/** fallback: the first item */
		int firstItem = array[0];
		for (int re : array)
		{
			double inSumThisItemValue = 1f/getSafeCostTurn(UnitSamples.getSample(re));
			oldLast += (inSumThisItemValue/sum);

			if (oldLast > rnd)
			{
				return re;
			}
		}
		return firstItem;
	}
	public static int getSafeCostTurn(Unit unit) 
	{
		// A costTurn of 0 or less counts as 1, which keeps the weights above free of division by
		// zero.
		return unit.costTurn <= 0 ? 1 : unit.costTurn;
	}

	public ArrayList<Integer> equivalentsGet() 
	{
		// Casts this to Unit, so this only works on Unit instances.
		return LoadUnitDefinitions.translateUnitlistRuntimeArraylist((Unit)this,equivalents,((Unit)this).trnEquivalents, "trnEquivalents", ((Unit)this).unitTypeName); 
	}

}
