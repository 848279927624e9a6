/*
 * Loads a tile map from a compressed resource and draws it into a clipped view window, in one of
 * two layouts: a grid of cells with base and overlay frames (layer type 0), or free-placed back
 * and front images over a flag grid (layer type 1). parseMapData fills the arrays and then sets up
 * a ring-buffer image cache for grid maps. paint draws the back pass, scrolling through that cache
 * when it exists and redrawing only newly exposed columns and rows; paintForeground then draws
 * front-flagged overlays or front images. Both painters use the shake offsets that paint advances
 * once per call, so paint must run before paintForeground in each frame. The per-cell flag byte
 * also holds passability, read and changed by isPassable and setPassable.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine {

	/**
	 * 0 selects the cell grid with optional caching; 1 selects free-placed images over a flag
	 * grid.
	 */
	public byte layerType;
	public short tileWidth;
	public short tileHeight;
	public short columns;
	public short rows;
	public short pixelWidth;
	public short pixelHeight;
	/**
	 * Filled behind the view and behind every cache cell before tiles are drawn, so empty frames
	 * and off-map cells show this colour.
	 */
	int backgroundColor;
	Image tileImages[];
	private byte tileImageIds[][];
	/**
	 * Frame numbers are stored one higher than the frame drawn; 0 leaves that part of the cell
	 * empty.
	 */
	private byte baseFrames[][];
	private byte overlayFrames[][];
	/**
	 * Per-cell bits: 0-2 base draw value, 3 blocked, 4-6 overlay draw value, 7 overlay drawn in
	 * the foreground pass.
	 */
	private byte tileFlags[][];
	/**
	 * Layer-1 back images: a packed tile byte with map-pixel x and y; the front arrays mirror this
	 * for paintForeground.
	 */
	private byte backImageTile[];
	private short backImageX[];
	private short backImageY[];
	private byte frontImageTile[];
	private short frontImageX[];
	private short frontImageY[];
	private int codes[];
	private String names[];
	private short viewWidth;
	private short viewHeight;
	/**
	 * Map pixel shown at the view's top-left corner, before shake is applied.
	 */
	private short viewX;
	private short viewY;
	private boolean cacheEnabled = true;
	private boolean cacheDirty = true;
	private Image cacheImage;
	private Graphics cacheGraphics;
	/**
	 * The held window is cacheStartCol..cacheEndCol by cacheStartRow..cacheEndRow; column c lives
	 * in slot c % cacheCols, so map pixel p sits at p % cacheWidth.
	 */
	private int cacheStartCol;
	private int cacheStartRow;
	private int cacheCols;
	private int cacheRows;
	private int cacheWidth;
	private int cacheHeight;
	private int cacheEndCol;
	private int cacheEndRow;
	/**
	 * Paint calls of shaking left; each paint with a positive value decrements it.
	 */
	public int shakeTime;
	private int shakeAmount;
	private int shakeOffsetX;
	private int shakeOffsetY;
	/**
	 * When true, paint uses a vertical-only 6-pixel bounce instead of the amount-based jitter.
	 */
	boolean shaking;

	public GameEngine(int width, int height) {
		viewWidth = (short) width;
		viewHeight = (short) height;
	}

	public void resetShake() {
		shakeTime = 0;
	}

	public void loadMap(String path, boolean useCache) {
		// On a read or decompress failure the trace is printed and parseMapData is never called,
		// so the previous map stays.
		path = "/map" + path;
		System.out.println("Load Map = " + path);
		try {
			parseMapData(Decompressor.decompress(ImageUtil.readAllBytes(getClass().getResourceAsStream(path))), useCache);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		resetShake();
	}

	public void parseMapData(byte data[], boolean useCache) {
		// Must be set before createCache, which checks it at the end of parsing.
		cacheEnabled = useCache;
		ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
		DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
		try {
			layerType = datainputstream.readByte();
			byte imageCount = datainputstream.readByte();
			tileImages = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				String fileName = datainputstream.readUTF();
				// keep the name up to one character past the first dot
				fileName = fileName.substring(0, fileName.indexOf('.') + 2);
				try {
					// A missing image leaves its slot null and loading continues.
					tileImages[i] = ImageUtil.loadImage("/map" + fileName);
				} catch (Exception exception1) {
					exception1.printStackTrace();
					System.out.println("Can't find /map" + fileName);
				}
			}

			tileWidth = datainputstream.readShort();
			tileHeight = datainputstream.readShort();
			columns = datainputstream.readShort();
			rows = datainputstream.readShort();
			backgroundColor = datainputstream.readInt();
			byte count;
			// Four bytes per cell, columns outer and rows inner, so every array is indexed
			// [col][row].
			if (layerType == 0) {
				tileImageIds = new byte[columns][rows];
				baseFrames = new byte[columns][rows];
				overlayFrames = new byte[columns][rows];
				tileFlags = new byte[columns][rows];
				for (int col = 0; col < columns; col++) {
					for (int row = 0; row < rows; row++) {
						tileImageIds[col][row] = datainputstream.readByte();
						baseFrames[col][row] = datainputstream.readByte();
						overlayFrames[col][row] = datainputstream.readByte();
						tileFlags[col][row] = datainputstream.readByte();
					}

				}

			} else if (layerType == 1) {
				tileFlags = new byte[columns][rows];
				for (int col = 0; col < columns; col++) {
					for (int row = 0; row < rows; row++)
						tileFlags[col][row] = datainputstream.readByte();

				}

				count = datainputstream.readByte();
				// Masking reads the count as unsigned, allowing up to 255 images per list.
				int backImageCount = count & 0xff;
				backImageTile = new byte[backImageCount];
				backImageX = new short[backImageCount];
				backImageY = new short[backImageCount];
				for (int k = 0; k < backImageCount; k++) {
					backImageTile[k] = datainputstream.readByte();
					backImageX[k] = datainputstream.readShort();
					backImageY[k] = datainputstream.readShort();
				}

				count = datainputstream.readByte();
				int overlayCount = count & 0xff;
				frontImageTile = new byte[overlayCount];
				frontImageX = new short[overlayCount];
				frontImageY = new short[overlayCount];
				for (int k = 0; k < overlayCount; k++) {
					frontImageTile[k] = datainputstream.readByte();
					frontImageX[k] = datainputstream.readShort();
					frontImageY[k] = datainputstream.readShort();
				}

			}
			// The code/name table follows either layout.
			count = datainputstream.readByte();
			codes = new int[count];
			names = new String[count];
			for (int entry = 0; entry < count; entry++) {
				codes[entry] = datainputstream.readInt();
				names[entry] = datainputstream.readUTF();
			}

			// Example: 16-pixel tiles and 40 columns give 640; the short cast keeps only 16 bits.
			pixelWidth = (short) (tileWidth * columns);
			pixelHeight = (short) (tileHeight * rows);
			// Runs last because the cache size derives from the tile sizes read above.
			createCache();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} finally {
			try {
				if (bytearrayinputstream != null)
					bytearrayinputstream.close();
				if (datainputstream != null)
					datainputstream.close();
			} catch (IOException ioexception1) {
				ioexception1.printStackTrace();
			}
		}
		resetShake();
	}

	private void createCache() {
		if (!cacheEnabled || layerType != 0)
			return;
		// The buffer is sized once; later maps reuse it and its slot counts until releaseCache
		// clears it.
		if (cacheImage == null) {
			// Holds the most tiles a view can touch: a 176-pixel view with 16-pixel tiles gives 12
			// columns, a 180-pixel view 13, since an unaligned view spans one more partial tile.
			cacheCols = viewWidth / tileWidth + 1;
			cacheRows = viewHeight / tileHeight + 1;
			if (viewWidth % tileWidth != 0)
				cacheCols++;
			if (viewHeight % tileHeight != 0)
				cacheRows++;
			cacheWidth = cacheCols * tileWidth;
			cacheHeight = cacheRows * tileHeight;
			cacheImage = Image.createImage(cacheWidth, cacheHeight);
			cacheGraphics = cacheImage.getGraphics();
		}
		// Forces the next paint to fill the whole cache.
		cacheDirty = true;
	}

	public void setPosition(int x, int y) {
		viewX = (short) x;
		viewY = (short) y;
	}

	/**
	 * Division truncates toward zero, so pixels -1 to -(tileWidth-1) also give column 0.
	 */
	public short toColumn(short px) {
		return (short) (px / tileWidth);
	}

	public short toRow(short px) {
		return (short) (px / tileHeight);
	}

	// upper nibble selects the tile image
	private int getTileImageIndex(byte tile) {
		return (tile & 0xff) >> 4;
	}

	// lower nibble holds the draw transform
	private int getTileTransform(byte tile) {
		return tile & 0xf;
	}

	public void startShake(int time, int amount) {
		shaking = false;
		shakeTime = time;
		shakeAmount = amount;
	}

	public void stopShake() {
		shakeTime = 0;
	}

	public void paint(Graphics graphics, int x, int y) {
		// Clips to the view so tiles straddling its edges are cut off.
		graphics.setClip(x, y, viewWidth, viewHeight);
		if (shaking) {
			// Bounce mode: 6 pixels on even ticks, 0 on odd; shakeOffsetX is left unchanged.
			if (shakeTime > 0) {
				if (shakeTime % 2 == 0)
					shakeOffsetY = 6;
				else
					shakeOffsetY = 0;
				shakeTime--;
			} else {
				shakeOffsetY = 0;
			}
		} else if (shakeTime > 0) {
			// Sign is +1 on odd and -1 on even ticks; amount 3 from time 4 gives -3, +3, -3, +3 on
			// both axes, then zero.
			shakeOffsetX = (-1 + (shakeTime & 1) * 2) * shakeAmount;
			shakeOffsetY = (-1 + (shakeTime & 1) * 2) * shakeAmount;
			shakeTime--;
		} else {
			shakeOffsetX = 0;
			shakeOffsetY = 0;
		}
		int left = viewX + shakeOffsetX;
		int top = viewY + shakeOffsetY;
		if (layerType == 1) {
			// Only images whose own bounds intersect the shaken view are drawn.
			for (int i = 0; i < backImageTile.length; i++) {
				Image image = tileImages[getTileImageIndex(backImageTile[i])];
				if (ImageUtil.rectsOverlap(left, top, viewWidth, viewHeight, backImageX[i], backImageY[i], image.getWidth(), image.getHeight()))
					ImageUtil.drawImageTransformed(graphics, image, (x + (backImageX[i] - left)), (y + (backImageY[i] - top)), getTileTransform(backImageTile[i]));
			}

			return;
		}
		if (cacheEnabled && cacheImage != null) {
			// The window spans cacheCols by cacheRows, so it may reach past the map edge;
			// renderCache leaves such cells as background.
			int startCol = left / tileWidth;
			int endCol = (startCol + cacheCols) - 1;
			int startRow = top / tileHeight;
			int endRow = (startRow + cacheRows) - 1;
			if (cacheDirty) {
				cacheDirty = false;
				// A full redraw re-bases the held window on the current position.
				cacheGraphics.setColor(backgroundColor);
				cacheGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
				renderCache(startCol, startRow, endCol, endRow);
				cacheStartCol = startCol;
				cacheEndCol = endCol;
				cacheStartRow = startRow;
				cacheEndRow = endRow;
			}
			// redraw only the columns that scrolled into view
			if (cacheStartCol != startCol) {
				int fromCol;
				int toCol;
				// Scrolled left: render from the new start up to the old start, capped at the
				// window end for jumps wider than the cache. With 12 slots, start 5 to 3 renders
				// columns 3 and 4.
				if (startCol < cacheStartCol) {
					fromCol = startCol;
					toCol = cacheStartCol - 1;
					if (toCol > endCol)
						toCol = endCol;
				} else {
					// Scrolled right: with 12 slots, start 3 to 5 renders columns 15 and 16 into
					// slots 3 and 4, which held columns now out of view.
					fromCol = cacheEndCol + 1;
					toCol = endCol;
					if (fromCol < startCol)
						fromCol = startCol;
				}
				// Uses the old rows; the row step then runs with the updated columns, so a
				// diagonal move also fills the corner.
				renderCache(fromCol, cacheStartRow, toCol, cacheEndRow);
				cacheStartCol = startCol;
				cacheEndCol = endCol;
			}
			// redraw only the rows that scrolled into view
			if (cacheStartRow != startRow) {
				int fromRow;
				int toRow;
				if (startRow < cacheStartRow) {
					fromRow = startRow;
					toRow = cacheStartRow - 1;
					if (toRow > endRow)
						toRow = endRow;
				} else {
					fromRow = cacheEndRow + 1;
					toRow = endRow;
					if (fromRow < startRow)
						fromRow = startRow;
				}
				renderCache(cacheStartCol, fromRow, cacheEndCol, toRow);
				cacheStartRow = startRow;
				cacheEndRow = endRow;
			}
			// Because the cache is wider than the view, srcRight <= srcX means a wrap: with
			// cacheWidth 192, view 176 and left 40, srcRight is 24, giving 152 pixels from cache x
			// 40 and 24 from x 0.
			int srcX = left % cacheWidth;
			int srcRight = (left + viewWidth) % cacheWidth;
			int srcY = top % cacheHeight;
			int srcBottom = (top + viewHeight) % cacheHeight;
			// Anything the cache pieces leave uncovered shows the map colour.
			graphics.setColor(backgroundColor);
			graphics.fillRect(x, y, viewWidth, viewHeight);
			// the cache wraps around, so the view may need up to four pieces
			if (srcRight > srcX) {
				if (srcBottom > srcY) {
					graphics.drawImage(cacheImage, (-srcX + x), (-srcY + y), 0);
				} else {
					// Vertical wrap only: the lower piece restarts at cache row 0.
					graphics.setClip(x, y, viewWidth, cacheHeight - srcY);
					graphics.drawImage(cacheImage, (-srcX + x), (-srcY + y), 0);
					graphics.setClip(x, (cacheHeight - srcY) + y, viewWidth, srcBottom);
					graphics.drawImage(cacheImage, (-srcX + x), (cacheHeight - srcY) + y, 0);
				}
			} else if (srcBottom > srcY) {
				graphics.setClip(x, y, cacheWidth - srcX, viewHeight);
				graphics.drawImage(cacheImage, (-srcX + x), (-srcY + y), 0);
				graphics.setClip((cacheWidth - srcX) + x, y, srcRight, viewHeight);
				graphics.drawImage(cacheImage, (cacheWidth - srcX) + x, (-srcY + y), 0);
			} else {
				// Both axes wrap: four clipped copies, one per quadrant of the ring buffer.
				graphics.setClip(x, y, cacheWidth - srcX, cacheHeight - srcY);
				graphics.drawImage(cacheImage, (-srcX + x), (-srcY + y), 0);
				graphics.setClip((cacheWidth - srcX) + x, y, srcRight, cacheHeight - srcY);
				graphics.drawImage(cacheImage, (cacheWidth - srcX) + x, (-srcY + y), 0);
				graphics.setClip(x, (cacheHeight - srcY) + y, cacheWidth - srcX, srcBottom);
				graphics.drawImage(cacheImage, (-srcX + x), (cacheHeight - srcY) + y, 0);
				graphics.setClip((cacheWidth - srcX) + x, (cacheHeight - srcY) + y, srcRight, srcBottom);
				graphics.drawImage(cacheImage, (cacheWidth - srcX) + x, (cacheHeight - srcY) + y, 0);
			}
		} else {
			graphics.setColor(backgroundColor);
			graphics.fillRect(x, y, viewWidth, viewHeight);
			paintTiles(graphics, x, y, false);
		}
	}

	/**
	 * Reuses the offsets paint computed rather than advancing them; front images are tested
	 * against the unshaken view but drawn shifted.
	 */
	public void paintForeground(Graphics graphics, int x, int y) {
		if (layerType == 1) {
			for (int i = 0; i < frontImageTile.length; i++) {
				Image image = tileImages[getTileImageIndex(frontImageTile[i])];
				if (ImageUtil.rectsOverlap(viewX, viewY, viewWidth, viewHeight, frontImageX[i], frontImageY[i], image.getWidth(), image.getHeight()))
					ImageUtil.drawImageTransformed(graphics, image, (x + (frontImageX[i] - viewX) + shakeOffsetX), (y + (frontImageY[i] - viewY) + shakeOffsetY), getTileTransform(frontImageTile[i]));
			}

			return;
		} else {
			paintTiles(graphics, x, y, true);
			return;
		}
	}

	/**
	 * front=false draws base tiles and unflagged overlays. front=true draws only overlays flagged
	 * with bit 7. Base images come from the low nibble of tileImageIds and overlay images from
	 * its high nibble.
	 */
	public void paintTiles(Graphics graphics, int x, int y, boolean front) {
		// Range from the unshaken view: viewX 40, view 176 and 16-pixel tiles give columns 2 to
		// 13, as lastCol is exclusive and capped at the map width.
		int firstCol = toColumn(viewX);
		int firstRow = toRow(viewY);
		if (firstCol < 0)
			firstCol = 0;
		if (firstRow < 0)
			firstRow = 0;
		int lastCol = Math.min(columns, toColumn((short) (viewX + viewWidth)) + 1);
		int lastRow = Math.min(rows, toRow((short) (viewY + viewHeight)) + 1);
		for (int col = firstCol; col < lastCol; col++) {
			for (int row = firstRow; row < lastRow; row++) {
				if (col < 0 || row < 0 || col >= columns || row >= rows)
					continue;
				int drawX = (col * tileWidth - viewX + shakeOffsetX) + x;
				int drawY = (row * tileHeight - viewY + shakeOffsetY) + y;
				if (front) {
					// Subtracting 1 turns an empty cell's 0 into -1, which is skipped.
					int overlayFrame = (overlayFrames[col][row] & 0xff) - 1;
					if (overlayFrame >= 0 && hasFlag(tileFlags[col][row], (byte) 1))
						ImageUtil.drawTiledFrame(graphics, tileImages[(tileImageIds[col][row] & 0xff) >> 4], overlayFrame, tileWidth, tileHeight, getFlagValue(tileFlags[col][row], (byte) 1), drawX, drawY);
				} else {
					int baseFrame = (baseFrames[col][row] & 0xff) - 1;
					if (baseFrame >= 0)
						ImageUtil.drawTiledFrame(graphics, tileImages[tileImageIds[col][row] & 0xf], baseFrame, tileWidth, tileHeight, getFlagValue(tileFlags[col][row], (byte) 0), drawX, drawY);
					int overlayFrame = (overlayFrames[col][row] & 0xff) - 1;
					if (overlayFrame >= 0 && !hasFlag(tileFlags[col][row], (byte) 1))
						ImageUtil.drawTiledFrame(graphics, tileImages[(tileImageIds[col][row] & 0xff) >> 4], overlayFrame, tileWidth, tileHeight, getFlagValue(tileFlags[col][row], (byte) 1), drawX, drawY);
				}
			}

		}

	}

	/**
	 * Bounds are inclusive; the ranges paint passes never exceed cacheCols by cacheRows, so no
	 * slot is drawn twice.
	 */
	public void renderCache(int startCol, int startRow, int endCol, int endRow) {
		cacheGraphics.setColor(backgroundColor);
		for (int col = startCol; col <= endCol; col++) {
			int cellX = (col % cacheCols) * tileWidth;
			for (int row = startRow; row <= endRow; row++) {
				int cellY = (row % cacheRows) * tileHeight;
				// Clearing and clipping each cell wipes the tile previously in that slot and keeps
				// frames from spilling into neighbours.
				cacheGraphics.setClip(cellX, cellY, tileWidth, tileHeight);
				cacheGraphics.fillRect(cellX, cellY, tileWidth, tileHeight);
				if (col < 0 || col >= columns || row < 0 || row >= rows)
					continue;
				int baseFrame = (baseFrames[col][row] & 0xff) - 1;
				if (baseFrame >= 0)
					ImageUtil.drawTiledFrame(cacheGraphics, tileImages[tileImageIds[col][row] & 0xf], baseFrame, tileWidth, tileHeight, getFlagValue(tileFlags[col][row], (byte) 0), cellX, cellY);
				int overlayFrame = (overlayFrames[col][row] & 0xff) - 1;
				// Front-flagged overlays stay out of the cache; paintForeground draws them in a
				// later pass.
				if (overlayFrame >= 0 && !hasFlag(tileFlags[col][row], (byte) 1))
					ImageUtil.drawTiledFrame(cacheGraphics, tileImages[(tileImageIds[col][row] & 0xff) >> 4], overlayFrame, tileWidth, tileHeight, getFlagValue(tileFlags[col][row], (byte) 1), cellX, cellY);
			}

		}

	}

	// layer 0 tests bit 3, any other layer tests bit 7
	private boolean hasFlag(byte flags, byte layer) {
		if (layer == 0) {
			if (((flags & 0xff) >> 3 & 1) == 1)
				return true;
		} else if ((flags & 0xff) >> 7 == 1)
			return true;
		return false;
	}

	/**
	 * Flags 0x5B give 3 for layer 0 and 5 for layer 1.
	 */
	private int getFlagValue(byte flags, byte layer) {
		if (layer == 0)
			return flags & 7;
		else
			return (flags & 0xff) >> 4 & 7;
	}

	public boolean isPassable(int col, int row) {
		// No bounds check: coordinates outside the grid throw ArrayIndexOutOfBoundsException.
		return !hasFlag(tileFlags[col][row], (byte) 0);
	}

	public void setPassable(int col, int row, boolean passable) {
		// -9 is ~8, clearing only bit 3; no cache redraw is needed because bit 3 never affects
		// drawing.
		if (passable)
			tileFlags[col][row] = (byte) (tileFlags[col][row] & -9);
		else
			tileFlags[col][row] = (byte) (tileFlags[col][row] | 8);
	}

	public void releaseCache() {
		// With cacheImage null, the next parse allocates a buffer sized for its own tiles.
		cacheImage = null;
		tileImages = null;
	}
}
