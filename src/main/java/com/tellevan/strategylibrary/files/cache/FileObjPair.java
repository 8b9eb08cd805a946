package com.tellevan.strategylibrary.files.cache;

/** a parsed file kept in the ParsedJsonHandler cache, with the length of the text it came from */
public class FileObjPair {
    public enum EType {
        UNIT
    }

    public EType type;
    public String fileNamePath;
    public long fileLength;
    public Object object;

    public FileObjPair(EType type, String fileNamePath, long fileLength, Object object) {
        this.type = type;
        this.fileNamePath = fileNamePath;
        this.fileLength = fileLength;
        this.object = object;
    }
}
