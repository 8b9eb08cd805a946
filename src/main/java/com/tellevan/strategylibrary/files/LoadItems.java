/*
 * Loads item type definitions from a flat-buffer asset into a static map keyed by type name and
 * turns each flat record into an InventoryHandler.ItemType. The public getters share that map and
 * fill it lazily through loadItemsIfNeeded on first use. Each entry is built once by
 * convertToJavaObject, which copies scalars, optional visuals and string lists, then derives enum
 * item specs from their text form. The map is never reloaded unless loadItemTypes is called again
 * directly.
 */
package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.files.fbs.ItemType;
import com.tellevan.strategylibrary.files.fbs.ItemTypeList;
import com.tellevan.strategylibrary.files.fbs.ItemVisual;
import com.tellevan.strategylibrary.unit.InventoryHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;

public class LoadItems
{
    /**
     * Reads a whole asset into a direct buffer sized by available(), with one channel read, and
     * flips it so position 0 and limit mark the bytes read. Any failure to open the asset
     * propagates as an exception.
     */
    public static ByteBuffer loadFromAssets(Context context, String fileName) throws Exception
    {
        try (InputStream is = context.getAssets().open(fileName);
             ReadableByteChannel chan = Channels.newChannel(is)
        )
        {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(is.available());
            chan.read(byteBuffer);
            ((Buffer) byteBuffer).flip();
            return byteBuffer;
        }
    }

    /**
     * Returns the shared map itself, so changes made by a caller are seen by every later lookup.
     */
    public static HashMap<String, InventoryHandler.ItemType> getItemTypes()
    {
        loadItemsIfNeeded();
        return itemTypes;
    }

    /**
     * Copies the map's values into a new list, so callers may reorder or change the list without
     * touching the cache; the order follows the hash map, not the file.
     */
    public static ArrayList<InventoryHandler.ItemType> getItemTypesAsList()
    {
        loadItemsIfNeeded();
        ArrayList<InventoryHandler.ItemType> result = new ArrayList<>(itemTypes.values());
        return result;
    }

    static private HashMap<String, InventoryHandler.ItemType> itemTypes;
    public static void loadItemTypes(String path) throws IOException
    {
        // The map is replaced before the read is tried, so a missing file leaves an empty map, not
        // null, and loadItemsIfNeeded will not retry the load.
        itemTypes = new HashMap<>();

        ByteBuffer data;
        try
        {
            data = loadFromAssets(ZTSApplication.getContext(), path);
        } catch (Exception e)
        {
            Log.e("ITEMS", "No file found:" + path); return;
        }

        // Wraps the buffer without copying; the returned flat objects read straight from it.
        ItemTypeList itemTypeList = ItemTypeList.getRootAsItemTypeList( data);

        for ( int i = 0; i < itemTypeList.itemsLength(); i++ )
        {
            ItemType flatItemType = itemTypeList.items(i);

            InventoryHandler.ItemType result = convertToJavaObject(flatItemType);

            // Entries with the same typeName overwrite each other, so the last record in the file
            // wins.
            itemTypes.put(result.typeName, result);
        }
    }

    private static ByteBuffer getByteBufferFromFile(String bufferFilename) throws IOException
    {
        try ( FileInputStream chan = new FileInputStream( bufferFilename );
              FileChannel sourceChannel = chan.getChannel())
        {
            // Heap buffer sized to the file length; the cast to int limits this to files under 2
            // GB.
            final ByteBuffer unitTypesBuffer = ByteBuffer.allocate( (int) sourceChannel.size() );
            sourceChannel.read(  unitTypesBuffer );
            ((Buffer) unitTypesBuffer).flip();
            return unitTypesBuffer;
        }
    }

    public static InventoryHandler.ItemType getItemType(String typeName)
    {
        loadItemsIfNeeded();
        return itemTypes.get(typeName);
    }

    private static void loadItemsIfNeeded()
    {
        // A null map is the only signal that nothing has been loaded yet.
        if ( itemTypes == null )
        {
            try
            {
                loadItemTypes( Defines.fileItemsBin);
            } catch (IOException e)
            {
                Log.e("loadItemTypes", "No file found:" + Defines.fileItemsBin);
            }
        }
    }

