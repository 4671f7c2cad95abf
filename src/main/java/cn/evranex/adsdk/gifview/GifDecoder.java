/*
 * Decodes a GIF stream on its own thread into a singly linked list of GifFrame bitmaps, each
 * composed at full logical-screen size. run reads the header and logical screen, then readContents
 * walks the blocks: graphic control extensions set delay, transparency and disposal for the next
 * image, and each image descriptor LZW-decodes indices into pixels, draws them over the prior
 * frame, appends a frame and reports progress through GifAction. Parse state is kept in fields
 * shared by these methods, and a non-OK status stops the block loop. Once frames exist, nextFrame
 * steps through them for playback and release recycles the bitmaps.
 */
package cn.evranex.adsdk.gifview;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class GifDecoder extends Thread {

	public int width;
	public int height;

	private int globalColorTableSize;
	private int loopCount = 1;
	private boolean hasGlobalColorTable;
	private int globalColorTable[];
	private int localColorTable[];
	private int activeColorTable[];
	private int bgIndex;
	private int bgColor;
	private int lastBgColor;
	private int pixelAspect;
	private boolean lctFlag;
	private boolean interlace;
	private int lctSize;

	private int imageLeft;
	private int imageTop;
	private int imageWidth;
	private int imageHeight;

	private int frameX;
	private int frameY;
	private int frameWidth;
	private int frameHeight;

	private Bitmap currentFrame;
	private Bitmap previousFrame;
	/**
	 * Playback cursor advanced by nextFrame and reset by rewind.
	 */
	private GifFrame currentNode = null;

	private InputStream input;
	private GifAction action = null;
	private boolean firstFrameReturned = false;
	private int status;
	/**
	 * A data sub-block is at most 255 bytes, so this buffer holds any block readBlock fills.
	 */
	private byte block[] = new byte[256];

	private int blockSize = 0;


	private int disposalMethod = 0;
	private int lastDisposal = 0;

	private boolean hasTransparency = false;
	private int delayTime = 0;
	private int transparentIndex;

	private short prefix[];
	private byte suffix[];
	private byte pixelStack[];
	private byte pixels[];

	private GifFrame firstFrame;
	private int frameCount;

	/**
	 * The action is invoked on the decoding thread for every frame and once at the end, with no
	 * null check.
	 */
	public GifDecoder(InputStream is, GifAction act) {
		input = is;
		action = act;
	}

	@Override
	public void run() {
		// If both sources are null, nothing runs and no callback is made.
		if (input != null)	decodeStream();
		else if (rawData != null)	decodeBytes();
	}

	/**
	 * Walks the list from the head, so firstFrame ends null and later getFrame calls return null.
	 * previousFrame is usually the last frame's bitmap, which was already recycled in the loop;
	 * the isRecycled check avoids recycling it twice.
	 */
	public void release() {
		while (firstFrame != null) {
			if (firstFrame.image != null && !firstFrame.image.isRecycled()) {
				firstFrame.image.recycle();
			}
			firstFrame.image = null;
			firstFrame = firstFrame.nextFrame;
		}
		if (previousFrame != null && !previousFrame.isRecycled()) {
			previousFrame.recycle();
			previousFrame = null;
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
			input = null;
		}
		rawData = null;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public Bitmap getFirstImage() {
		return getFrameImage(0);
	}

	/**
	 * Starts from zeros (transparent) unless the previous frame's disposal asks to build on
	 * earlier output. frameCount already counts the current frame, so for disposal 3 with
	 * frameCount 3, n is 1 and frame 0 is restored; with frameCount 2 or less there is nothing to
	 * restore.
	 */
	private void composeFrame() {
		int[] dest = new int[width * height];

		if (lastDisposal > 0) {
			if (lastDisposal == 3) {
				int n = frameCount - 2;
				if (n > 0) {
					previousFrame = getFrameImage(n - 1);
				} else {
					previousFrame = null;
				}
			}

			if (previousFrame != null) {
				previousFrame.getPixels(dest, 0, width, 0, 0, width, height);
				// Disposal 2 clears the previous frame's rectangle to its background colour, or to
				// 0 when the current frame is transparent, clipping rows at the bottom and right
				// screen edges.
				if (lastDisposal == 2) {
					int c = 0;
					if (!hasTransparency) {
						c = lastBgColor;
					}
					for (int i = 0; i < frameHeight; i++) {
						int y = frameY + i;
						if (y >= height) {
							break;
						}
						int m = y * width + frameX;
						int lineEnd = m + frameWidth;
						if (lineEnd > (y + 1) * width) {
							lineEnd = (y + 1) * width;
						}
						for (; m < lineEnd; m++) {
							dest[m] = c;
						}
					}
				}
			}
		}

		// Interlaced rows arrive in four passes (every 8th from 0, every 8th from 4, every 4th
		// from 2, every 2nd from 1). For height 10 the stored rows land on 0,8,4,2,6,1,3,5,7,9.
		int pass = 1;
		int inc = 8;
		int iline = 0;
		for (int i = 0; i < imageHeight; i++) {
			int line = i;
			if (interlace) {
				if (iline >= imageHeight) {
					pass++;
					switch (pass) {
					case 2:
						iline = 4;
						break;
					case 3:
						iline = 2;
						inc = 4;
						break;
					case 4:
						iline = 1;
						inc = 2;
					}
				}
				line = iline;
				iline += inc;
			}
			line += imageTop;

			if (line < height) {
				int k = line * width;

				int dx = k + imageLeft;

				int dlim = dx + imageWidth;

				// Clips at the end of the screen row so pixels never wrap into the next line.
				if (k + width < dlim) {
					dlim = k + width;
				}

				int sx = i * imageWidth;

				while (dx < dlim) {
					int index = pixels[sx++] & 0xFF;

					int c = activeColorTable[index];

					// A zero entry is either the transparent index, zeroed by readImageDescriptor,
					// or an unfilled table slot; both let the underlying pixel show.
					if (c != 0) {
						dest[dx] = c;
					}

					dx++;
				}
			}
		}

		currentFrame = Bitmap.createBitmap(dest, width, height, Bitmap.Config.ARGB_4444);
	}

	public Bitmap getFrameImage(int n) {
		GifFrame frame = getFrame(n);
		if (frame == null) {
			return null;
		}
		return frame.image;
	}

	/**
	 * Linear walk from the head; returns null for negative or out-of-range n.
	 */
	public GifFrame getFrame(int n) {
		GifFrame frame = firstFrame;
		int i = 0;
		while (frame != null) {
			if (i == n) {
				return frame;
			}

			frame = frame.nextFrame;
			i++;
		}
		return null;
	}

	public void rewind() {
		currentNode = firstFrame;
	}

	/**
	 * The first call returns the head without moving the cursor. Once status is no longer OK, it
	 * wraps from the tail to the head. currentNode must be non-null by the second call, which
	 * holds once any frame was decoded.
	 */
	public GifFrame nextFrame() {
		if (!firstFrameReturned) {
			firstFrameReturned = true;
			return firstFrame;
		}
		// still decoding: stay on the last frame instead of wrapping around
		if (status == STATUS_OK) {
			if (currentNode.nextFrame != null) {
				currentNode = currentNode.nextFrame;
			}
		} else {
			currentNode = currentNode.nextFrame;
			if (currentNode == null) {
				currentNode = firstFrame;
			}
		}
		return currentNode;
	}

	/**
	 * FINISH differs from OK so nextFrame can tell a finished decode from one still running.
	 */
	private static final int STATUS_OK = 0;
	private static final int STATUS_FINISH = -1;
	private static final int STATUS_ERROR = 1;
	private static final int STATUS_NO_INPUT_FILE_ERROR = 2;

	private int decodeBytes() {
		input = new ByteArrayInputStream(rawData);
		rawData = null;
		return decodeStream();
	}

	private byte[] rawData = null;

	/**
	 * Every path ends with one final onParseComplete(..., -1) call. On success, status becomes
	 * FINISH, which turns on wrap-around in nextFrame.
	 */
	private int decodeStream() {
		reset();

		if (input != null) {
			readHeader();

			if (!hasError()) {
				readContents();

				if (frameCount < 0 || hasError()) {
					status = STATUS_ERROR;
					action.onParseComplete(false, -1);
				} else {
					status = STATUS_FINISH;
					action.onParseComplete(true, -1);
				}
			} else {
				action.onParseComplete(false, -1);
			}
			try {
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			status = STATUS_NO_INPUT_FILE_ERROR;
			action.onParseComplete(false, -1);
		}

		return status;
	}

	/**
	 * Codes are read least-significant-bit first from sub-blocks into datum. Each dictionary entry
	 * is a prefix code plus a suffix byte, and a code's string is pushed onto pixelStack in
	 * reverse, then popped one pixel per outer iteration. The buffers are reused across frames.
	 */
	private void decodeImageData() {
		int NullCode = -1;
		int npix = imageWidth * imageHeight;

		if ((pixels == null) || (pixels.length < npix)) {
			pixels = new byte[npix];
		}
		if (prefix == null) {
			prefix = new short[4096];
		}
		if (suffix == null) {
			suffix = new byte[4096];
		}
		if (pixelStack == null) {
			pixelStack = new byte[4097];
		}

		// Example: dataSize 2 gives clear 4, end 5, first free code 6 and 3-bit codes. Capping at
		// 11 keeps the start at 12 bits or less.
		int dataSize = readByte();
		if (dataSize < 0 || dataSize > 11) {
			status = STATUS_ERROR;
			return;
		}
		int clear = 1 << dataSize;
		int ending = clear + 1;
		int available = clear + 2;
		int oldCode = NullCode;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		for (int code = 0; code < clear; code++) {
			prefix[code] = 0;
			suffix[code] = (byte) code;
		}

		int base = 0;
		int count = 0;
		int top = 0;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int i = 0;
		int c;
		while (i < npix) {
			if (top == 0) {
				// Adds one byte to datum at a time until it holds a full code. A zero-length or
				// short block ends decoding, and the rest is zero-filled.
				if (bits < codeSize) {
					if (count == 0) {
						count = readBlock();
						if (count <= 0) {
							break;
						}
						base = 0;
					}
					datum += (block[base] & 0xFF) << bits;

					bits += 8;
					base++;
					count--;
					continue;
				}

				c = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;

				// A code above the next free slot cannot be expanded, so it ends decoding, as does
				// the end code.
				if ((c > available) || (c == ending)) {
					break;
				}

				if (c == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = NullCode;
					continue;
				}

				// The first code after a clear is emitted as a literal and adds no entry.
				if (oldCode == NullCode) {
					pixelStack[top++] = suffix[c];
					oldCode = c;
					first = c;
					continue;
				}

				int code = c;
				// The code is not in the table yet: its string is oldCode's string plus that
				// string's first byte.
				if (code == available) {
					pixelStack[top++] = (byte) first;
					c = oldCode;
				}

				while (c > clear) {
					pixelStack[top++] = suffix[c];
					c = prefix[c];
				}

				first = suffix[c] & 0xFF;
				// With all 4096 codes used, decoding stops and the remaining pixels are
				// zero-filled.
				if (available >= 4096) {
					break;
				}
				pixelStack[(top++)] = (byte) first;
				prefix[available] = (short) oldCode;
				suffix[available] = (byte) first;
				available++;
				// Widens codes when the next free code reaches the mask's size: mask 7 and
				// available 8 give mask 15 and 4-bit codes.
				if (((available & codeMask) == 0) && (available < 4096)) {
					codeSize++;
					codeMask += available;
				}

				oldCode = code;
			}
			// A new code is read only when the stack is empty, so each outer pass emits exactly
			// one pixel.
			top--;
			pixels[i++] = pixelStack[top];
		}

		for (; i < npix; i++) {
			pixels[i] = 0;
		}
	}

	private boolean hasError() {
		return (status != STATUS_OK);
	}

	private void reset() {
		status = STATUS_OK;
		frameCount = 0;
		firstFrame = null;
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * At end of stream this returns -1 without setting an error. Only exceptions mark failure.
	 */
	private int readByte() {
		int curByte = 0;
		try {
			curByte = input.read();
		} catch (Exception e) {
			status = STATUS_ERROR;
		}
		return curByte;
	}

	/**
	 * Returns the number of bytes read, which is 0 for a terminator or at end of stream. A short
	 * read marks an error.
	 */
	private int readBlock() {
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0) {
			try {
				int count = 0;
				while (n < blockSize) {
					count = input.read(block, n, blockSize - n);
					if (count == -1) {
						break;
					}
					n += count;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (n < blockSize) {
				status = STATUS_ERROR;
			}
		}
		return n;
	}

	/**
	 * Always allocates 256 entries so any byte index is in range. Colours are opaque, while unused
	 * slots stay 0 and are treated as transparent. Returns null after a short read.
	 */
	private int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = (int[]) null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			int count = 0;
			while (n < nbytes) {
				count = input.read(c, n, nbytes - n);
				if (count == -1) {
					break;
				}
				n += count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (n < nbytes) {
			status = STATUS_ERROR;
		} else {
			tab = new int[256];

			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = c[(j++)] & 0xFF;
				int g = c[(j++)] & 0xFF;
				int b = c[(j++)] & 0xFF;
				tab[(i++)] = (0xFF000000 | (r << 16) | (g << 8) | b);
			}
		}
		return tab;
	}

	/**
	 * Dispatches on the introducer: 0x2C image, 0x21 extension, 0x3B trailer. Stray zero bytes are
	 * skipped, and anything else, including -1 at end of stream, is an error.
	 */
	private void readContents() {
		boolean done = false;
		while ((!done) && (!hasError())) {
			int code = readByte();
			switch (code) {
			case 44:
				readImageDescriptor();
				break;
			case 33:
				code = readByte();
				switch (code) {
				case 249:
					readGraphicControl();
					break;
				case 255:
					readBlock();
					String app = "";
					for (int i = 0; i < 11; i++) {
						app = new StringBuilder(String.valueOf(app)).append((char) block[i]).toString();
					}
					if (app.equals("NETSCAPE2.0")) {
						readNetscapeExtension();
					} else {
						skipBlocks();
					}
					break;
				default:
					skipBlocks();
				}
				break;
			case 59:
				done = true;
				break;
			case 0:
				break;
			default:
				status = STATUS_ERROR;
			}
		}
	}

	/**
	 * Disposal 0 is mapped to 1. The delay is read in hundredths of a second, so 5 becomes 50 ms.
	 */
	private void readGraphicControl() {
		readByte();
		int packed = readByte();
		disposalMethod = ((packed & 0x1C) >> 2);
		if (disposalMethod == 0) {
			disposalMethod = 1;
		}
		hasTransparency = ((packed & 0x1) != 0);
		delayTime = (readShort() * 10);
		transparentIndex = readByte();
		readByte();
	}

	/**
	 * Only the GIF prefix is checked. The three version bytes are read but not compared.
	 */
	private void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id = new StringBuilder(String.valueOf(id)).append((char) readByte()).toString();
		}
		if (!id.startsWith("GIF")) {
			status = STATUS_ERROR;
			return;
		}
		readLogicalScreen();
		if ((hasGlobalColorTable) && (!hasError())) {
			globalColorTable = readColorTable(globalColorTableSize);
			if (globalColorTable != null && bgIndex >= 0 && bgIndex < globalColorTable.length) {
				bgColor = globalColorTable[bgIndex];
			}
		}
	}

	/**
	 * lctSize is 2 << (packed & 7), so 5 gives 64 colours. A frame is counted and appended only
	 * when decoding raised no error.
	 */
	private void readImageDescriptor() {
		imageLeft = readShort();
		imageTop = readShort();
		imageWidth = readShort();
		imageHeight = readShort();

		int packed = readByte();
		lctFlag = ((packed & 0x80) != 0);
		interlace = ((packed & 0x40) != 0);

		lctSize = (2 << (packed & 0x7));

		if (lctFlag) {
			localColorTable = readColorTable(lctSize);
			activeColorTable = localColorTable;
		} else {
			activeColorTable = globalColorTable;
			// With the global table, a background index equal to the transparent index makes the
			// background transparent.
			if (bgIndex == transparentIndex) {
				bgColor = 0;
			}
		}
		if (activeColorTable == null) {
			status = 1;
		}

		if (width < 0 || height < 0 || imageLeft < 0 || imageTop < 0
				|| imageWidth < 0 || imageHeight < 0
				|| (long) width * height > Integer.MAX_VALUE
				|| (long) imageWidth * imageHeight > Integer.MAX_VALUE) {
			status = STATUS_ERROR;
		}

		if (hasTransparency && !hasError()
				&& (transparentIndex < 0 || transparentIndex >= activeColorTable.length)) {
			status = STATUS_ERROR;
		}

		if (hasError()) {
			return;
		}

		// The transparent entry is zeroed only while this frame is composed and restored
		// afterwards, because the global table is shared by later frames.
		int save = 0;
		if (hasTransparency) {
			save = activeColorTable[transparentIndex];
			activeColorTable[transparentIndex] = 0;
		}

		decodeImageData();
		skipBlocks();

		if (hasError()) {
			return;
		}

		// Must run before composeFrame, which uses frameCount to find the frame to restore for
		// disposal 3.
		frameCount += 1;
		try {
			currentFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		} catch (Exception e) {
			e.printStackTrace();
		}

		composeFrame();
		// The first frame also seeds the playback cursor.
		if (firstFrame != null) {
			GifFrame f = firstFrame;
			while (f.nextFrame != null) {
				f = f.nextFrame;
			}
			f.nextFrame = new GifFrame(currentFrame, delayTime);
		} else {
			firstFrame = new GifFrame(currentFrame, delayTime);
			currentNode = firstFrame;
		}

		if (hasTransparency) {
			activeColorTable[transparentIndex] = save;
		}

		resetFrameState();

		action.onParseComplete(true, frameCount);

	}

	private void readLogicalScreen() {
		width = readShort();
		height = readShort();

		int packed = readByte();
		hasGlobalColorTable = ((packed & 0x80) != 0);

		globalColorTableSize = (2 << (packed & 0x7));

		bgIndex = readByte();

		pixelAspect = readByte();
	}

	/**
	 * A sub-block whose first byte is 1 holds the loop count, low byte first: bytes 1 and 0 give
	 * 1, and bytes 0 and 1 give 256.
	 */
	private void readNetscapeExtension() {
		do {
			readBlock();
			if (block[0] == 1) {
				int b1 = block[1] & 0xFF;

				int b2 = block[2] & 0xFF;
				loopCount = (b2 << 8 | b1);
			}
		} while ((blockSize > 0) && (!hasError()));
	}

	/**
	 * Little-endian. At end of stream both reads return -1, so the result is -1.
	 */
	private int readShort() {
		return readByte() | readByte() << 8;
	}

	/**
	 * Keeps this frame's rectangle, disposal, bitmap and background for the next composeFrame. It
	 * then clears the graphic control values, so a frame without its own extension gets no
	 * disposal, no transparency and no delay.
	 */
	private void resetFrameState() {
		lastDisposal = disposalMethod;
		frameX = imageLeft;
		frameY = imageTop;
		frameWidth = imageWidth;
		frameHeight = imageHeight;
		previousFrame = currentFrame;
		lastBgColor = bgColor;

		disposalMethod = 0;
		hasTransparency = false;
		delayTime = 0;
		localColorTable = null;
	}

	/**
	 * Discards sub-blocks until the zero-length terminator, end of stream or an error.
	 */
	private void skipBlocks() {
		do {
			readBlock();
		} while ((blockSize > 0) && (!hasError()));
	}
}
