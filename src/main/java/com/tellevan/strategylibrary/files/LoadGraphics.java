package com.tellevan.strategylibrary.files;

import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

/** loads the texture and sprite definitions */
public class LoadGraphics {
    public static ThrowedExceptions throwLoadGraphicsException = new ThrowedExceptions();
    public static ThrowedExceptions throwLoadTextureImagesException = new ThrowedExceptions();
    public static GraphicsContent graphicsContent = new GraphicsContent();

    public static class GraphicsContent {
        public ArrayList<TextureLoad> textures = new ArrayList<>();
        public ArrayList<SpriteLoad> sprites = new ArrayList<>();
    }

    public static class TextureLoad {
        public String idString;
        public String imgName;
        public int imgColumns = 1;
    }

    public static class SpriteLoad {
        public String idString;
        public TextureLoad texture;
    }
}
