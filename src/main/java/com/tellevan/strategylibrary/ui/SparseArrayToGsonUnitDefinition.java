package com.tellevan.strategylibrary.ui;

import com.google.gson.annotations.JsonAdapter;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.core.Sparse;

/** the loaded unit definitions by unit type */
@JsonAdapter(Sparse.SparseArrayAdapterFactory.class)
public class SparseArrayToGsonUnitDefinition extends Sparse.SparseArrayToGson<Ui.UiUnit.UnitDefinition> {
}
