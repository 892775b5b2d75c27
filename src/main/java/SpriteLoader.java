/*
 * Loads sprite animation data from .anj resources, plus the images it names, for a list of type
 * ids, and paints animation frames from them. A new load first moves the current lists aside as
 * old lists, reuses any animation or image whose type id or image name also appears there, reads
 * the rest from resources, then drops the old lists. Image names from every animation go into one
 * shared list, and each animation stores indices into it. load does all of this at once, while
 * loadStage spreads it over GameCanvas.loadStep values 3 to 10, called in that order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLoader {
	//current file list
	private int spriteCount;
	/**
	 * Current lists: typeIds and animations match by position up to spriteCount, while imageNames
	 * and images share indices 0 to imageCount - 1, and imageNames may be longer than imageCount.
	 */
	private short[] typeIds;
	private AnimData[] animations;
	private int imageCount;
	private String[] imageNames;
	private Image[] images;
	//old file list
	private int oldSpriteCount;
	/**
	 * Previous lists, kept only while a load reuses their animations and images.
	 */
	private short[] oldTypeIds;
	private AnimData[] oldAnimations;
	private int oldImageCount;
	private String[] oldImageNames;
	private Image[] oldImages;
	
	/**
	 * Stream of the .anj file being read; AnimData.readFromStream and readString read from it.
	 */
	private DataInputStream input;
	private String resourceName;
	
	//temp var
	public static final int fileMagic = 1634349568;
	private String lastName;
	/**
	 * Scratch values shared by paintSprite and paintRegion.
	 */
	private int currentPiece;
	private int currentPartId;
	private Runtime runtime;
	private long memUsed;
	private long memoryMark;
	
	public SpriteLoader() {	
	}

	/**
	 * set file type list
	 */
	public void load(int typeCount, short[] typeBuffer) {
		// The existing lists become the old lists before new arrays replace them; imageNames
		// starts with spriteCount entries and grows as names are added.
		backupCurrent();

		spriteCount = typeCount;

		typeIds = new short[spriteCount];
		animations = new AnimData[spriteCount];
		imageNames = new String[spriteCount];

		for (int i = 0; i < spriteCount; i++) {
			typeIds[i] = typeBuffer[i];
		}

		runtime = Runtime.getRuntime();

		System.gc();

		// Linking fills imageNames and imageCount, so it must run before loadImages sizes the
		// images array.
		linkAnimations();

		loadImages();

		clearOld();
	}

	/**
	 * link load anj
	 */
	private void linkAnimations() {
		for (int i = 0; i < spriteCount; i++) 
		{
			for (int j = 0; j < oldSpriteCount; j++) 
			{
				// A type already loaded reuses its AnimData with its links rewritten to the new
				// image list, e.g. old link 4 naming hero becomes 0 if hero is the first name
				// added.
				if (typeIds[i] != oldTypeIds[j])
					continue;

				animations[i] = oldAnimations[j];

				for (int idx = 0; idx < oldAnimations[j].linkCount; idx++) 
					animations[i].linkIds[idx] = findOrAddImage(oldImageNames[oldAnimations[j].linkIds[idx]]);

				break;
			}
		}

		oldAnimations = null;

		// Types not found in the old list are read from the resource named by
		// Resources.typeFileNames for that id, plus .anj.
		for (int i = 0; i < spriteCount; i++) {
			if (animations[i] == null) {
				animations[i] = new AnimData();

				resourceName = typeName(typeIds[i]);
				try {
					input = new DataInputStream(getClass().getResourceAsStream(resourceName + ".anj"));
				} catch (Exception e) {
					System.out.println(resourceName + ".anj not exist!");
					animations[i] = null;
				}

				try 
				{
					// The first int of each .anj must equal fileMagic; any other value returns
					// from the whole pass, so types after this one are not read.
					if (input.readInt() != fileMagic) 
					{
						System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");
						input.close();
						return;
					}
				} catch (Exception e) {
					// A missing file fails here, not at the open (getResourceAsStream gives null),
					// and leaves the type without an animation, as does an unreadable header.
					animations[i] = null;
				}

				System.gc();
				// Free memory is sampled after a gc before and after the read, so free memory
				// dropping by 40960 bytes logs 40960B (40KB).
				memUsed = runtime.freeMemory();

				if (animations[i] != null) 
				{
					try {
						animations[i].readFromStream();
					} catch (Exception e) {
						animations[i] = null;
					}
				}

				System.gc();
				memUsed -= runtime.freeMemory();
				System.out.println(resourceName + ".anj" + " used " + memUsed + "B" + " (" + (memUsed >> 10) + "KB)");

				try {
					input.close();
					input = null;
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * real load image
	 */
	private void loadImages() {
		RspImageLoader imageLoader = new RspImageLoader();

		// Images whose names were in the old list are taken over and the rest load below; with no
		// old list oldImageCount is 0 and nothing is reused.
		images = new Image[imageCount];

		for (int i = 0; i < imageCount; i++) {
			for (int j = 0; j < oldImageCount; j++) {
				if (imageNames[i].equals(oldImageNames[j])) {
					images[i] = oldImages[j];
					break;
				}
			}
		}

		oldImages = null;

		for (int i = 0; i < imageCount; i++) {
			if (images[i] == null) {
				System.gc();
				memUsed = runtime.freeMemory();

				// A null result stays in the array; the paint methods skip parts whose image is
				// null.
				images[i] = imageLoader.loadImage(imageNames[i]);

				System.gc();
				memUsed = (memUsed - runtime.freeMemory());
				System.out.println(imageNames[i] + " used " + memUsed + "B" + " (" + (memUsed >> 10) + "KB)");
			}
		}

		imageLoader = null;
	}
	
	//the load step for progress percent calc
	public void loadStage(int typeCount, byte[] typeBuffer) {
		// Each call does one step of load for the current GameCanvas.loadStep: 3 sets up the
		// lists, 4 links or reads animations, 5 to 9 go to loadEffects and 10 drops the old lists.
		// Values below 3 also reach loadEffects, where they load nothing.
		if (GameCanvas.loadStep == 3) {
			backupCurrent();
			spriteCount = typeCount;

			typeIds = new short[spriteCount];
			animations = new AnimData[spriteCount];
			imageNames = new String[spriteCount];

			for (int i = 0; i < spriteCount; i++) {
				// Each byte widens to a short with its sign, so a byte of -1 gives type id -1.
				typeIds[i] = typeBuffer[i];
			}

		} else if (GameCanvas.loadStep == 4) {
			loadAnimations();

		} else if (GameCanvas.loadStep < 10) {
			loadEffects();
		} else if (GameCanvas.loadStep == 10) {
			clearOld();
		}
	}

	
	
	/**
	 * link or read the anj files, without memory logging
	 */
	private void loadAnimations() {
		for (int i = 0; i < spriteCount; i++) 
		{
			for (int j = 0; j < oldSpriteCount; j++) {
				if (typeIds[i] != oldTypeIds[j])
					continue;

				animations[i] = oldAnimations[j];

				for (int idx = 0; idx < oldAnimations[j].linkCount; idx++) {
					animations[i].linkIds[idx] = findOrAddImage(oldImageNames[oldAnimations[j].linkIds[idx]]);
				}

				break;
			}
		}

		oldAnimations = null;
		for (int i = 0; i < spriteCount; i++) 
		{
			if (animations[i] == null) 
			{
				animations[i] = new AnimData();

				resourceName = typeName(typeIds[i]);
				try {
					input = new DataInputStream(getClass().getResourceAsStream(resourceName + ".anj"));
				} catch (Exception e) {
					System.out.println(resourceName + ".anj not exist!");
					animations[i] = null;
				}

				try {
					if (input.readInt() != fileMagic) {
						System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");
						input.close();
						return;
					}
				} catch (Exception e) {
					animations[i] = null;
				}
				
				// A read failure prints a message and leaves this type without an animation.
				if (animations[i] != null) {
					try {
						animations[i].readFromStream();
					} catch (Exception e) {
						System.out.println("readAnj err === ");
						animations[i] = null;
					}
				}

				try {
					input.close();
					input = null;
				} catch (Exception e) {
				}
			}
		}
	}
	
	
	RspImageLoader effectLoader;

	/**
	 * step 5 reuses old images, steps 6 to 8 each load a third of the rest
	 */
	private void loadEffects() {
		if (GameCanvas.loadStep == 5) 
		{
			// Step 5 must come before steps 6 to 8, which use effectLoader and the images array
			// made here.
			effectLoader = new RspImageLoader();

			images = new Image[imageCount];

			for (int i = 0; i < imageCount; i++) 
			{
				for (int j = 0; j < oldImageCount; j++) {
					if (imageNames[i].equals(oldImageNames[j])) {
						images[i] = oldImages[j];
						break;
					}
				}
			}
			oldImages = null;
		} else 
		{
			int start = 0;
			int end = 0;
			if (GameCanvas.loadStep == 6) 
			{
				start = 0;
				// With imageCount 10, step 6 loads indices 0 to 2, step 7 loads 3 to 5 and step 8
				// loads 6 to 9, the last step taking the remainder.
				end = imageCount / 3;
			} else if (GameCanvas.loadStep == 7) 
			{
				start = imageCount / 3;
				end = imageCount / 3 * 2;
			} else if (GameCanvas.loadStep == 8) 
			{
				start = imageCount / 3 * 2;
				end = imageCount;
			}
			
			for (int i = start; i < end; i++) 
			{	
				if (images[i] == null) 
				{		
					images[i] = effectLoader.loadImage(imageNames[i]);
					System.out.println("load effect : " + imageNames[i]);
				}
			}
			
			// Step 9 reaches here with start and end both 0, so it only releases the loader.
			if (GameCanvas.loadStep == 9) {
				effectLoader = null;
			}

		}
	}
	
	
	
	/**
	 * final release
	 */
	public void release() {
		animations = null;
		typeIds = null;
		imageNames = null;
		images = null;
		System.gc();
	}

	/**
	 * Reads len raw bytes and builds a String with the platform default encoding, kept in
	 * lastName.
	 */
	private String readString(int len) throws Exception 
	{
		byte[] strBuf = new byte[len];
		for (int i = 0; i < len; i++) 
		{
			strBuf[i] = input.readByte();
		}
		lastName = new String(strBuf, 0, len);
		return lastName;
	}

	/**
	 * Returns Resources.typeFileNames at the type id itself, not at its position, or null with a
	 * message when the id is not in typeIds.
	 */
	private String typeName(short typeId) {
		int i = 0;
		while (typeId != typeIds[i]) 
		{
			i++;
			if (i == typeIds.length) 
			{
				System.out.println("Type Key Error:" + typeId + " doesn't exit in type table.");
				return null;
			}
		}

		return Resources.typeFileNames[typeIds[i]];
	}

	// index of the image name, appended (growing the list) when absent
	private int findOrAddImage(String key) {
		int index = 0;

		// The first name goes to index 0 without a search.
		if (imageCount == 0) {
			imageNames[index] = key;
			imageCount++;
		} else {
			while (!key.equals(imageNames[index])) {
				index++;
				if (index == imageCount) {
					break;
				}
			}

			if (index == imageCount) {
				// A full list grows by one entry: with 2 names in a 2-entry array, a new name
				// makes it 3 entries and gets index 2.
				if (imageCount == imageNames.length) {
					String[] tempStrings = imageNames;
					imageNames = null;
					imageNames = new String[tempStrings.length + 1];
					for (int i = 0; i < tempStrings.length; i++) {
						imageNames[i] = tempStrings[i];
					}
					tempStrings = null;
				}

				imageNames[index] = key;
				imageCount++;
			}
		}

		return index;
	}

	/**
	 * backup
	 */
	private void backupCurrent() {
		//first
		if (animations == null) {
			// With no animations there is nothing to move.
			return;
		}

		// The current arrays become the old ones and the counts reset to 0, so the new load fills
		// empty lists.
		oldSpriteCount = spriteCount;
		oldTypeIds = typeIds;
		oldAnimations = animations;
		oldImageCount = imageCount;
		oldImageNames = imageNames;
		oldImages = images;

		spriteCount = 0;
		imageCount = 0;

		typeIds = null;
		animations = null;
		imageNames = null;
		images = null;
	}

	/**
	 * clear old lists
	 */
	private void clearOld() {
		oldSpriteCount = 0;
		oldTypeIds = null;
		oldAnimations = null;
		oldImageCount = 0;
		oldImageNames = null;
		oldImages = null;
	}

	/**
	 * Returns the position of typeId in typeIds, or 0 with a message when absent, which can't be
	 * told apart from the first type.
	 */
	public int typeIndex(short typeId) {
		int i = 0;
		if(typeIds==null)
		{
			System.out.println("typeName is null===");
		}
		while (typeId != typeIds[i]) {
			i++;
			if (i == spriteCount) {

				System.out.println("Resource Type " + typeId + " haven't load.");
				return 0;
			}
		}

		return i;
	}

	public int actionIndex(int spriteId, int actionId) {
		int i = 0;

		// actionId is matched against the action ids read from the .anj; the position found is
		// what getFrameCount and the other getters take as actionId, and 0 when not found.
		while (actionId != animations[spriteId].actionIds[i]) {
			i++;

			if (i == animations[spriteId].actionCount) {
				System.out.println("Action " + actionId + " not found in " + typeName(typeIds[spriteId]));
				return 0;
			}
		}

		return i;
	}
	
	public int getFrameCount(int spriteId, int actionId) {
		return animations[spriteId].frameCounts[actionId];
	}

	// -1 when the frame has no such key
	public int findKeyIndex(int spriteId, int actionId, int frameId, int keyId) 
	{
		// A frame maps to a piece through frameIndices, and keyId is searched among that piece's
		// sub ids; the index returned is what getOffsetX, getOffsetY, getSubWidth and getSubHeight
		// take as pieceId.
		if (animations[spriteId].subCount[animations[spriteId].frameIndices[actionId][frameId]] == 0)
			return -1;

		int i = 0;

		while (keyId != animations[spriteId].subIds[animations[spriteId].frameIndices[actionId][frameId]][i]) 
		{
			i++;

			if (i == animations[spriteId].subCount[animations[spriteId].frameIndices[actionId][frameId]])
				return -1;
		}

		return i;
	}

	// x minus half the width
	public byte getOffsetX(int spriteId, int actionId, int frameId, int pieceId) 
	{
		// E.g. x 40 and width 20 give 30; the byte cast wraps results outside -128 to 127, so x
		// 200 with width 20 gives -66.
		return (byte) (animations[spriteId].subSrcX[animations[spriteId].frameIndices[actionId][frameId]][pieceId] - (animations[spriteId].subWidth[animations[spriteId].frameIndices[actionId][frameId]][pieceId] >> 1));
	}

	// y minus half the height
	public byte getOffsetY(int spriteId, int actionId, int frameId, int pieceId) {
		return (byte) (animations[spriteId].subSrcY[animations[spriteId].frameIndices[actionId][frameId]][pieceId] - (animations[spriteId].subHeight[animations[spriteId].frameIndices[actionId][frameId]][pieceId] >> 1));
	}

	public short getSubWidth(int spriteId, int actionId, int frameId, int pieceId) {
		return animations[spriteId].subWidth[animations[spriteId].frameIndices[actionId][frameId]][pieceId];
	}

	public short getSubHeight(int spriteId, int actionId, int frameId, int pieceId) {
		return animations[spriteId].subHeight[animations[spriteId].frameIndices[actionId][frameId]][pieceId];
	}

	
	//**seek the action frame **/
	public short findSegment(int spriteId, int actionId, int time) 
	{
		short i = 0;

		// With ascending segments {0, 5, 12}, time 7 returns 1, time 20 returns 2 and time -1
		// returns -1.
		for (; i < animations[spriteId].frameCounts[actionId]; i++) 
		{
			if (time < (animations[spriteId].frameSegments[actionId][i]))
				return (short) (i - 1);
		}

		return (short) (i - 1);
	}

	public void paintSprite(Graphics g, int x, int y, int spriteId, int actionId, int frameId) {
		try {
			// The frame picks a piece; each of its parts is clipped to its width and height at x +
			// pieceX + partOffsetX, and the whole linked image is drawn shifted by partSrcX and
			// partSrcY so only that part's source rectangle shows.
			currentPiece = animations[spriteId].frameIndices[actionId][frameId];
			
			for (int p = 0; p < animations[spriteId].partsPerPiece[currentPiece]; p++) 
			{
				currentPartId = animations[spriteId].partIds[currentPiece][p];

				if (images[animations[spriteId].linkIds[animations[spriteId].partLinkIndex[currentPartId]]] != null) 
				{
					// setClip replaces the caller's clip, and it is not restored afterwards.
					g.setClip(x + animations[spriteId].pieceX[currentPiece]
							+ animations[spriteId].partOffsetX[currentPiece][p], y
							+ animations[spriteId].pieceY[currentPiece]
							+ animations[spriteId].partOffsetY[currentPiece][p],
							animations[spriteId].partWidth[currentPartId],
							animations[spriteId].partHeight[currentPartId]);

					g.drawImage(
					images[animations[spriteId].linkIds[animations[spriteId].partLinkIndex[currentPartId]]], x
							+ animations[spriteId].pieceX[currentPiece] + animations[spriteId].partOffsetX[currentPiece][p]
							- animations[spriteId].partSrcX[currentPartId], y + animations[spriteId].pieceY[currentPiece]
							+ animations[spriteId].partOffsetY[currentPiece][p] - animations[spriteId].partSrcY[currentPartId],
							Graphics.TOP | Graphics.LEFT);
				}

			}
		} catch (Exception e) 
		{
			e.printStackTrace();
			System.out.println("paint spritelib error :" + typeName(typeIds[spriteId]));
		}

	}

	// paints the frame mirrored horizontally
	public void paintRegion(Graphics g, int x, int y, int spriteId, int actionId, int frameId) {
		// Positions reflect around x: a part at pieceX plus offset 10 with width 6 and x 100 lands
		// at 84 to 90 here instead of 110 to 116.
		currentPiece = animations[spriteId].frameIndices[actionId][frameId];
		for (int p = 0; p < animations[spriteId].partsPerPiece[currentPiece]; p++) {
			currentPartId = animations[spriteId].partIds[currentPiece][p];
			
			// Parts whose image failed to load are skipped, as in paintSprite.
			if (images[animations[spriteId].linkIds[animations[spriteId].partLinkIndex[currentPartId]]] == null)
				continue;

			g.setClip(
					x - animations[spriteId].pieceX[currentPiece] - animations[spriteId].partOffsetX[currentPiece][p]
					- animations[spriteId].partWidth[currentPartId], y + animations[spriteId].pieceY[currentPiece]
					+ animations[spriteId].partOffsetY[currentPiece][p], animations[spriteId].partWidth[currentPartId],
					animations[spriteId].partHeight[currentPartId]);
			g.drawRegion(images[animations[spriteId].linkIds[animations[spriteId].partLinkIndex[currentPartId]]],
					animations[spriteId].partSrcX[currentPartId], animations[spriteId].partSrcY[currentPartId],
					animations[spriteId].partWidth[currentPartId], animations[spriteId].partHeight[currentPartId],
					Sprite.TRANS_MIRROR, x - animations[spriteId].pieceX[currentPiece]
							- animations[spriteId].partOffsetX[currentPiece][p]
							- animations[spriteId].partWidth[currentPartId], y + animations[spriteId].pieceY[currentPiece]
							+ animations[spriteId].partOffsetY[currentPiece][p], Graphics.TOP | Graphics.LEFT);
		}
	}

	
	
	//about the anjData
	private final class AnimData {
		/**
		 * Link list: indices into imageNames for each image this animation uses.
		 */
		private byte linkCount;
		private int[] linkIds;
		private short partCount;
		/**
		 * Parts are source rectangles tied to an image through linkIds[partLinkIndex]; their
		 * coordinates and sizes are read unsigned, 0 to 255.
		 */
		private byte[] partLinkIndex;
		private short[] partSrcX;
		private short[] partSrcY;
		private short[] partWidth;
		private short[] partHeight;
		/**
		 * Pieces are the frame layouts: an offset, sub rectangles searched by findKeyIndex, and
		 * the parts drawn with their own offsets.
		 */
		private short pieceCount;
		private byte[] pieceX;
		private byte[] pieceY;
		private byte[] partsPerPiece;
		private byte[][] partIds;
		private byte[][] partOffsetX;
		private byte[][] partOffsetY;
		private byte[][] partFlags;
		private byte[] subCount;
		private byte[][] subIds;
		private short[][] subSrcX;
		private short[][] subSrcY;
		private short[][] subWidth;
		private short[][] subHeight;
		/**
		 * Actions: for each, its id, frame count, and per frame a segment time for findSegment and
		 * the piece it shows.
		 */
		private int actionCount;
		private short[] actionIds;
		private short[] frameCounts; // Record the number of the key frame in
		// the action sequence.
		private short[][] frameSegments;
		private short[][] frameIndices;

		/**
		 * Reads the .anj body right after the header in this fixed order: links, parts, pieces
		 * with their subs and parts, then actions. Each link's name goes through findOrAddImage,
		 * which is how newly read types add to the shared image list.
		 */
		private void readFromStream() throws Exception {
			linkCount = input.readByte();
			linkIds = new int[linkCount];

			for (int i = 0; i < linkCount; i++) {
				// A stored length of 10 reads 7 name bytes.
				linkIds[i] = findOrAddImage(readString(input.readShort() - 3));
			}

			partCount = (short) input.readUnsignedByte();

			partLinkIndex = new byte[partCount];
			partSrcX = new short[partCount];
			partSrcY = new short[partCount];
			partWidth = new short[partCount];
			partHeight = new short[partCount];

			for (int i = 0; i < partCount; i++) {
				partLinkIndex[i] = input.readByte();
				partSrcX[i] = (short) (input.readUnsignedByte());
				partSrcY[i] = (short) input.readUnsignedByte();
				partWidth[i] = (short) input.readUnsignedByte();
				partHeight[i] = (short) input.readUnsignedByte();
			}

			pieceCount = input.readShort();
			pieceX = new byte[pieceCount];
			pieceY = new byte[pieceCount];
			subCount = new byte[pieceCount];
			subIds = new byte[pieceCount][];
			subSrcX = new short[pieceCount][];
			subSrcY = new short[pieceCount][];
			subWidth = new short[pieceCount][];
			subHeight = new short[pieceCount][];
			partsPerPiece = new byte[pieceCount];
			partIds = new byte[pieceCount][];
			partOffsetX = new byte[pieceCount][];
			partOffsetY = new byte[pieceCount][];
			partFlags = new byte[pieceCount][];

			for (int i = 0; i < pieceCount; i++) {
				pieceX[i] = input.readByte();
				pieceY[i] = input.readByte();
				subCount[i] = input.readByte();

				if (subCount[i] > 0) {
					subIds[i] = new byte[subCount[i]];
					subSrcX[i] = new short[subCount[i]];
					subSrcY[i] = new short[subCount[i]];
					subWidth[i] = new short[subCount[i]];
					subHeight[i] = new short[subCount[i]];

					for (int j = 0; j < subCount[i]; j++) {
						subIds[i][j] = input.readByte();
						subSrcX[i][j] = (short) input.readUnsignedByte();
						subSrcY[i][j] = (short) input.readUnsignedByte();
						subWidth[i][j] = (short) input.readUnsignedByte();
						subHeight[i][j] = (short) input.readUnsignedByte();
					}
				}

				partsPerPiece[i] = input.readByte();
				partIds[i] = new byte[partsPerPiece[i]];
				partOffsetX[i] = new byte[partsPerPiece[i]];
				partOffsetY[i] = new byte[partsPerPiece[i]];
				partFlags[i] = new byte[partsPerPiece[i]];

				for (int j = 0; j < partsPerPiece[i]; j++) {
					partIds[i][j] = input.readByte();
					partOffsetX[i][j] = input.readByte();
					partOffsetY[i][j] = input.readByte();
					partFlags[i][j] = input.readByte();
				}
			}

			// Counts read with readByte are signed, so a stored count above 127 gives a negative
			// array size and the read fails.
			actionCount = input.readByte();
			actionIds = new short[actionCount];
			frameCounts = new short[actionCount];
			frameSegments = new short[actionCount][];
			frameIndices = new short[actionCount][];

			for (int i = 0; i < actionCount; i++) {
				actionIds[i] = input.readShort();
				frameCounts[i] = input.readShort();
				frameSegments[i] = new short[frameCounts[i]];
				frameIndices[i] = new short[frameCounts[i]];
				for (int j = 0; j < frameCounts[i]; j++) {
					frameSegments[i][j] = input.readShort();
					frameIndices[i][j] = input.readShort();
				}
			}
		}
	}

}
