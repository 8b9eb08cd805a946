/*
 * Lets Gson write and read Android sparse arrays as JSON objects whose member names are the
 * integer keys in decimal, so keys 3→7 and 10→2 become {"3":7,"10":2}. Both subclasses carry
 * @JsonAdapter, so Gson uses their adapter wherever these types appear. The generic one goes
 * through a factory that finds the element type and hands each value to Gson's adapter for that
 * type. Reading builds a new instance and puts each pair; a JSON null reads as null and a null
 * writes as null.
 */
package com.tellevan.strategylibrary.core;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** SparseArrays that Gson writes and reads as a JSON object {"key": value, ...} */
public class Sparse {

    @JsonAdapter(SparseArrayAdapterFactory.class)
    public static class SparseArrayToGson<T> extends SparseArray<T> {
        /**
         * Narrows the return type so a copy needs no cast at the call site.
         */
        @Override
        @SuppressWarnings("unchecked")
        public SparseArrayToGson<T> clone() {
            return (SparseArrayToGson<T>) super.clone();
        }
    }

    @JsonAdapter(SparseIntArrayAdapter.class)
    public static class SparseIntArrayToGson extends SparseIntArray {
        @Override
        public SparseIntArrayToGson clone() {
            return (SparseIntArrayToGson) super.clone();
        }
    }

    public static class SparseArrayAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <A> TypeAdapter<A> create(Gson gson, TypeToken<A> typeToken) {
            // Returning null for other types lets Gson fall back to its other adapters.
            if (!SparseArray.class.isAssignableFrom(typeToken.getRawType())) return null;
            Type type = typeToken.getType();
            // The element type comes from the declared type, so a field typed
            // SparseArrayToGson<CosmUnit> gives CosmUnit. Otherwise it comes from a subclass's
            // parameterized superclass. A bare type variable, as SparseArrayToGson's own T, leaves
            // Object, and Gson then reads values as maps, lists, strings or doubles.
            Type valueType = Object.class;
            if (type instanceof ParameterizedType) valueType = ((ParameterizedType) type).getActualTypeArguments()[0];
            else if (typeToken.getRawType().getGenericSuperclass() instanceof ParameterizedType) {
                Type t = ((ParameterizedType) typeToken.getRawType().getGenericSuperclass()).getActualTypeArguments()[0];
                if (t instanceof Class || t instanceof ParameterizedType) valueType = t;
            }
            final TypeAdapter<Object> valueAdapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(valueType));
            // The raw class is kept so reading creates the same subclass; it needs a no-argument
            // constructor, otherwise reading fails with an IOException.
            final Class<? super A> raw = typeToken.getRawType();
            return (TypeAdapter<A>) new TypeAdapter<SparseArray<Object>>() {
                @Override
                public void write(JsonWriter out, SparseArray<Object> value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    out.beginObject();
                    for (int i = 0; i < value.size(); i++) {
                        // Keys are written as decimal names in index order, which for a
                        // SparseArray is ascending key order.
                        out.name(String.valueOf(value.keyAt(i)));
                        valueAdapter.write(out, value.valueAt(i));
                    }
                    out.endObject();
                }

                @Override
                public SparseArray<Object> read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    SparseArray<Object> result;
                    try {
                        result = (SparseArray<Object>) raw.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                    in.beginObject();
                    while (in.hasNext()) {
                        // A member name that is not an integer throws NumberFormatException; a
                        // repeated key keeps its last value.
                        int key = Integer.parseInt(in.nextName());
                        result.put(key, valueAdapter.read(in));
                    }
                    in.endObject();
                    return result;
                }
            };
        }
    }

    public static class SparseIntArrayAdapter extends TypeAdapter<SparseIntArrayToGson> {
        @Override
        public void write(JsonWriter out, SparseIntArrayToGson value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            for (int i = 0; i < value.size(); i++) out.name(String.valueOf(value.keyAt(i))).value(value.valueAt(i));
            out.endObject();
        }

        @Override
        public SparseIntArrayToGson read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            SparseIntArrayToGson result = new SparseIntArrayToGson();
            in.beginObject();
            while (in.hasNext()) result.put(Integer.parseInt(in.nextName()), in.nextInt());
            in.endObject();
            return result;
        }
    }
}