    //fetch and convert flat to java
    private static InventoryHandler.ItemType convertToJavaObject(com.tellevan.strategylibrary.files.fbs.ItemType flatItemType) {
        // The four list fields are always created, even when the flat record has no entries, so
        // callers can iterate them without null checks; a visual stays unset when its flat table
        // is absent.
        InventoryHandler.ItemType jObj = new InventoryHandler.ItemType();
        jObj.typeName = flatItemType.typeName();
        jObj.itemGroup = flatItemType.itemGroup();
        jObj.trnEffectDefID = flatItemType.trnEffectDefId();

        jObj.effectDefID = flatItemType.effectDefId();
        jObj.stackableMax = flatItemType.stackableMax();

        jObj.shopBasePrice = flatItemType.shopBasePrice();
        jObj.fixCondBy = flatItemType.fixCondBy();

        com.tellevan.strategylibrary.files.fbs.ItemVisual flatInventoryVisual = flatItemType.visualInInventory();   //beware ItemVisual is a class with the same name
        if ( flatInventoryVisual != null )
        {
            jObj.visualInInventory = new InventoryHandler.ItemVisual();
            jObj.visualInInventory.imgName = flatInventoryVisual.imgName();
            jObj.visualInInventory.imgColumns = flatInventoryVisual.imgColumns();
            jObj.visualInInventory.animFrameDuration = flatInventoryVisual.animFrameDuration();
        }
        com.tellevan.strategylibrary.files.fbs.ItemVisual flatMapVisual = flatItemType.visualOnMap();
        if ( flatMapVisual != null )
        {
            jObj.visualOnMap = new InventoryHandler.ItemVisual();
            jObj.visualOnMap.imgName = flatMapVisual.imgName();
            jObj.visualOnMap.imgColumns = flatMapVisual.imgColumns();
            jObj.visualOnMap.animFrameDuration = flatMapVisual.animFrameDuration();
        }

        jObj.slotsFitIn = new ArrayList<>();
        for ( int k = 0; k < flatItemType.slotsFitInLength(); k++ )
        {
            String slotFitIn = flatItemType.slotsFitIn(k);
            jObj.slotsFitIn.add(slotFitIn);
        }

        jObj.slotsActivates = new ArrayList<>();
        for ( int k = 0; k < flatItemType.slotsActivatesLength(); k++ )
        {
            String slotActivates = flatItemType.slotsActivates(k);
            jObj.slotsActivates.add(slotActivates);
        }

        jObj.fixCondOnGroups = new ArrayList<>();
        for ( int k = 0; k < flatItemType.fixCondOnGroupsLength(); k++ )
        {
            String fixesGrp = flatItemType.fixCondOnGroups(k);
            jObj.fixCondOnGroups.add(fixesGrp);
        }

        jObj.trnItemSpecs = new ArrayList<>();
        for ( int k = 0; k < flatItemType.trnItemSpecsLength(); k++ )
        {
            String itemSpecStr = flatItemType.trnItemSpecs(k);
            jObj.trnItemSpecs.add(itemSpecStr);
        }
        //apply rules
        if ( (jObj.itemSpecs == null || jObj.itemSpecs.isEmpty()) && jObj.trnItemSpecs != null && !jObj.trnItemSpecs.isEmpty() )
        {
            // Each text spec must match an EItemSpec constant name exactly, case included; for
            // example "FOO" with no such constant is logged and skipped, so itemSpecs can end up
            // shorter than trnItemSpecs or empty.
            jObj.itemSpecs = new ArrayList<>();
            for ( String trnSpec : jObj.trnItemSpecs)
                try
                {
                    InventoryHandler.ItemType.EItemSpec eSpec = InventoryHandler.ItemType.EItemSpec.valueOf(trnSpec);    //throws
                    jObj.itemSpecs.add(eSpec);
                } catch ( IllegalArgumentException ex )
                {
                    Log.e("ITEM", "Unknown EItemSpec: " + trnSpec );
                }
        }

        return jObj;
    }

}
