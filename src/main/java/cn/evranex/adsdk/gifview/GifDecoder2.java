package cn.evranex.adsdk.gifview;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Decodes a GIF stream into a linked list of frames on a background thread and
 * reports progress through a {@link GifAction}.
 */
public class GifDecoder2 extends Thread
{
	public int width; // full image width
	public int height; // full image height
	private int status;

	private InputStream inputStream;

	private boolean hasGlobalColorTable; // global color table used
	private int[] globalColorTable; // global color table
	private int[] localColorTable; // local color table

	private int bgIndex; // background color index
	private int bgColor; // background color

	private int lastBgColor; // previous bg color
	private boolean hasLocalColorTable; // local color table flag
	private boolean interlace; // interlace flag

	/**
	 * Entry counts computed as 2 << n, from 2 to 256.
	 */
	private int globalColorTableSize, localColorTableSize;

	private int frameX, frameY; // frame position
	private int frameWidth, frameHeight; // frame size
	/**
	 * The previous frame's rectangle is kept apart because frameX and the others are overwritten
	 * by the next descriptor before renderFrame runs.
	 */
	private int lastFrameX, lastFrameY;
	private int lastFrameWidth, lastFrameHeight;
	private int[] activeColorTable; // active color table
	private int loopCount = 1; // iterations; 0 = repeat forever
	private Bitmap currentBitmap;
	private Bitmap previousBitmap;
	private GifFrame currentFrame = null;
	private boolean iteratorStarted = false;

	/**
	 * LZW decoder working arrays.
	 */
	private short[] prefix;
	private byte[] suffix;
	private byte[] pixelStack;
	private byte[] indexedPixels; // current frame pixel indices

	/**
	 * User block ...
	 */
	private byte[] block = new byte[256]; // current data block
	private int blockSize = 0; // block size

	/**
	 * Graphic control extension flags.
	 */
	private int disposalMethod = 0;
	private int lastDisposal = 0;
	private boolean transparent = false; // use transparent color
	private int delay = 0; // delay in milliseconds
	private int transparentIndex; // transparent color index

	private int frameCount; // frame count
	/**
	 * The generated frames.
	 */
	private GifFrame frames;
	private GifAction action = null; // 解析完成后的回调

	private byte[] data = null; // 数据源

	/**
	 * GifDecoder constructor.
	 * 
	 * @param inputStream
	 *            如果是文件，则是文件输入流；如果是网络图片，则传入的是网络图片的输入流
	 * @param action
	 *            解析工作完成后的回调
	 */
	public GifDecoder2(final InputStream inputStream, final GifAction action)
	{
		this.inputStream = inputStream;
		this.action = action;
	}

	@Override
	public void run()
	{
		// A stream takes precedence over data.
		if (inputStream != null)
		{
			decode();
		}
		else if (data != null)
		{
			decodeFromData();
		}
	}

