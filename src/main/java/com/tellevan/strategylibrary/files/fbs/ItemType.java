/*
 * Reads and writes one item-type record in the FlatBuffers binary format: a table of 13 field
 * slots holding two strings, two ItemVisual sub-tables, four string lists, a third string, two
 * ints and two floats. Reading starts from getRootAsItemType or from a Vector element, which binds
 * the object to a buffer position. Each accessor then finds its field through the table's vtable
 * and returns a default when the slot is absent. Writing needs the strings, sub-tables and vectors
 * built first on one FlatBufferBuilder, then either createItemType or the sequence startItemType,
 * add calls and endItemType.
 */
package com.tellevan.strategylibrary.files.fbs;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.StringVector;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class ItemType extends Table {
  /**
   * Calling the versioned constant method makes linking fail at once when the FlatBuffers runtime
   * on the classpath lacks it, rather than letting mismatched code read buffers.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_23_5_26(); }
  /**
   * Allocates a fresh reader on each call; the two-argument form lets one object be reused across
   * many buffers.
   */
  public static ItemType getRootAsItemType(ByteBuffer _bb) { return getRootAsItemType(_bb, new ItemType()); }
  /**
   * Forces little-endian order, as the format requires, then reads the 32-bit root offset stored
   * at the buffer's current position and adds that position to find the table start; e.g. position
   * 0 holding 12 puts the table at byte 12. Note that this changes the byte order of the caller's
   * buffer.
   */
  public static ItemType getRootAsItemType(ByteBuffer _bb, ItemType obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ItemType __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * __offset(4) reads vtable slot 0, and a result of 0 means the field was never written, so null
   * is returned rather than an empty string. Slot n sits at vtable offset 4 + 2n, which is why the
   * later accessors use 6, 8 and so on up to 28.
   */
  public String typeName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Gives the raw UTF-8 bytes (element size 1) as a view without decoding, or null when the field
   * is absent.
   */
  public ByteBuffer typeNameAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer typeNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public ItemVisual visualInInventory() { return visualInInventory(new ItemVisual()); }
  /**
   * Follows the stored relative offset with __indirect to the sub-table and rebinds obj to it;
   * passing a reused ItemVisual avoids an allocation per call.
   */
  public ItemVisual visualInInventory(ItemVisual obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public ItemVisual visualOnMap() { return visualOnMap(new ItemVisual()); }
  public ItemVisual visualOnMap(ItemVisual obj) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public String itemGroup() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer itemGroupAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer itemGroupInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  /**
   * Each string-list element is a 4-byte offset, so element j lives at the vector data start plus
   * j*4; j is not checked, so keep it below trnItemSpecsLength().
   */
  public String trnItemSpecs(int j) { int o = __offset(12); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  /**
   * An absent list reports length 0, so a loop up to this length simply runs zero times for a
   * missing field.
   */
  public int trnItemSpecsLength() { int o = __offset(12); return o != 0 ? __vector_len(o) : 0; }
  public StringVector trnItemSpecsVector() { return trnItemSpecsVector(new StringVector()); }
  /**
   * Wraps the whole list in a StringVector with element size 4, or returns null when the field is
   * absent.
   */
  public StringVector trnItemSpecsVector(StringVector obj) { int o = __offset(12); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public String slotsFitIn(int j) { int o = __offset(14); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int slotsFitInLength() { int o = __offset(14); return o != 0 ? __vector_len(o) : 0; }
  public StringVector slotsFitInVector() { return slotsFitInVector(new StringVector()); }
  public StringVector slotsFitInVector(StringVector obj) { int o = __offset(14); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public String slotsActivates(int j) { int o = __offset(16); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int slotsActivatesLength() { int o = __offset(16); return o != 0 ? __vector_len(o) : 0; }
  public StringVector slotsActivatesVector() { return slotsActivatesVector(new StringVector()); }
  public StringVector slotsActivatesVector(StringVector obj) { int o = __offset(16); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public String trnEffectDefId() { int o = __offset(18); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer trnEffectDefIdAsByteBuffer() { return __vector_as_bytebuffer(18, 1); }
  public ByteBuffer trnEffectDefIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 18, 1); }
  /**
   * Scalars are read in place at the field position; an absent slot yields 0, the same default the
   * writer uses, so a stored 0 and a missing value read alike.
   */
  public int effectDefId() { int o = __offset(20); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int stackableMax() { int o = __offset(22); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public float shopBasePrice() { int o = __offset(24); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }
  public String fixCondOnGroups(int j) { int o = __offset(26); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int fixCondOnGroupsLength() { int o = __offset(26); return o != 0 ? __vector_len(o) : 0; }
  public StringVector fixCondOnGroupsVector() { return fixCondOnGroupsVector(new StringVector()); }
  public StringVector fixCondOnGroupsVector(StringVector obj) { int o = __offset(26); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  /**
   * This is slot 12, the last field, at vtable offset 4 + 2*12 = 28.
   */
  public float fixCondBy() { int o = __offset(28); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }

  public static int createItemType(FlatBufferBuilder builder,
      int typeNameOffset,
      int visualInInventoryOffset,
      int visualOnMapOffset,
      int itemGroupOffset,
      int trnItemSpecsOffset,
      int slotsFitInOffset,
      int slotsActivatesOffset,
      int trnEffectDefIdOffset,
      int effectDefId,
      int stackableMax,
      float shopBasePrice,
      int fixCondOnGroupsOffset,
      float fixCondBy) {
    // Every offset argument must point to an object already finished on this builder, since
    // FlatBuffers does not allow building strings, vectors or tables while this table is open.
    builder.startTable(13);
    // Fields are added from the last index down. Each add call names its own slot, so this order
    // never decides which field a value lands in.
    ItemType.addFixCondBy(builder, fixCondBy);
    ItemType.addFixCondOnGroups(builder, fixCondOnGroupsOffset);
    ItemType.addShopBasePrice(builder, shopBasePrice);
    ItemType.addStackableMax(builder, stackableMax);
    ItemType.addEffectDefId(builder, effectDefId);
    ItemType.addTrnEffectDefId(builder, trnEffectDefIdOffset);
    ItemType.addSlotsActivates(builder, slotsActivatesOffset);
    ItemType.addSlotsFitIn(builder, slotsFitInOffset);
    ItemType.addTrnItemSpecs(builder, trnItemSpecsOffset);
    ItemType.addItemGroup(builder, itemGroupOffset);
    ItemType.addVisualOnMap(builder, visualOnMapOffset);
    ItemType.addVisualInInventory(builder, visualInInventoryOffset);
    ItemType.addTypeName(builder, typeNameOffset);
    return ItemType.endItemType(builder);
  }

  /**
   * Opens a table with 13 vtable slots. Follow it with add calls for any subset of fields and
   * close it with endItemType.
   */
  public static void startItemType(FlatBufferBuilder builder) { builder.startTable(13); }
  /**
   * A zero offset equals the default and is not written, which leaves the field absent so that
   * typeName() returns null.
   */
  public static void addTypeName(FlatBufferBuilder builder, int typeNameOffset) { builder.addOffset(0, typeNameOffset, 0); }
  public static void addVisualInInventory(FlatBufferBuilder builder, int visualInInventoryOffset) { builder.addOffset(1, visualInInventoryOffset, 0); }
  public static void addVisualOnMap(FlatBufferBuilder builder, int visualOnMapOffset) { builder.addOffset(2, visualOnMapOffset, 0); }
  public static void addItemGroup(FlatBufferBuilder builder, int itemGroupOffset) { builder.addOffset(3, itemGroupOffset, 0); }
  public static void addTrnItemSpecs(FlatBufferBuilder builder, int trnItemSpecsOffset) { builder.addOffset(4, trnItemSpecsOffset, 0); }
  /**
   * Vector elements are written back to front, so data is walked from its end to leave data[0] at
   * index 0. Each entry must be the offset of a string already built on this builder.
   */
  public static int createTrnItemSpecsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * For manual building: after this call, add numElems offsets in reverse order, call
   * builder.endVector() yourself, and pass its result to addTrnItemSpecs.
   */
  public static void startTrnItemSpecsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addSlotsFitIn(FlatBufferBuilder builder, int slotsFitInOffset) { builder.addOffset(5, slotsFitInOffset, 0); }
  public static int createSlotsFitInVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startSlotsFitInVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addSlotsActivates(FlatBufferBuilder builder, int slotsActivatesOffset) { builder.addOffset(6, slotsActivatesOffset, 0); }
  public static int createSlotsActivatesVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startSlotsActivatesVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addTrnEffectDefId(FlatBufferBuilder builder, int trnEffectDefIdOffset) { builder.addOffset(7, trnEffectDefIdOffset, 0); }
  /**
   * addInt omits the value when it equals the default 0 unless the builder forces defaults;
   * readers get 0 either way.
   */
  public static void addEffectDefId(FlatBufferBuilder builder, int effectDefId) { builder.addInt(8, effectDefId, 0); }
  public static void addStackableMax(FlatBufferBuilder builder, int stackableMax) { builder.addInt(9, stackableMax, 0); }
  /**
   * The 0.0 default works like the int fields: a price of 0 is not stored, and the reader still
   * returns 0.0f.
   */
  public static void addShopBasePrice(FlatBufferBuilder builder, float shopBasePrice) { builder.addFloat(10, shopBasePrice, 0.0); }
  public static void addFixCondOnGroups(FlatBufferBuilder builder, int fixCondOnGroupsOffset) { builder.addOffset(11, fixCondOnGroupsOffset, 0); }
  public static int createFixCondOnGroupsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startFixCondOnGroupsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addFixCondBy(FlatBufferBuilder builder, float fixCondBy) { builder.addFloat(12, fixCondBy, 0.0); }
  /**
   * Closes the table, writing or sharing its vtable, and returns its offset for builder.finish or
   * for a parent table's addOffset. It must pair with startItemType.
   */
  public static int endItemType(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  /**
   * Reads a vector of ItemType tables held in some parent table, where each element is a 4-byte
   * offset to one table.
   */
  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public ItemType get(int j) { return get(new ItemType(), j); }
    /**
     * __element(j) gives the position of element j and __indirect follows its offset to the table;
     * j is not range-checked.
     */
    public ItemType get(ItemType obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
