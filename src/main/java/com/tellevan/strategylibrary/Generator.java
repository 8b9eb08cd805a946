package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.cache.FileObjPair;

public class Generator {
    public static final Generator INSTANCE = new Generator();

    /** Java source that puts this parsed object into the ParsedJsonHandler cache */
    public String generateScript(FileObjPair.EType type, String fileName, long length, Object object) {
        throw new UnsupportedOperationException("data");
    }

    /** help text of the attributes this effect changes on the unit */
    public String generateDocChangingAttribs(Unit pinnedToUnit, Const.EffectDef effect, Unit caster, DocHandler.AdditionalData additionalData) {
        throw new UnsupportedOperationException("docs");
    }
}
