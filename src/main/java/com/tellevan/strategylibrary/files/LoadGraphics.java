/*
 * Reads graphics.json with Gson, registers each texture that has an imgName in PreparedTextures,
 * then registers each complete sprite in PreparedSprites on a texture either referenced by
 * idString or defined inline. Definition problems go to throwLoadGraphicsException and missing
 * image files to throwLoadTextureImagesException, both emptied at the start; a texture whose image
 * is missing is still registered. The parsed content is kept in graphicsContent, with each
 * sprite's texture entry completed from the registered holder.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.io.InputStream;
import java.util.ArrayList;

/** loads the texture and sprite definitions */
public class LoadGraphics {
    public static final String fileGraphics = "graphics.json";
    public static ThrowedExceptions throwLoadGraphicsException = new ThrowedExceptions();
    public static ThrowedExceptions throwLoadTextureImagesException = new ThrowedExceptions();
    /**
     * Replaced only when the file is read and parsed; until then it holds empty lists.
     */
    public static GraphicsContent graphicsContent = new GraphicsContent();

    public static class GraphicsContent {
        public ArrayList<TextureLoad> textures = new ArrayList<>();
        public ArrayList<SpriteLoad> sprites = new ArrayList<>();
    }

    public static class TextureLoad {
        public String idString;
        public String imgName;
        public int imgColumns = 1;
        public Integer animFrameDuration;
        public int[] animFrameDurations;
        public int[] animLoopCounts;
    }

    public static class SpriteLoad {
        public String idString;
        public PreparedSprites.ETargetedLayers onLayer;
        public TextureLoad texture;
    }

    /** registers the textures (a PreparedTextures.TEXTURE_* name gets that id) and then the sprites on them */
    public static void loadGraphics(AssetManager am) {
        throwLoadGraphicsException.clear();
        throwLoadTextureImagesException.clear();
        String file = FileManager.readAssetTextFile(am, fileGraphics);
        if (file == null) {
            throwLoadGraphicsException.append("Graphics file missing:" + fileGraphics);
            return;
        }
        GraphicsContent content;
        try {
            content = new Gson().fromJson(file, GraphicsContent.class);
        } catch (Exception e) {
            throwLoadGraphicsException.append("Graphics Json ERROR:" + fileGraphics + " x:" + Log.getStackTraceString(e));
            return;
        }
        // Missing arrays are replaced by empty lists so both loops run and graphicsContent holds
        // lists.
        if (content.textures == null) content.textures = new ArrayList<>();
        if (content.sprites == null) content.sprites = new ArrayList<>();
        // Textures are registered before sprites so a sprite can reference any texture of the file
        // by idString.
        for (TextureLoad t : content.textures) addTexture(am, t);
        for (SpriteLoad s : content.sprites) {
            // A sprite without idString, texture or layer is reported and skipped.
            if (s.idString == null || s.texture == null || s.onLayer == null) {
                throwLoadGraphicsException.append("Sprite without idString, texture or onLayer: " + s.idString);
                continue;
            }
            // A texture entry with only an idString is looked up; one with an imgName goes through
            // addTexture, which reuses the id when that idString is already known.
            int textureID = s.texture.imgName == null && s.texture.idString != null
                    ? PreparedTextures.translateTextureIDString(s.texture.idString) : addTexture(am, s.texture);
            // 0 covers both an unknown idString and an inline texture without imgName.
            if (textureID == 0) {
                throwLoadGraphicsException.append("Sprite " + s.idString + ": texture not found: " + s.texture.idString);
                continue;
            }
            PreparedTextures.PreparedTextureHolder h = PreparedTextures.getHolder(textureID);
            // Copying name and columns back gives graphicsContent the real image even for a sprite
            // that only referenced its texture.
            s.texture.imgName = h.imgName;
            s.texture.imgColumns = h.imgColumns;
            // A sprite idString already registered keeps its entry; the new one is not added.
            if (PreparedSprites.translateSpriteIDString(s.idString) == -1)
                PreparedSprites.add(PreparedSprites.nextID(), s.idString, textureID, s.onLayer, 0f);
        }
        // Only a full run replaces the content; a missing or broken file keeps the previous one.
        graphicsContent = content;
    }

    /** the id of the registered texture, 0 when it has no image */
    private static int addTexture(AssetManager am, TextureLoad t) {
        if (t.imgName == null) {
            throwLoadGraphicsException.append("Texture without imgName: " + t.idString);
            return 0;
        }
        // The stream is opened only to check that the image exists and is closed at once; a
        // failure is reported but registration goes on.
        try (InputStream in = FileManager.getFileGfxInputStream(t.imgName, am)) {
        } catch (Exception e) {
            throwLoadTextureImagesException.append("Texture image missing: " + t.imgName + " (" + t.idString + ")");
        }
        int id = 0;
        if (t.idString != null) {
            // An idString already registered reuses its id; a new one starting with "TEXTURE_"
            // takes the value of the PreparedTextures constant of that name, if there is one.
            id = PreparedTextures.translateTextureIDString(t.idString);
            if (id == 0 && t.idString.startsWith("TEXTURE_")) {
                try {
                    id = PreparedTextures.class.getField(t.idString).getInt(null);
                } catch (Exception ignored) {
                }
            }
        }
        // An id still 0 gets a fresh one from nextID.
        if (id == 0) id = PreparedTextures.nextID();
        // Columns below 1, e.g. 0 from the JSON, are passed as 1.
        PreparedTextures.PreparedTextureHolder h = PreparedTextures.add(id, t.imgName, Math.max(1, t.imgColumns), false, null, t.animFrameDurations, t.animLoopCounts);
        h.idString = t.idString;
        h.animFrameDuration = t.animFrameDuration;
        return id;
    }
}
