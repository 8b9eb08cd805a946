/*
 * A FlatBuffers table view over a vector of ItemType tables. getRootAsItemTypeList sets the buffer
 * to little-endian and positions a view at the root table. items(j) then resolves the j-th offset
 * in the vector into an ItemType view, and itemsLength gives the count. No data is copied; each
 * view reads the ByteBuffer in place.
 */
package com.tellevan.strategylibrary.files.fbs;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class ItemTypeList extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_23_5_26(); }
  public static ItemTypeList getRootAsItemTypeList(ByteBuffer _bb) { return getRootAsItemTypeList(_bb, new ItemTypeList()); }
  /**
   * The int at the buffer's position is the root table's offset from that position, so the two are
   * added.
   */
  public static ItemTypeList getRootAsItemTypeList(ByteBuffer _bb, ItemTypeList obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ItemTypeList __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public ItemType items(int j) { return items(new ItemType(), j); }
  /**
   * Field slot 4 holds the vector. Each element is a 4-byte offset followed through __indirect,
   * and an absent vector gives null. Passing obj reuses one view instead of allocating.
   */
  public ItemType items(ItemType obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * An absent vector counts as empty, so loops over items(j) run zero times.
   */
  public int itemsLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
}