	/**
	 * 释放资源
	 */
	public void free()
	{
		// Recycles every frame bitmap and leaves frames null, so getFrame returns null afterwards.
		GifFrame frame = frames;
		while (frame != null)
		{
			if (frame.image != null && !frame.image.isRecycled())
			{
				frame.image.recycle();
			}
			frame.image = null;
			frame = null;

			frames = frames.nextFrame;

			frame = frames;
		}

		// previousBitmap is normally the last frame's bitmap, so the isRecycled check avoids a
		// second recycle.
		if (previousBitmap != null && !previousBitmap.isRecycled())
		{
			previousBitmap.recycle();
			previousBitmap = null;
		}

		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
			}
			inputStream = null;
		}

		data = null;
	}

	/**
	 * Gets the number of frames read from file.
	 * 
	 * @return frame count
	 */
	public int getFrameCount()
	{
		return frameCount;
	}

	/**
	 * Gets the first (or only) image read.
	 * 
	 * @return Bitmap containing first frame, or null if none.
	 */
	public Bitmap getFirstFrame()
	{
		return getFrame(0);
	}

	private void renderFrame()
	{
		// Every frame becomes a full logical-screen bitmap, not just its own rectangle.
		int[] dest = new int[width * height];
		if (lastDisposal > 0)
		{
			if (lastDisposal == 3)
			{
				// use image before last
				int n = frameCount - 2;
				// frameCount already includes the current frame, so n - 1 is the frame before
				// last. For example, frameCount 5 gives index 2.
				if (n > 0)
				{
					previousBitmap = getFrame(n - 1);
				}
				else
				{
					previousBitmap = null;
				}
			}
			if (previousBitmap != null)
			{
				previousBitmap.getPixels(dest, 0, width, 0, 0, width, height);
				// copy pixels
				if (lastDisposal == 2)
				{
					// fill last image rect area with background color
					int c = 0;
					// transparent belongs to the frame being rendered, so with it set the old
					// rectangle becomes fully transparent.
					if (!transparent)
					{
						c = lastBgColor;
					}
					for (int i = 0; i < lastFrameHeight; i++)
					{
						int y = lastFrameY + i;
						if (y >= height)
						{
							break;
						}
						// A rectangle starting right of the canvas needs no fill. The min and
						// rowEnd clamps below stop a fill wrapping into the next row.
						if (lastFrameX >= width)
						{
							break;
						}
						int rowEnd = (y + 1) * width;
						int n1 = y * width + lastFrameX;
						int n2 = n1 + Math.min(lastFrameWidth, width - lastFrameX);
						if (n2 > rowEnd)
						{
							n2 = rowEnd;
						}
						for (int k = n1; k < n2; k++)
						{
							dest[k] = c;
						}
					}
				}
			}
		}

		int pass = 1; // interlace pass
		int inc = 8; // interlace increment
		int iline = 0; // interlace line

		// Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
		// from 2, then every 2nd from 1. For height 10 the order is 0,8,4,2,6,1,3,5,7,9.
		for (int i = 0; i < frameHeight; i++)
		{
			int line = i;
			if (interlace)
			{
				if (iline >= frameHeight)
				{
					pass++;
					switch (pass)
					{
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
							break;
					}
				}
				line = iline;
				iline += inc;
			}
			line += frameY;
			if (line < height)
			{
				int k = line * width;
				int dx = k + frameX; // start of line in dest
				int dlim = dx + frameWidth; // end of dest line
				if ((k + width) < dlim)
				{
					dlim = k + width; // past dest edge
				}
				int sx = i * frameWidth; // start of line in source
				while (dx < dlim)
				{
					// map color and insert in destination
					int index = indexedPixels[sx++] & 0xff;
					int c = activeColorTable[index];
					// Zero is the transparent marker. Table entries past the real color count are
					// also 0.
					if (c != 0)
					{
						dest[dx] = c;
					}
					dx++;
				}
			}
		}
		// ARGB_4444 uses half the memory of ARGB_8888 but fewer color levels.
		currentBitmap = Bitmap.createBitmap(dest, width, height, Bitmap.Config.ARGB_4444);
	}

	public Bitmap getFrame(final int id)
	{
		GifFrame frame = getFrameNode(id);
		return frame == null ? null : frame.image;
	}

	public GifFrame getFrameNode(final int id)
	{
		int count = 0;
		GifFrame frame = frames;
		while (frame != null)
		{
			if (count == id)
			{
				return frame;
			}
			frame = frame.nextFrame;
			count++;
		}
		return null;
	}

	public void resetIterator()
	{
		currentFrame = frames;
	}

	/**
	 * Status 0 means decoding is still running. The iterator then holds on the newest frame, and
	 * after that it wraps to the head.
	 */
	public GifFrame nextFrame()
	{
		if (!iteratorStarted)
		{
			iteratorStarted = true;
			return frames;
		}
		else
		{
			if (status == 0)
			{
				if (currentFrame.nextFrame != null)
				{
					currentFrame = currentFrame.nextFrame;
				}
			}
			else
			{
				currentFrame = currentFrame.nextFrame;
				if (currentFrame == null)
				{
					currentFrame = frames;
				}
			}
			return currentFrame;
		}
	}

	private int decodeFromData()
	{
		inputStream = new ByteArrayInputStream(data);
		data = null;
		return decode();
	}

	/**
	 * Reads the GIF from the current input stream.
	 * 
	 * @return decoding status
	 */
	private int decode()
	{
		resetState();
		if (inputStream != null)
		{
			readHeader();
			if (!hasError())
			{
				readContents();
				// One closing callback with -1 is sent. Frames already added stay in the list even
				// on error.
				if (frameCount < 0 || hasError())
				{
					status = 1;
					action.onParseComplete(false, -1);
				}
				else
				{
					// -1 means decoding finished, which switches nextFrame to wrap-around mode.
					status = -1;
					action.onParseComplete(true, -1);
				}
			}
			else
			{
				action.onParseComplete(false, -1);
			}
			try
			{
				inputStream.close();
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			status = 2; // cannot read input stream
			action.onParseComplete(false, -1);
		}
		return status;
	}

	/**
	 * Decodes LZW image data into pixel array.
	 */
	private void decodeLzw()
	{
		// Initialize GIF data stream decoder.
		final int nullCode = -1;
		// Fits in an int because readImageDescriptor rejected larger products.
		final int npix = frameWidth * frameHeight;

		if ((indexedPixels == null) || (indexedPixels.length < npix))
		{
			indexedPixels = new byte[npix]; // allocate new pixel array
		}
		if (prefix == null)
		{
			prefix = new short[4096];
		}
		if (suffix == null)
		{
			suffix = new byte[4096];
		}
		if (pixelStack == null)
		{
			pixelStack = new byte[4097];
		}

		// Initialize GIF data stream decoder.
		final int dataSize = readByte();
		// For example, dataSize 8 gives clear 256, end 257, first free code 258, and 9-bit codes.
		final int clear = 1 << dataSize;
		final int endOfInformation = clear + 1;
		int available = clear + 2;
		int oldCode = nullCode;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		for (int code = 0; code < clear; code++)
		{
			prefix[code] = 0;
			suffix[code] = (byte)code;
		}

		// Decode GIF pixel stream.
		int bits, code;
		int count, i;
		int datum = bits = count = 0;
		int first = 0;
		int top = 0;
		int pi = 0;
		int bi = 0;
		// pi and i advance together. pi marks where the zero fill starts when the data ends early.
		for (i = 0; i < npix;)
		{
			if (top == 0)
			{
				if (bits < codeSize)
				{
					// Load bytes until there are enough bits for a code.
					if (count == 0)
					{
						// Read a new data block.
						count = readBlock();
						// 0 means a terminator block or end of stream. Either way no more codes
						// can be read.
						if (count <= 0)
						{
							break;
						}
						bi = 0;
					}
					datum += (block[bi] & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				// Get the next code.
				code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				// Interpret the code
				if ((code > available) || (code == endOfInformation))
				{
					break;
				}
				if (code == clear)
				{
					// Reset decoder.
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = nullCode;
					continue;
				}
				if (oldCode == nullCode)
				{
					pixelStack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				final int inCode = code;
				// This code is not defined yet. It expands to the previous string plus its first
				// byte.
				if (code == available)
				{
					pixelStack[top++] = (byte)first;
					code = oldCode;
				}
				while (code > clear)
				{
					pixelStack[top++] = suffix[code];
					code = prefix[code];
				}
				first = (suffix[code] & 0xff);
				// Add a new string to the string table,
				if (available >= 4096)
				{
					break;
				}
				pixelStack[top++] = (byte)first;
				prefix[available] = (short)oldCode;
				suffix[available] = (byte)first;
				available++;
				// The code width widens when the next free code hits a power of two. For example,
				// available 1024 turns mask 1023 into 2047.
				if (((available & codeMask) == 0) && (available < 4096))
				{
					codeSize++;
					codeMask += available;
				}
				oldCode = inCode;
			}
			// Pop a pixel off the pixel stack.
			top--;
			indexedPixels[pi++] = pixelStack[top];
			i++;
		}
		for (i = pi; i < npix; i++)
		{
			indexedPixels[i] = 0; // clear missing pixels
		}
	}

	/**
	 * Returns true if an error was encountered during reading/decoding
	 */
	private boolean hasError()
	{
		return status != 0;
	}

	/**
	 * Initializes or re-initializes reader
	 */
	private void resetState()
	{
		status = 0;
		frameCount = 0;
		frames = null;
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * Reads a single byte from the input stream.
	 */
	private int readByte()
	{
		// Returns -1 at end of stream without flagging an error. Only an exception sets status 1.
		int curByte = 0;
		try
		{
			curByte = inputStream.read();
		}
		catch (final Exception e)
		{
			status = 1;
		}
		return curByte;
	}

	/**
	 * Reads next variable length block from input.
	 * 
	 * @return number of bytes stored in "buffer"
	 */
	private int readBlock()
	{
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0)
		{
			try
			{
				int count = 0;
				while (n < blockSize)
				{
					count = inputStream.read(block, n, blockSize - n);
					if (count == -1)
					{
						break;
					}
					n += count;
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}

			// A sub-block shorter than its declared length flags an error.
			if (n < blockSize)
			{
				status = 1;
			}
		}
		return n;
	}

	/**
	 * Reads color table as 256 RGB integer values
	 * 
	 * @param ncolors
	 *            int number of colors to read
	 * @return int array containing 256 colors (packed ARGB with full alpha)
	 */
	private int[] readColorTable(final int ncolors)
	{
		final int nbytes = 3 * ncolors;
		int[] tab = null;
		final byte[] c = new byte[nbytes];
		int n = 0;
		try
		{
			int count = 0;
			while (n < nbytes)
			{
				count = inputStream.read(c, n, nbytes - n);
				if (count == -1)
				{
					break;
				}
				n += count;
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		if (n < nbytes)
		{
			status = 1;
		}
		else
		{
			// Entries past ncolors stay 0 and render as transparent.
			tab = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < ncolors)
			{
				final int r = c[j++] & 0xff;
				final int g = c[j++] & 0xff;
				final int b = c[j++] & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	/**
	 * Main file parser. Reads GIF content blocks.
	 */
	private void readContents()
	{
		// read GIF file content blocks
		boolean done = false;
		while (!(done || hasError()))
		{
			int code = readByte();
			switch (code)
			{
				case 0x2C: // image separator
					readImageDescriptor();
					break;
				case 0x21: // extension
					code = readByte();
					switch (code)
					{
						case 0xf9: // graphics control extension
							readGraphicControl();
							break;
						case 0xff: // application extension
							readBlock();
							String app = "";
							for (int i = 0; i < 11; i++)
							{
								app += (char)block[i]; // attempt to read
							} // application identifier
							if (app.equals("NETSCAPE2.0"))
							{
								readNetscapeExt();
							}
							else
							{
								skip(); // don't care
							}
							break;
						default: // uninteresting extension
							skip();
					}
					break;
				case 0x3b: // terminator
					done = true;
					break;
				case 0x00: // bad byte, but keep going and see what happens
					break;
				// End of stream (-1) lands here, so a file missing the trailer finishes with
				// status 1.
				default:
					status = 1;
			}
		}
	}

	/**
	 * Reads Graphics Control Extension values
	 */
	private void readGraphicControl()
	{
		readByte(); // block size
		final int packed = readByte(); // packed fields
		disposalMethod = (packed & 0x1c) >> 2; // disposal method
		if (disposalMethod == 0)
		{
			disposalMethod = 1; // elect to keep old image if discretionary
		}
		transparent = (packed & 1) != 0;
		delay = readShort() * 10; // delay in milliseconds
		transparentIndex = readByte(); // transparent color index
		readByte(); // block terminator
	}

	/**
	 * Reads GIF file header information.
	 */
	private void readHeader()
	{
		String id = "";
		for (int i = 0; i < 6; i++)
		{
			id += (char)readByte();
		}
		// Only the "GIF" prefix is checked, not the version.
		if (!id.startsWith("GIF"))
		{
			status = 1;
			return;
		}
		readLogicalScreen();
		if (hasGlobalColorTable && !hasError())
		{
			globalColorTable = readColorTable(globalColorTableSize);
			if (globalColorTable != null)
			{
				bgColor = globalColorTable[bgIndex];
			}
		}
	}

	/**
	 * Reads next frame image
	 */
	private void readImageDescriptor()
	{
		frameX = readShort(); // (sub)image position & size
		frameY = readShort();
		frameWidth = readShort();
		frameHeight = readShort();
		final int packed = readByte();
		// Checked before any color table or pixel data is read. readShort gives -1 once the stream
		// has ended.
		if (frameX < 0 || frameY < 0 || frameWidth < 0 || frameHeight < 0
				|| (long)frameWidth * frameHeight > Integer.MAX_VALUE)
		{
			status = 1;
			return;
		}
		hasLocalColorTable = (packed & 0x80) != 0;
		interlace = (packed & 0x40) != 0;
		// 2 - sort flag
		// 3 - reserved
		localColorTableSize = 2 << (packed & 7); // 6-8 - local color table size
		if (hasLocalColorTable)
		{
			localColorTable = readColorTable(localColorTableSize);
			activeColorTable = localColorTable;
		}
		else
		{
			activeColorTable = globalColorTable;
			// transparentIndex is the value from this frame's graphic control extension.
			if (bgIndex == transparentIndex)
			{
				bgColor = 0;
			}
		}
		if (activeColorTable == null)
		{
			status = 1; // no color table defined
		}
		if (hasError())
		{
			return;
		}
		// The global table is shared by all frames, so the zeroed transparent entry is restored
		// after rendering.
		int save = 0;
		if (transparent)
		{
			save = activeColorTable[transparentIndex];
			activeColorTable[transparentIndex] = 0; // set transparent color if
													// specified
		}
		decodeLzw();
		skip();
		if (hasError())
		{
			return;
		}
		frameCount++;
		try
		{
			currentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		renderFrame();
		// Appending walks the list, so n frames cost O(n²) steps.
		if (frames != null)
		{
			GifFrame f = frames;
			while (f.nextFrame != null)
			{
				f = f.nextFrame;
			}
			f.nextFrame = new GifFrame(currentBitmap, delay);
		}
		else
		{
			frames = new GifFrame(currentBitmap, delay);
			currentFrame = frames;
		}
		if (transparent)
		{
			activeColorTable[transparentIndex] = save;
		}

		// Must follow renderFrame, because it stores this frame's rectangle and bitmap as the
		// "last" state for the next frame.
		resetFrame();
		// Progress callback per frame; the final -1 call comes from decode.
		action.onParseComplete(true, frameCount);
	}

	/**
	 * Reads Logical Screen Descriptor
	 */
	private void readLogicalScreen()
	{
		width = readShort(); // logical screen size
		height = readShort();
		// Guards width * height in renderFrame against int overflow.
		if (width < 0 || height < 0 || (long)width * height > Integer.MAX_VALUE)
		{
			status = 1;
		}
		final int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table
													// flag
		// 2-4 : color resolution
		// 5 : gct sort flag
		globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
		bgIndex = readByte(); // background color index
		readByte(); // pixel aspect ratio
	}

	/**
	 * Reads Netscape extenstion to obtain iteration count
	 */
	private void readNetscapeExt()
	{
		do
		{
			readBlock();
			if (block[0] == 1)
			{
				// loop count sub-block
				final int b1 = block[1] & 0xff;
				final int b2 = block[2] & 0xff;
				// Little-endian 16-bit loop count.
				loopCount = (b2 << 8) | b1;
			}
		}
		while ((blockSize > 0) && !hasError());
	}

	/**
	 * Reads next 16-bit value, LSB first
	 */
	private int readShort()
	{
		// read 16-bit value, LSB first
		return readByte() | (readByte() << 8);
	}

	private void resetFrame()
	{
		lastDisposal = disposalMethod;
		lastFrameX = frameX;
		lastFrameY = frameY;
		lastFrameWidth = frameWidth;
		lastFrameHeight = frameHeight;
		previousBitmap = currentBitmap;
		lastBgColor = bgColor;
		disposalMethod = 0;
		transparent = false;
		delay = 0;
		localColorTable = null;

		return;
	}

	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	private void skip()
	{
		do
		{
			readBlock();
		}
		while ((blockSize > 0) && !hasError());
	}
}
