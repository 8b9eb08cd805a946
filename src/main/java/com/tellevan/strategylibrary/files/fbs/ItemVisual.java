/*
 * A FlatBuffers table view for an item's look, reading three fields from vtable slots 4, 6 and 8:
 * an image name and two ints. An absent field gives null or 0. An enclosing table positions the
 * view with __assign, and nothing is copied out of the buffer.
 */
package com.tellevan.strategylibrary.files.fbs;

import com.google.flatbuffers.Constants;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class ItemVisual extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_23_5_26(); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ItemVisual __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String imgName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public int imgColumns() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int animFrameDuration() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
}
