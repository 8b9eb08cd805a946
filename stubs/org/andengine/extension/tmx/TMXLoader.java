/* Stand-in for AndEngine's TMXLoader: reads a TMX map for real (map, tilesets with tile properties, layers as XML, CSV or base64 data, map properties); draws nothing. */
package org.andengine.extension.tmx;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import android.content.res.AssetManager;

import org.andengine.extension.tmx.util.exception.TMXLoadException;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TMXLoader {
	private static final int GID_MASK = 0x1FFFFFFF;

	private final AssetManager mAssetManager;
	private final TextureManager mTextureManager;
	private final TextureOptions mTextureOptions;
	private final VertexBufferObjectManager mVertexBufferObjectManager;
	private final ITMXTilePropertiesListener mTMXTilePropertyListener;

	public TMXLoader(final AssetManager pAssetManager, final TextureManager pTextureManager, final TextureOptions pTextureOptions, final VertexBufferObjectManager pVertexBufferObjectManager, final ITMXTilePropertiesListener pTMXTilePropertyListener) {
		this.mAssetManager = pAssetManager;
		this.mTextureManager = pTextureManager;
		this.mTextureOptions = pTextureOptions;
		this.mVertexBufferObjectManager = pVertexBufferObjectManager;
		this.mTMXTilePropertyListener = pTMXTilePropertyListener;
	}

	public TMXTiledMap load(final InputStream pInputStream) throws TMXLoadException {
		try {
			final Element map = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pInputStream).getDocumentElement();
			final TMXTiledMap tmxTiledMap = new TMXTiledMap(intAttribute(map, "width"), intAttribute(map, "height"), intAttribute(map, "tilewidth"), intAttribute(map, "tileheight"));
			ITexture texture = null;
			// Only map properties, tilesets and tile layers are read here, while AndEngine's
			// TMXLoader also builds object groups from objectgroup elements and reads layer
			// properties.
			for (final Element child : children(map, null)) {
				if (child.getTagName().equals("properties")) {
					for (final Element property : children(child, "property")) {
						tmxTiledMap.getTMXTiledMapProperties().add(new TMXProperty(property.getAttribute("name"), propertyValue(property)));
					}
				} else if (child.getTagName().equals("tileset")) {
					final ITexture tilesetTexture = this.loadTileset(tmxTiledMap, child);
					if (texture == null) {
						texture = tilesetTexture;
					}
				} else if (child.getTagName().equals("layer")) {
					// Every layer here gets the first tileset's texture whatever its tiles' IDs,
					// whereas AndEngine's TMXLayer takes the texture of the tileset its tiles'
					// global IDs fall in.
					tmxTiledMap.getTMXLayers().add(this.loadLayer(tmxTiledMap, child, texture));
				}
			}
			return tmxTiledMap;
		} catch (final TMXLoadException e) {
			throw e;
		} catch (final Exception e) {
			throw new TMXLoadException(e);
		}
	}

	private ITexture loadTileset(final TMXTiledMap pTMXTiledMap, final Element pTileset) throws Exception {
		final int firstGlobalTileID = intAttribute(pTileset, "firstgid");
		Element tileset = pTileset;
		if (pTileset.hasAttribute("source")) {
			try (InputStream in = this.mAssetManager.open(pTileset.getAttribute("source"))) {
				tileset = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			}
		}
		for (final Element tile : children(tileset, "tile")) {
			final TMXProperties<TMXTileProperty> properties = new TMXProperties<TMXTileProperty>();
			for (final Element propertiesElement : children(tile, "properties")) {
				for (final Element property : children(propertiesElement, "property")) {
					properties.add(new TMXTileProperty(property.getAttribute("name"), propertyValue(property)));
				}
			}
			if (!properties.isEmpty()) {
				pTMXTiledMap.addTMXTileProperties(firstGlobalTileID + intAttribute(tile, "id"), properties);
			}
		}
		for (final Element image : children(tileset, "image")) {
			// The atlas only gets the image's size and no image file is read, whereas AndEngine's
			// loader fills the texture from the tileset image in the assets.
			final BitmapTextureAtlas texture = new BitmapTextureAtlas(this.mTextureManager, intAttribute(image, "width"), intAttribute(image, "height"), this.mTextureOptions);
			texture.load();
			return texture;
		}
		return null;
	}

	private TMXLayer loadLayer(final TMXTiledMap pTMXTiledMap, final Element pLayer, final ITexture pTexture) throws Exception {
		final int columns = intAttribute(pLayer, "width");
		final int rows = intAttribute(pLayer, "height");
		final TMXLayer layer = new TMXLayer(pLayer.getAttribute("name"), columns, rows, pTexture, this.mVertexBufferObjectManager);
		if (pLayer.getAttribute("visible").equals("0")) {
			layer.setVisible(false);
		}
		if (pLayer.hasAttribute("opacity")) {
			layer.setAlpha(Float.parseFloat(pLayer.getAttribute("opacity")));
		}
		final Element data = children(pLayer, "data")[0];
		final int[] globalTileIDs = readTileData(data, columns * rows);
		for (int i = 0; i < globalTileIDs.length; i++) {
			final int column = i % columns;
			final int row = i / columns;
			final TMXTile tile = new TMXTile(globalTileIDs[i] & GID_MASK, column, row);
			layer.setTile(tile);
			final TMXProperties<TMXTileProperty> properties = tile.getTMXTileProperties(pTMXTiledMap);
			if (properties != null && this.mTMXTilePropertyListener != null) {
				this.mTMXTilePropertyListener.onTMXTileWithPropertiesCreated(pTMXTiledMap, layer, tile, properties);
			}
		}
		return layer;
	}

	private static int[] readTileData(final Element pData, final int pCount) throws Exception {
		final int[] globalTileIDs = new int[pCount];
		final String encoding = pData.getAttribute("encoding");
		if (encoding.isEmpty()) {
			final Element[] tiles = children(pData, "tile");
			for (int i = 0; i < pCount && i < tiles.length; i++) {
				globalTileIDs[i] = (int) Long.parseLong(tiles[i].getAttribute("gid").isEmpty() ? "0" : tiles[i].getAttribute("gid"));
			}
		} else if (encoding.equals("csv")) {
			final String[] values = pData.getTextContent().trim().split("\\s*,\\s*");
			for (int i = 0; i < pCount && i < values.length; i++) {
				globalTileIDs[i] = (int) Long.parseLong(values[i]);
			}
		} else if (encoding.equals("base64")) {
			InputStream in = new ByteArrayInputStream(Base64.getMimeDecoder().decode(pData.getTextContent().trim()));
			final String compression = pData.getAttribute("compression");
			if (compression.equals("zlib")) {
				in = new InflaterInputStream(in);
			} else if (compression.equals("gzip")) {
				in = new GZIPInputStream(in);
			} else if (!compression.isEmpty()) {
				throw new TMXLoadException("Unsupported compression: " + compression);
			}
			final DataInputStream dataIn = new DataInputStream(in);
			try {
				for (int i = 0; i < pCount; i++) {
					globalTileIDs[i] = Integer.reverseBytes(dataIn.readInt());
				}
			} catch (final EOFException e) {
				throw new TMXLoadException("Tile data too short");
			}
		} else {
			throw new TMXLoadException("Unsupported encoding: " + encoding);
		}
		return globalTileIDs;
	}

	private static String propertyValue(final Element pProperty) {
		return pProperty.hasAttribute("value") ? pProperty.getAttribute("value") : pProperty.getTextContent();
	}

	private static int intAttribute(final Element pElement, final String pName) {
		return Integer.parseInt(pElement.getAttribute(pName));
	}

	private static Element[] children(final Element pElement, final String pTagName) {
		final NodeList nodes = pElement.getChildNodes();
		final ArrayList<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node node = nodes.item(i);
			if (node instanceof Element && (pTagName == null || ((Element) node).getTagName().equals(pTagName))) {
				elements.add((Element) node);
			}
		}
		return elements.toArray(new Element[elements.size()]);
	}

	public interface ITMXTilePropertiesListener {
		void onTMXTileWithPropertiesCreated(TMXTiledMap pTMXTiledMap, TMXLayer pTMXLayer, TMXTile pTMXTile, TMXProperties<TMXTileProperty> pTMXTileProperties);
	}
}
