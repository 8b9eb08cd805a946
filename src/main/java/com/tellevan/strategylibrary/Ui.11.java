package com.tellevan.strategylibrary;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.trash.TiledTextureRegionX;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class Ui implements TurnHandler.ITurnUiConnector,IMapUiConnector{


    public static boolean IS_DEBUG_MINIMAL_TEXTURE_LOAD;

    public static class UiUnit implements Unit.IUiUnitReference {

        public enum EUnitSpriteFeatureTypes {
            ATTACK_ARROW, ATTACK_FIREBURN, CONVERT, MEND, HEAL,
            EXPLOSION
        }

        public enum ESoundEvents {
            UNIT_SELECTED, UNIT_AFFIRM_MOVE, UNIT_ATTACK, UNIT_MEND_BUILD, UNIT_HEAL, UNIT_CONVERT, UNIT_DAMAGE,
            GLOBAL_TC_OCCUPY, GLOBAL_HUD_BUTTON_PRESS, GLOBAL_HUD_BUTTON_SHOP_PRESS, GLOBAL_WAYPOINT_SET
        }

        public static class UiUnitMultiTiled {
            public static class ImagePart {
                private int preparedTextureID;

                public ImagePart(int id, int preparedTextureID, PreparedSprites.ETargetedLayers layer, int shiftRow, int shiftCol, boolean clickable, int shiftIndicatorsDown) {
                    this.id = id;
                    this.setPreparedTextureID(preparedTextureID);
                    this.layer = layer;
                    this.shiftRow = shiftRow;
                    this.shiftCol = shiftCol;
                    this.clickable = clickable;
                    this.shiftIndicatorsDown = shiftIndicatorsDown;
                }

                public int id;
                public PreparedSprites.ETargetedLayers layer;
                public int shiftRow = 0;
                public int shiftCol = 0;
                public boolean clickable = true;
                public int shiftIndicatorsDown = 0;

                /**
                 * Converts a unit-relative row to this part's map row.
                 */
                public int absRow(int row) {
                    return row + shiftRow;
                }

                /**
                 * Converts a unit-relative column to this part's map column.
                 */
                public int absCol(int col) {
                    return col + shiftCol;
                }

                public int getPreparedTextureID() {
                    return preparedTextureID;
                }

                public void setPreparedTextureID(int preparedTextureID) {
                    this.preparedTextureID = preparedTextureID;
                }
            }

            private ArrayList<ImagePart> imageParts;
            int imagePartListID;

            public UiUnitMultiTiled(ArrayList<ImagePart> imageParts, int imagePartListID){
                this.setImageParts(imageParts);
                this.imagePartListID=imagePartListID;
            }

            public  UiUnitMultiTiled(ArrayList<ImagePart> imageParts){

                this.setImageParts(imageParts);
                // Without an explicit list id the list id is 0.
                this.imagePartListID=0;
            }

            public float getImageWidth(Context context, TextureManager textureManager) {
                float imgWidth = 0f;
                for (ImagePart ip : getImageParts()) {
                    // Each part's right extent is its texture width plus its column shift in tile
                    // pixels, e.g. a 64 px part shifted 1 column on 64 px tiles reaches 128. The
                    // widest part wins, and an empty list gives 0.
                    float newImgWidth = PreparedTextures.get(context,textureManager,ip.getPreparedTextureID()).getWidth() + ip.shiftCol*Defines.MAP_TILE_PIXELS;
                    if (newImgWidth > imgWidth) {
                        imgWidth = newImgWidth;
                    }
                }
                return imgWidth;
            }

            public ArrayList<ImagePart> getImageParts() {
                return imageParts;
            }

            /**
             * The last list entry is treated as the bottom part, so order matters. An empty list
             * throws.
             */
            public ImagePart getBottomImagePart(){
                return getImageParts().get(getImageParts().size()-1);
            }

            public void setImageParts(ArrayList<ImagePart> imageParts) {
                this.imageParts = imageParts;
            }
        }

        public static class UnitStatSheet {
            public Unit unit;

            public UnitStatSheet build() {
                return this;
            }
        }

        public static class ArrowSprite{
            public EUnitSpriteFeatureTypes arrowType;
            public String spriteName;

            /**
             * Transient, so it is left out when the definition is serialized.
             */
            transient int spriteId;

            public ArrowSprite build() {
                return this;
            }
        }

        public static class SoundPacks{
            public ESoundEvents soundEvent;
            public String packName;

            /**
             * Transient, so it is left out when the definition is serialized.
             */
            transient int soundPackId;

            public SoundPacks build() {
                return this;
            }
        }

        public static class ArrowSpriteDefinition{
            public ArrowSprite[] arrowSprites;

            public ArrowSpriteDefinition build() {
                return this;
            }
        }

        public static class SoundDefinition{
            public SoundPacks[] soundPacks;

            public SoundDefinition build() {
                return this;
            }
        }

        public static class UiDefinition {

            public static class UiVisualType {
                public EUiVisualType type;
                public float typeExtra;
                public String typeExtraString;
            }

            public static class UiVisual {
                public enum EImageDefShort {NORMAL_1x1, OVERLAP_1x2, NORMAL_COL2_2x1, OVERLAP_COL2_2x2}

                /**
                 * Direction markers matched by substring in the wall-join checks.
                 */
                public static String LT= "LT";public static String UP= "UP";public static String RT= "RT";public static String UR= "UR";public static String DR= "DR";public static String DN= "DN";public static String DL= "DL";public static String UL= "UL";

                public int shiftIndicatorsDown;
                public int imgColumns;
                public Integer animFrameDuration;
                public String imgName;
                /**
                 * Transient, so it is left out when the definition is serialized.
                 */
                public transient UiUnitMultiTiled uiUnitMultiTiled;
                public String comment;

                public int autoSpriteShift = 0;
                /**
                 * Spans from the first part's top-left to the last part's bottom-right. It needs
                 * at least one part, with the parts ordered top to bottom.
                 */
                public Rect getImageRectFull() {
                    return new Rect(
                            imageDefParts[0].cropToRect.left,
                            imageDefParts[0].cropToRect.top,
                            imageDefParts[imageDefParts.length - 1].cropToRect.right,
                            imageDefParts[imageDefParts.length - 1].cropToRect.bottom);
                }

                public boolean isAnimation(){
                    // More than one image column means the image is an animation strip.
                    return imgColumns>1;
                }

                public int getImageBaseWidth() {
                    // This is the right edge of the first frame, so it equals the frame width only
                    // when left is 0.
                    return getImageRectFirstFrame().right;
                }

                public Rect getImageRectFirstFrame() {
                        Rect imgRect = getImageRectFull();
                        if (this.isAnimation()) {
                            // The first frame's width is the full right edge split evenly over the
                            // columns, e.g. right 300 with 3 columns gives 100.
                            imgRect = new Rect(imgRect.left, imgRect.top, Math.round((float) imgRect.right / imgColumns), imgRect.bottom);
                        }
                        Log.e("IMAGESIZE","image:"+this.imgName+" cols:"+imgColumns+" rect:top:"+imgRect.top+" left:"+imgRect.left+" right:"+imgRect.right+" bottom:"+imgRect.bottom);
                        return imgRect;
                }

                public UiDefinition.UiImageDefPart[] imageDefParts;

                public UiDefinition.EUiVisualType type;
                public float typeExtra;
                public String typeExtraString;
                public UiDefinition.UiVisualType[] types;

                public EImageDefShort imageDefShort;

                public UiVisual build() {
                    return this;
                }

                /**
                 * When the types array is set it replaces the single type fields entirely. The
                 * first matching entry wins, and null means the type is absent.
                 */
                public Float getTypeExtra(EUiVisualType eVisualType){
                    if(types!=null){
                        for (UiDefinition.UiVisualType vt : types) {
                            if(vt.type==eVisualType){
                                return vt.typeExtra;
                            }
                        }
                    }else{
                        if(type==eVisualType){
                            return typeExtra;
                        }
                    }
                    return null;

                }

                /**
                 * Same precedence as getTypeExtra: the types array first, else the single fields.
                 * Null if nothing matches.
                 */
                public String getTypeExtraString(EUiVisualType eVisualType){
                    if(types!=null){
                        for (UiVisualType vt : types) {
                            if(vt.type==eVisualType){
                                return vt.typeExtraString;
                            }
                        }
                    }else{
                        if(type==eVisualType){
                            return typeExtraString;
                        }
                    }
                    return null;
                }

                /**
                 * Same precedence as getTypeExtra, reporting only presence.
                 */
                public boolean isType(EUiVisualType eVisualType){
                    if(types!=null){
                        for (UiDefinition.UiVisualType vt : types) {
                            if(vt.type==eVisualType){
                                return true;
                            }
                        }
                    }else{
                        if(type==eVisualType){
                            return true;
                        }
                    }
                    return false;
                }

                // fits when the marker is present in both strings or in neither
                public boolean isTypeExtraFitsWallSetupSub(String typeExtraString, String wallNeighbours, String marker) {
                    boolean typeExtraHasAncor = typeExtraString.contains(marker);
                    boolean wallNeighboursHasAncor = wallNeighbours.contains(marker);
                    return typeExtraHasAncor && wallNeighboursHasAncor || (!typeExtraHasAncor && !wallNeighboursHasAncor);
                }

                /**
                 * The four side markers are always compared. The diagonal markers are compared
                 * only for JOINX, and only when the sides already match.
                 */
                public boolean isTypeExtraFitsWallSetupSub2(String typeExtraString, String wallNeighbours, EUiVisualType t) {
                    boolean fits = true;
                    fits &=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, UP);
                    fits &=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, DN);
                    fits &=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, LT);
                    fits &=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, RT);
                    if (fits && t == EUiVisualType.JOINX) { //check for ancors and the whole thing must fit those too
                        fits&=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, UL);
                        fits&=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, UR);
                        fits&=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, DL);
                        fits&=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, DR);
                    }
                    return fits;
                }

                /**
                 * Any single JOIN or JOINX entry that matches is enough. Entries with no extra
                 * string are skipped, and other visual types never fit.
                 */
                public boolean isTypeExtraFitsWallSetup(String wallNeighbours) {
                    boolean fits=false;
                    if (types!=null) {
                        for (UiDefinition.UiVisualType vt : types) {
                            if(Defines.isL())Defines.loge("AAA","isTypeExtraFitsWallSetup?: "+vt.typeExtraString+" currsetup:"+wallNeighbours);
                            if (vt.type == EUiVisualType.JOIN || vt.type == EUiVisualType.JOINX) {
                                if(vt.typeExtraString!=null) {
                                    if (isTypeExtraFitsWallSetupSub2(vt.typeExtraString, wallNeighbours, vt.type)) {
                                        fits = true;
                                        break;
                                    }
                                }
                            }

                        }
                    }else{
                        if (this.type == EUiVisualType.JOIN || this.type == EUiVisualType.JOINX) {
                            //join type. See if the requested compatibility fits current tiles neighbours
                            if(Defines.isL())Defines.loge("AAA","isTypeExtraFitsWallSetup single?: "+typeExtraString+" currsetup:"+wallNeighbours);
                            fits = typeExtraString!=null && isTypeExtraFitsWallSetupSub2(typeExtraString, wallNeighbours, type);
                        }
                    }

                    return fits;
                }
            }

            public static class UiImageDefPart {
                public PreparedSprites.ETargetedLayers layer;
                public int shiftRow;
                public int shiftCol;
                public boolean clickable;
                public Rect cropToRect;
                /**
                 * Transient, so it is not serialized, and clone() does not copy it.
                 */
                transient int imgPartPrepTextureID;

                /**
                 * Copies the crop rectangle so the clone can be edited on its own.
                 * imgPartPrepTextureID is not copied and stays 0 in the clone. cropToRect must be
                 * non-null.
                 */
                public UiImageDefPart clone() {
                    UiDefinition.UiImageDefPart ret = new UiDefinition.UiImageDefPart();
                    ret.layer = this.layer;
                    ret.shiftRow = this.shiftRow;
                    ret.shiftCol = this.shiftCol;
                    ret.clickable = this.clickable;
                    ret.cropToRect = new Rect(this.cropToRect.left, this.cropToRect.top, this.cropToRect.right, this.cropToRect.bottom);
                    return ret;
                }

                public UiImageDefPart build() {
                    return this;
                }
            }

            public static enum EUiVisualType {DEFAULT, CONSTRUCTION, JOIN, JOINX, OCCUPIED}

            public UiDefinition.UiVisual[] visuals;
            /**
             * Returns the first DEFAULT visual and throws, naming the unit type, when there is
             * none.
             */
            public UiDefinition.UiVisual getDefaultVisual(String unitTypeName){
                for (UiDefinition.UiVisual v : visuals) {
                    if (v.type == UiDefinition.EUiVisualType.DEFAULT) {
                        return v;
                    }
                }
                throw new RuntimeException("No default visual defined!:" + unitTypeName);
            }

            public Unit.EFacingDirection imageFacingDirection;

            public String trnMoveDecorSpriteID = "";
            public String trnDecorMoveSpriteID = "";
            public String trnDecorAttackSpriteID = "";
            public String trnDecorMendSpriteID = "";
            public String trnDecorSpellcastSpriteID = "";

            public int decorMoveSpriteID = 0;
            public int decorAttackSpriteID = 0;
            public int decorMendSpriteID = 0;
            public int decorSpellcastSpriteID = 0;

            /**
             * A type is always similar to itself. Otherwise only A's list is searched for B, so
             * the result can differ when A and B are swapped.
             */
            public boolean isSimilarAtJoin(int unitTypeA, int unitTypeB) {
                if (unitTypeA == unitTypeB) {
                    return true;
                }
                if (similarAtJoinID != null) {
                    for (int similarID : similarAtJoinID) {
                        if (similarID == unitTypeB) {
                            return true;
                        }
                    }
                }
                return false;
            }

            public String[] similarAtJoin;
            public int[] similarAtJoinID;

            public UiDefinition build() {
                return this;
            }
        }

        public static class UnitDefinition {


            /**
             * Higher rarity ordinal sorts first. Both definitions need a non-null cosmeticRarity.
             */
            public static Comparator<UnitDefinition> ComparatorRarityDesc = new Comparator<UnitDefinition>() {
                @Override
                public int compare(UnitDefinition lhs, UnitDefinition rhs) {
                    Integer v1 = Integer.valueOf(lhs.cosmeticRarity.ordinal());
                    Integer v2 = Integer.valueOf(rhs.cosmeticRarity.ordinal());
                    return v2.compareTo(v1);
                }
            };
            public SoundDefinition soundDefinition;

            public String cosmeticImageName;

            public String skinPackID; //id of the pack of cosmetics, under which packname collects one unit type cosmetics
            public int cosmeticID = 0; //if this equals 0 its a non-cosmetic unit
            public int skinSeq = 0;
            public CosmCommon.ECosmeticRarity cosmeticRarity = null;
            public int cosmeticPrice = 0;

            public int unitType;
            public String unitTypeName;
            public UiDefinition uiDefinition;
            public UnitStatSheet unitStatSheet;
            public ArrowSpriteDefinition arrowSpriteDefinition;

            /**
             * Only units with cosmeticID above 0 look up a name. The per-skin string id (type name
             * + "__S" + skinSeq) is tried first, then the pack name, and the plain unit type name
             * is the fallback.
             */
            public String getSkinName() {
                String retStr=unitTypeName;

                if(this.cosmeticID>0){
                    String skinName = Tools.getTextFromStringID(unitTypeName+"__S"+this.skinSeq,null);
                    if(skinName==null){
                        skinName = Tools.getTextFromStringID(CosmUnitHandler.getPackNameInStringsFile(skinPackID),null);
                    }
                    if(skinName!=null){
                        retStr=skinName;
                    }
                }
                return  retStr;
            }
            public String getImgNameFirst(){
                // Null when no visuals are defined.
                return  (uiDefinition.visuals.length>0 ? uiDefinition.visuals[0].imgName : null);
            }

            public UiUnitMultiTiled getImgDataFirst(){
                // Null when no visuals are defined, and also when the first visual has no
                // multi-tiled data.
                return (uiDefinition.visuals.length>0 ? uiDefinition.visuals[0].uiUnitMultiTiled : null);
            }
         public Bitmap getUnitBitmapFirst(Defines.EColors color){
             // Uses the application's assets and the first visual's image.
             return getUnitBitmapFirst(color, ZTSApplication.getContext().getAssets(), true, getImgNameFirst(), getImgDataFirst());
         }
         /**
          * When multi-tiled data is given, the image name comes from the prepared texture of its
          * first image part, and a missing holder throws. Any failure while building the bitmap is
          * rethrown unchecked with the unit type and stack trace.
          */
         public Bitmap getUnitBitmapFirst(Defines.EColors color, AssetManager assetManager, boolean isUnitList, String imgName, UiUnitMultiTiled uiUnitMultiTiled){

             PreparedTextures.PreparedTextureHolder pth = null;
             if(uiUnitMultiTiled!=null) {
                 pth = PreparedTextures.getHolder(uiUnitMultiTiled.getImageParts().get(0).getPreparedTextureID());
                 if (pth == null) {
                     throw new RuntimeException("Prepared texture not found:" + imgName+" unit type:"+unitTypeName+"/"+unitType);
                 }
                 imgName = pth.imgName;
             }
             try {
                 return BitmapHandler.getUiUnitBitmapInternal(imgName, color, assetManager, isUnitList, pth);
             }catch (Exception e){
                 throw new RuntimeException("getUiUnitBitmap2:"+unitType+"/"+unitTypeName+" "+ Log.getStackTraceString(e));
             }
         }

            public UnitDefinition build() {
                return this;
            }
        }
    }

    public static class CreateWorldMapResult {
        TMXTiledMap mTMXTiledMap;
        WorldMap.Tile[][] tileTerrain;
    }

    public static class TextureHolder {
        public TiledTextureRegionX getX(Defines.EColors pc){
            // Every call wraps the region in a new TiledTextureRegionX.
            return new TiledTextureRegionX(get( pc));
        }
        public TiledTextureRegion get(Defines.EColors pc){
            // Null for a color that was not loaded.
            return txMap.get(pc);
        }
        String imgName;
        Map<Defines.EColors, TiledTextureRegion > txMap;

        public TextureHolder(AssetManager assetManager,TextureManager textureManager,final String imgName,int imageColumns)   {
            this.imgName=imgName;
            txMap=new HashMap<>();
            // With this debug flag set the map stays empty, so get() returns null for every color.
            if(IS_DEBUG_MINIMAL_TEXTURE_LOAD) return;
            InputStream is;
            try {
                is = new BufferedInputStream(assetManager.open(Defines.basePath + imgName));
            } catch (IOException e) {
                // A missing asset becomes an unchecked exception carrying the full asset path.
                throw new RuntimeException("Image resource not found:"+Defines.basePath + imgName);
            }
            Bitmap bmSrc = BitmapFactory.decodeStream(is);
            // One texture region is built per player color from the same decoded source bitmap,
            // each recolored first.
            for(Defines.EColors pc : Defines.getPlayerColors(true)) {
                Bitmap bmColor = Defines.toColoredBitmap(bmSrc, pc);
                if(imageColumns==0){
                    // Integer division runs before the rounding, so this is the whole number of
                    // height-wide frames, e.g. 320x64 gives 5. It is computed once from the first
                    // colored bitmap and reused for every later color.
                    imageColumns = Math.round(bmColor.getWidth()/bmColor.getHeight());
                }
                TiledTextureRegion tx = PreparedTextures.getTiledTextureRegion(null, textureManager, imgName, imageColumns, bmColor, null, "UNITS_" + pc, null);
                txMap.put(pc, tx);
            }

        }


    }

    enum EPositioning {
        CENTER,
        BOTTOM
    }
}
