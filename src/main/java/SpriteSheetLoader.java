import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Spritesheet reader
 */
public final class SpriteSheetLoader {
	
	public Image[][] frames = null;

	
	public int lastSelected = -1;
	
	// If true, routine will report loading progress
	public static boolean reportProgress = false;
	
	private static int     [] crcTable = new int[256];
	private static int       pos;				// output position used to write PNG
	private static int       pos1;				// position of first byte of current chunk in buffer
	private static int       bufSize;			// size of all data that will be written to buffer
	private static byte    [] buf;				// PNG file buffer

	// pre-calculated array of bytes containing PNG header
	private static final byte[] pngHdr = {(byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10, 
					   				 (byte)0, (byte)0, (byte)0, (byte)0x0D, (byte)73, (byte)72, (byte)68, (byte)82, 
					   				 (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)3, 
					   				 (byte)0, (byte)0, (byte)0};

	// pre-calculated array of bytes containing PNG footer
	private static final byte[] pngFooter = {(byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, 
					   				    (byte)174, (byte)66, (byte)96, (byte)130};

	// header of DEFLATE block
	private static byte[] deflBlkStdHeader  = {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
	private static byte[] deflBlkFinHeader  = {(byte)1, (byte)0, (byte)0, (byte)0, (byte)0};
	// number of standard DEFLATE blocks
	private static int    deflBlkStdCount   = 0;
	// current number of processed blocks
	private static int    deflBlkStdCurrent = 0;

	// Pre-calculate CRC table
	static {
		// Table entry i is the CRC of byte i processed bit by bit, so getCRC32 can process one
		// byte per lookup.
		for( int i = 0; i<256; i++ ) {
			int n = i;

			for( int k = 8; --k>=0;)
		    	if( (n & 1) != 0 )	n = 0xedb88320 ^ (n >>> 1);
					else				n = n >>> 1;

		    crcTable[i] = n;
		}
	}
	
	/**
	 * Creates empty SpriteSheetLoader without loading any frames.
	 */
	public SpriteSheetLoader() {}
	
	/**
	 * Creates new SpriteSheetLoader class and loads them from file.
	 * @param midlet        application used to get folder with resources
	 * @param path          path to file with spritesheet
	 * @param filter        each element in array tells if corresponding frame should be read from file. If it is null then all frames will be read.
	 * @param optionalImage each sprite in array will be read if its corresponding element is true. If it is null then all sprites will be read.
	 * @param HDScale       if true images will be rescaled 2x and therefore memory needed to store it will be 4 times higher
	 */
	public SpriteSheetLoader(MIDlet midlet, String path, boolean[] filter, boolean[] optionalImage, boolean HDScale) {
		load(midlet, path, filter, optionalImage, HDScale);
	}
	/**
	 * Creates new SpriteSheetLoader class and loads them from file.
	 * @param midlet        application used to get folder with resources
	 * @param path          path to file with spritesheet
	 * @param maxid         only the frame with this index will be read, rest will be ignored
	 * @param optionalImage each sprite in array will be read if its corresponding element is true. If it is null then all sprites will be read.
	 * @param HDScale       if true images will be rescaled 2x and therefore memory needed to store it will be 4 times higher
	 */
	public SpriteSheetLoader(MIDlet midlet, String path, int maxid, boolean[] optionalImage, boolean HDScale) {
		// Only the maxid frame is loaded; frames before it stay null, and a negative maxid throws
		// here, outside the try.
		boolean[] filter = new boolean[maxid+1];

		filter[maxid] = true;
		load(midlet, path, filter, optionalImage, HDScale); 

	}

	/**
	 * Loads frames from file into the frames array.
	 * @param midlet        application used to get folder with resources
	 * @param path          path to file with spritesheet
	 * @param filter        each element in array tells if corresponding frame should be read from file. If it is null then all frames will be read.
	 * @param optionalImage each sprite in array will be read if its corresponding element is true. If it is null then all sprites will be read.
	 * @param HDScale       if true images will be rescaled 2x and therefore memory needed to store it will be 4 times higher
	 */
	private void load(MIDlet midlet, String path, boolean[] filter, boolean[] optionalImage, boolean HDScale) {
		InputStream Strm = null;
		DataInputStream Reader = null;
		// try loading file
		try {
			if (reportProgress)
				GameScreen.setLoadProgress(0, 1024);
			Strm = midlet.getClass().getResourceAsStream(path);
			Reader = new DataInputStream(Strm);

			// Three skipped bytes precede each section; the fourth byte of the first group is the
			// format version.
			Reader.readByte();
			Reader.readByte();
			Reader.readByte();

			// read version
			byte version = Reader.readByte();

			Reader.readByte();
			Reader.readByte();
			Reader.readByte();

			// calculate number of used frames and set up indices of used ones
			int nFrames = Reader.readUnsignedByte();
			boolean[] filterFrame = new boolean[nFrames];
			if (filter == null) {
				for (int i = 0; i < nFrames; i++) filterFrame[i] = true;
				lastSelected = nFrames - 1;
			}
			else {
				// Filter entries past nFrames are ignored.
				for (int i = 0; i < filter.length && i < nFrames; i++)
				{
					filterFrame[i] = filter[i];
					if (filterFrame[i]) lastSelected = i;
				}	
			}

			// Read the number of cells
			int nCells = Reader.readUnsignedByte();
			short[][] cells = new short[nFrames][];
			int maxImage = 0;

			// Read data to cells
			for (int k = 0; k < nFrames; k++) {
				if (filterFrame[k]) {
					cells[k] = new short[nCells];
					for (int l = 0; l < nCells; l++) {
						cells[k][l] = (short)Reader.readUnsignedByte();
						if (cells[k][l] > maxImage) maxImage = cells[k][l];
					}
				}
				else {
					// Cell data of unselected frames is skipped so the stream stays aligned.
					Reader.skipBytes(nCells);
				}
			}

			// maxImage becomes a count, so indices 0..maxImage-1 are valid for the palette arrays.
			maxImage++;

			Reader.readByte();
			Reader.readByte();
			Reader.readByte();

			// create palettes for every image
			byte[][] palettes = new byte[maxImage][];
			byte[][] transparency = new byte[maxImage][];
			// read number of palettes
			int nPalettes = Reader.readUnsignedByte();
			// Read all unique palettes and assign them to images
			for (int i = 0; i < nPalettes; i++) {
				// A palette is kept only if some selected frame references it; others are skipped
				// but their lengths must still be read.
				boolean foundUsage = false;
				for (int j = 0; j < nFrames; j++) {
					if (filterFrame[j]) {
						for (int k = 0; k < nCells; k++) {
							if (cells[j][k] == i) {
								// Stored counts are one less than the number of entries, so 0
								// means one RGB color.
								palettes[i] = new byte[(Reader.readUnsignedByte() + 1) * 3];
								Reader.readFully(palettes[i]);
								transparency[i] = new byte[Reader.readUnsignedByte() + 1];
								Reader.readFully(transparency[i]);
								foundUsage = true;
								break;
							}
						}
					}
					if (foundUsage == true) break;
				}
				if (foundUsage == false) {
					Reader.skipBytes((Reader.readUnsignedByte() + 1) * 3);
					Reader.skipBytes((Reader.readUnsignedByte() + 1));
				}
			}

			Reader.readByte();
			Reader.readByte();
			Reader.readByte();

			int nSprites = Reader.readUnsignedByte();
			// allocate space for frames
			frames = new Image[nFrames][nSprites];
			byte[]	spriteMode   = new byte[nSprites];
			short[]	spriteImage  = new short[nSprites];
			short[]	spriteCell   = new short[nSprites];
			byte[]	spriteAnim   = new byte[nSprites];
			
			// read sprites asociations
			for (int i = 0; i < nSprites; i++) {
				spriteMode[i]  = Reader.readByte();
				spriteCell[i]  = (short)Reader.readUnsignedByte();
				spriteImage[i] = (short)Reader.readUnsignedByte();
				spriteAnim[i] = Reader.readByte();
			}

			Reader.readByte();
			Reader.readByte();
			Reader.readByte();
			
			// read sizes and types of images
			int nImages = Reader.readUnsignedByte();
			short[] imgWidth  = new short[nImages];
			short[] imgHeight = new short[nImages];
			byte[]  imgType   = new byte[nImages];
			
			for (int i = 0; i < nImages; i++)
			{
				imgWidth[i]  = (short)Reader.readUnsignedShort();
				imgHeight[i] = (short)Reader.readUnsignedShort();
				imgType[i]   = Reader.readByte();
			}	
			// read image data
			for (int i = 0; i < nImages; i++)
			{
				byte[]	pixels  = null;
				int[]	pixels2 = null;
				// Type 0 is indexed (1 byte), 1 is RGB (3 bytes), anything else is 4 bytes per
				// pixel.
				short	BPP     = imgType[i] == 0 ? (short)1 : imgType[i] == 1 ? (short)3:(short)4;	// bytes per pixel
				int size    = imgWidth[i] * imgHeight[i] * BPP;		// number of pixels * mode size
				boolean done = false;
				
				// draw image that is used in at lest one of the sprites
				for (int j = 0; j < nSprites; j++)
				{
					// image is needed for at leas one sprite
					if ((!(optionalImage != null && optionalImage[j] == false))
						&& (spriteImage[j] == i)) {
						
						// Pixel data is read once and shared by every sprite using this image.
						if (done == false) {
						// read pixel data to common array valid for all sprites
							switch (BPP) {
							// read pixels array (1 byte per pixel)
							case 1:
								pixels = new byte[size];
								Reader.readFully(pixels);
								break;
						
							// read pixels array (3 byte per pixel)
							case 3:
								// RGB is expanded to opaque ARGB ints, though only the 1-byte path
								// produces frames.
								pixels2 = new int[imgWidth[i] * imgHeight[i]];
								pixels  = new byte[size];
								Reader.readFully(pixels);
							
								int k = 0;
								for(int l = 0; l < pixels2.length; l++)
								{
									pixels2[l]  = 0xFF000000;
					 				pixels2[l] |= ((pixels[k++] & 0xFF) << 16) & 0x00FF0000;
					 				pixels2[l] |= ((pixels[k++] & 0xFF) <<  8) & 0x0000FF00;
					 				pixels2[l] |= ( pixels[k++] & 0xFF) & 0x000000FF;
								}
							
								pixels = null;
								break;
						
							// read pixels array (4 byte per pixel)
							case 4:
								pixels2 = new int[imgWidth[i] * imgHeight[i]];
								for(int l = 0; l < pixels2.length; l++)
									pixels2[l] = Reader.readInt();
								
								break;
							}
							done = true;
						}
						
						// Create required frames for every sprite
						for (int k = 0; k < nFrames; k++)
						{
							if (filterFrame[k])
							{
						
							boolean transparentColor = false;
							if (version >= 2) {
								// From version 2, bit k of spriteAnim enables transparency for
								// frame k; only frames 0..7 can be marked.
								if ((spriteAnim[j]&0xFF&(1<<k)) != 0) transparentColor = true;
							}
							else transparentColor = true;
						
							switch (BPP)
							{
							case 1:
								frames[k][j] = SpriteSheetLoader.encodeImage(imgWidth[i], imgHeight[i], spriteMode[j], pixels, palettes[cells[k][spriteCell[j]]], transparency[cells[k][spriteCell[j]]], transparentColor, HDScale);
								break;
							}
							}
						}
						
						if (reportProgress)
							GameScreen.setLoadProgress(j + 1, nSprites);
					}
				}
				
				// Images no sprite requests are skipped to keep later images aligned.
				if (!done) Reader.skipBytes(size);
			}
			Reader.close();

			Reader  = null;
		}
		catch (Exception exc) {
			// On any error frames is set to null and both streams are closed; callers must check
			// frames.
			frames = null;
			if (Strm != null)
				try { Strm.close(); } catch(Exception exc5){}
			if (Reader != null)
				try { Reader.close(); } catch(Exception exc5){}
		}
	}

	/**
	 * Creates image from pixel array and palette. Allows rescalling.
	 * @param width          Image width
	 * @param height         Image height
	 * @param mode           Image rotation and flip mode
	 * @param pixels         array of bytes to create image, where every byte is index in palette
	 * @param palette        color palette used in image
	 * @param transparency   alpha values of palette entries written into tRNS chunk
	 * @param useTransparent when true tRNS chunk will be written (a single-entry transparency is written unless fully opaque)
	 * @param HDScale        when true generated image will be 2x bigger
	 */
	private static Image encodeImage(int width, 
						    		 int height, 
						    		 byte      mode, 
						    		 byte[] pixels, 
						    		 byte[] palette,
						    		 byte[] transparency,
						    		 boolean useTransparent,
						    		 boolean HDScale) {
		
		// length of palette
		int palLength = palette.length;

		if (HDScale) {
			width *= 2;
			height *= 2;
		}
		
		// variables needed for splitting data into standard DEFLATE blocks
		int intStep;    int intStepI = 1;
		
		deflBlkStdCount   = 0;
		deflBlkStdCurrent = 0;
		
		// size of raw image data (every line starts with filter byte)
		int dataSize;
		// size of the final DEFLATE block
		int finBlockSize;
		if((mode&1) == 0)		// normal
		{
			// Rows are width pixels plus one filter byte, so the raw stream is (width+1)*height
			// bytes. A stored DEFLATE block holds at most 65535 bytes; above 32 KB the data is
			// split into blocks of whole rows. Example: width 255, height 200 gives 51200 bytes,
			// 64 rows per block (16384 bytes), 3 standard blocks and a final block of 2048 bytes;
			// data that fills its last block whole ends with that block as the final one.
			if ((dataSize = (width + 1) * height) > (32*1024))
			{
				// intStep rows fill half of 32 KB and intStepI doubles it to an even count, so HD
				// mode, which emits two output rows per source row, always starts a block on a
				// source-row boundary.
				intStep = (32*1024) / ((width + 1) << 1);
				intStepI = intStep << 1;
				int j   = intStepI * (width + 1);		// standard block size
				deflBlkStdCount   = (dataSize - 1) / j;
				finBlockSize      = dataSize - deflBlkStdCount * j;
				// Stored-block header: byte 0 is BFINAL/BTYPE (0 = stored, not final), then LEN
				// little-endian, then its one's complement NLEN.
				deflBlkStdHeader[1] = (byte)(j & 0x000000FF);
				deflBlkStdHeader[2] = (byte)((j >>> 8) & 0x000000FF);
				deflBlkStdHeader[3] = (byte)(~deflBlkStdHeader[1]);
				deflBlkStdHeader[4] = (byte)(~deflBlkStdHeader[2]);
			}
			else finBlockSize = dataSize;
		}
		else					// transposed
		{
			// Transposed output swaps axes, so each output row is height pixels plus a filter
			// byte.
			if ((dataSize = (width) * (height + 1)) > (32*1024))
			{
				intStep = (32*1024) / ((height + 1) << 1);
				intStepI = intStep << 1;
				int j   = intStepI * (height + 1);		// standard block size
				deflBlkStdCount   = (dataSize - 1) / j;
				finBlockSize      = dataSize - deflBlkStdCount * j;
				deflBlkStdHeader[1] = (byte)(j & 0x000000FF);
				deflBlkStdHeader[2] = (byte)((j >>> 8) & 0x000000FF);
				deflBlkStdHeader[3] = (byte)(~deflBlkStdHeader[1]);
				deflBlkStdHeader[4] = (byte)(~deflBlkStdHeader[2]);
			}
			else finBlockSize = dataSize;
		}

		// The final block carries the remainder; with no split it holds the whole stream, so
		// images above 65535 raw bytes without a split would overflow LEN.
		deflBlkFinHeader[1] = (byte)(finBlockSize & 0x000000FF);
		deflBlkFinHeader[2] = (byte)((finBlockSize >>> 8) & 0x000000FF);
		deflBlkFinHeader[3] = (byte)(~deflBlkFinHeader[1]);
		deflBlkFinHeader[4] = (byte)(~deflBlkFinHeader[2]);
				
		// Calculate the size of buffer: palette + raw data + fixed PNG overhead (80) + 5 bytes for every standard DEFLATE block
		bufSize = palLength + dataSize + 80 + deflBlkStdCount * 5;
		
		boolean uTRNS = false;
		// A single-entry transparency table is written only when that entry is not fully opaque;
		// otherwise useTransparent decides. When useTransparent is true the table must not be
		// null.
		if ((transparency != null && transparency.length > 0 && transparency.length == 1) ? (transparency[0] & 0xFF) != 255 : useTransparent)
		{
			bufSize += 12 + transparency.length;
			uTRNS = true;
		}
		
		buf = new byte[bufSize];
		
		// Copy the header data to some array
		for (int i = 0; i < pngHdr.length; i++)
		{
			buf[i] = pngHdr[i];
		}
		
		{
			// Width and height go at offset 16, inside the IHDR data that pngHdr already frames;
			// bit depth 8 and color type 3 (indexed) follow from the header bytes.
			pos = 16;
			
			if ((mode&1) == 0)		// normal
			{
				writeInt(width);
				writeInt(height);
			}
			else // transposed
			{
				writeInt(height);
				writeInt(width);
			}
		}
		
	// Skips the IHDR data bytes already in pngHdr; the CRC covers the chunk type and 13 data bytes
	// starting at offset 12.
	pos = 29;
	
	writeInt(getCRC32(buf, 12,    17));
	
	// Copy palette into PNG
	writeInt(palLength);
	// CRC covers chunk type and data but not the length, so pos1 marks the type field.
	pos1 = pos;
	writeInt(0x504C5445);		// 'PLTE'
	for (int i = 0; i < palLength; i++) buf[pos++] = palette[i];
	writeInt(getCRC32(buf, pos1,  pos - pos1));
	
	// add transparency
	if (uTRNS)
	{
		writeInt(transparency.length);
		pos1 = pos;
		writeInt(0x74524E53);		// "tRNS"
		for (int i = 0; i < transparency.length; i++) buf[pos++] = transparency[i];
		writeInt(getCRC32(buf, pos1, pos - pos1));
	}
	
	// IDAT length: zlib header (2) + raw data + Adler-32 (4) + 5 bytes for every DEFLATE block header
	
	int idatLength = dataSize + 6 + (deflBlkStdCount+1)*5;
	
	writeInt(idatLength);
	pos1 = pos;
	
 	// Adler-32 starts with A=1, B=0; reducing after every byte keeps both sums far below int
 	// overflow.
 	int checksumX = 1;					// Adler-32 sum of bytes (MOD 65521)
	int checksumY = 0;					// Adler-32 sum of partial sums (MOD 65521)

	writeInt(0x49444154);
	// The zlib header must precede the first block and is part of the IDAT CRC, so it is written
	// after pos1.
	buf[pos++] = (byte)0x78;   // CMF DEFLATE
	buf[pos++] = (byte)0xDA;   // FLG: maximum compression without preset dictionary  
	
	// With no split the final header is written immediately; otherwise writeDeflBlkStd emits
	// headers at row boundaries, and deflBlkStdCurrent > 0 enables that.
	if (deflBlkStdCount == 0)
	{
		buf[pos++] = deflBlkFinHeader[0];
		buf[pos++] = deflBlkFinHeader[1];
		buf[pos++] = deflBlkFinHeader[2];
		buf[pos++] = deflBlkFinHeader[3];
		buf[pos++] = deflBlkFinHeader[4];
	}
	else deflBlkStdCurrent = 1;
	
	// write some data inside different modes
	if (HDScale == true)
	{
		int halfHeight = height >> 1;
		int halfWidth = width >> 1;
		
		if((mode&3) == 0)		{		//////////////// copy normal
			for (int i = 0; i < halfHeight; i++) {
				
				// check if standard deflate block needs to be inserted
				if (deflBlkStdCurrent > 0 && (i<<1)  % intStepI   == 0)
				{
					writeDeflBlkStd();
				}

				int byteX = ((mode&4)==0)?(i*halfWidth):((i+1)*halfWidth)-1;
				byte byte2;

				// Filter type 0 (None) precedes each row and is part of the checksummed data.
				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
				
				// copy actual line and recalculate checksum
				for (int j = 0; j < halfWidth; j++) 
				{
					// Each source pixel is written twice to double the width.
					buf[pos++] = pixels[byteX];
						
					checksumX += (pixels[byteX]&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
						
					buf[pos++] = pixels[byteX];
					
					checksumX += (pixels[byteX]&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
						
					if ((mode&4)==0) byteX++;
					else 				byteX--;
				}
				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;

				// duplicate the line just written
				byteX = pos - width - 1;
				for (int j = 0; j < width; j++) 
				{
					byte2 = buf[byteX++];

					buf[pos++] = byte2;
					checksumX += (byte2&0xFF);
					checksumY += checksumX;
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
				}
				
			}
		} else
		if((mode&3) == 1)	{		//////////////// copy transposed (right - down) 
			for (int i = halfWidth; i > 0; i--) {
				
				// check if standard deflate block needs to be inserted
				if (deflBlkStdCurrent > 0 && ((halfWidth-i)<<1)  % intStepI   == 0)
				{	
					writeDeflBlkStd();
				}
				
				// Transposed modes walk a source column from bottom to top (or mirrored), stepping
				// by a whole source row each pixel.
				int byteX = ((mode&4)==0)?((halfHeight*halfWidth)-i):(halfWidth-i);
				byte byte2;

				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
					
				// copy actual line and recalculate checksum
				for (int j = 0; j < halfHeight; j++) 
				{
					buf[pos++] = pixels[byteX];
						
					checksumX += (pixels[byteX]&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
						
					buf[pos++] = pixels[byteX];
					
					checksumX += (pixels[byteX]&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
						
					if ((mode&4)==0) byteX-=halfWidth;
					else 				byteX+=halfWidth;
				}
				buf[pos++] = 0;

				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;

				// duplicate the line just written
				byteX = pos - height - 1;
				for (int j = 0; j < height; j++) 
				{
					byte2 = buf[byteX++];
					
					buf[pos++] = byte2;
					checksumX += (byte2&0xFF);
					checksumY += checksumX;
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
				}
				
			}

		} else
		if((mode&3) == 2)	{ 		//////////////// reverse from end normal
			for (int i = halfHeight; i > 0; i--) {
				
				// check if standard deflate block needs to be inserted
				if (deflBlkStdCurrent > 0 && ((halfHeight-i)<<1)  % intStepI   == 0)
				{
					writeDeflBlkStd();					
				}

				int byteX = ((mode&4)==0)?((i*halfWidth)-1):((i-1)*halfWidth);
				byte byte2;

				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
					
				// copy actual line and recalculate checksum
				for (int j = 0; j<halfWidth; j++) 
				{
					buf[pos++] = pixels[byteX];
						
					checksumX += (pixels[byteX]&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
						
					buf[pos++] = pixels[byteX];
					
					checksumX += (pixels[byteX]&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
					
					if ((mode&4)==0) byteX--;
					else 				byteX++;
				}
				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
					
				// duplicate the line just written
				byteX = pos - width - 1;
				for (int j = 0; j < width; j++) 
				{
					byte2 = buf[byteX++];
					
					buf[pos++] = byte2;
					checksumX += (byte2&0xFF);
					checksumY += checksumX;
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
				}
				
			}
		} else
		if((mode&3) == 3)	{ 	//////////////// reverse from end transposed (right - up)
			for (int i = halfWidth; i > 0; i--) {

				// check if standard deflate block needs to be inserted
				if (deflBlkStdCurrent > 0 && ((halfWidth-i)<<1) % intStepI == 0)
				{
					writeDeflBlkStd();
				}

				// (mode&4)==0 ? from right : from left
				int byteX = ((mode&4)==0)?(i - 1):((halfWidth*(halfHeight-1))+i-1);
				byte byte2;

				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
					
				// copy actual line and recalculate checksum
				for (int j = 0; j < halfHeight; j++) 
				{
					buf[pos++] = pixels[byteX];
						
					checksumX += (pixels[byteX]&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
						
					buf[pos++] = pixels[byteX];
					
					checksumX += (pixels[byteX]&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
					
					if ((mode&4)==0) byteX+=halfWidth;
					else 				byteX-=halfWidth;

				}
				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
					
				// duplicate the line just written
				byteX = pos - height - 1;
				for (int j = 0; j < height; j++) 
				{
					byte2 = buf[byteX++];
					
					buf[pos++] = byte2;
					checksumX += (byte2&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
				}
				
			} 

		}
		
	} else
	{

		if((mode&3) == 0)		{		//////////////// copy normal
			for (int i = 0; i < height; i++) {

				// check if standard deflate block needs to be inserted
				if (deflBlkStdCurrent > 0 && i  % intStepI   == 0)
				{
					writeDeflBlkStd();
				}

				// Bit 4 of mode mirrors the row by reading it right to left.
				int byteX = ((mode&4)==0)?(i*width):((i+1)*width)-1;

				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
					
				// copy actual line and recalculate checksum
				for (int j = 0; j<width; j++) 
				{
					buf[pos++] = pixels[byteX];
						
					checksumX += (pixels[byteX]&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;

					if ((mode&4)==0) byteX++;
					else 				byteX--;
				}
				
			}
		} else
		if((mode&3) == 1)	{		//////////////// copy transposed (right - down) 
			for (int i = width; i > 0; i--) {
				
				// check if standard deflate block needs to be inserted
				if (deflBlkStdCurrent > 0 && (width-i)  % intStepI   == 0)
				{
					writeDeflBlkStd();
				}
				
				int byteX = ((mode&4)==0)?((height*width)-i):(width-i), byte2;

				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
					
				// copy actual line and recalculate checksum
				for (int j = 0; j<height; j++) 
				{
					byte2 = pixels[byteX];
					
					buf[pos++] = pixels[byteX];
						
					checksumX += (byte2&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
						
					if ((mode&4)==0) byteX-=width;
					else 				byteX+=width;
				}
				
			}

		} else
		if((mode&3) == 2)	{ 		//////////////// reverse from end normal
			for (int i = height; i > 0; i--) {
				
				// check if standard deflate block needs to be inserted
				if (deflBlkStdCurrent > 0 && (height-i)  % intStepI   == 0)
				{
					writeDeflBlkStd();
				}

				int byteX = ((mode&4)==0)?((i*width)-1):((i-1)*width), byte2;

				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
					
				// copy actual line and recalculate checksum
				for (int j = 0; j<width; j++) 
				{
					byte2 = pixels[byteX];

					buf[pos++] = pixels[byteX];
						
					checksumX += (byte2&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;
					
					if ((mode&4)==0) byteX--;
					else 				byteX++;
				}
				
			}
		} else
		if((mode&3) == 3)	{ 	//////////////// reverse from end transposed (right - up)
			for (int i = width; i > 0; i--) {

				// check if standard deflate block needs to be inserted
				if (deflBlkStdCurrent > 0 && (width-i) % intStepI == 0)
				{
					writeDeflBlkStd();
				}

				// (mode&4)==0 ? from right : from left
				int byteX = ((mode&4)==0)?(i - 1):((width*(height-1))+i-1), byte2;
				
				buf[pos++] = 0;
					
				checksumY += checksumX;
				checksumX = checksumX % 65521;
				checksumY = checksumY % 65521;
				// copy actual line and recalculate checksum
				for (int j = 0; j<height; j++) 
				{
					byte2 = pixels[byteX];

					buf[pos++] = pixels[byteX];
						
					checksumX += (byte2&0xFF);
					checksumY += checksumX;		
					checksumX = checksumX % 65521;
					checksumY = checksumY % 65521;

					if ((mode&4)==0) byteX+=width;
					else 				byteX-=width;

				}
				
			} 

		}

	}
				
		// write checksum for idat
		writeInt((checksumY << 16 ) | checksumX);

		// write crc32 
		writeInt(getCRC32(buf, pos1,  pos - pos1));

		for (int i = 0; i < pngFooter.length; i++) buf[pos++] = pngFooter[i];
		
		// Only pos bytes are valid; bufSize can be larger when row-boundary accounting leaves
		// spare room.
		Image returnImage = Image.createImage(buf, 0, pos);
		
		// buf is static and shared, so encodeImage must not run concurrently; dropping it frees
		// the PNG copy after decoding.
		buf  = null;
	
		return returnImage;
		
	}
	
	
	/** 
	 * Writes standard deflate block header, or the final block header once all standard blocks are written
	 */
	private static void writeDeflBlkStd()
	{
			
		// Headers are emitted for deflBlkStdCurrent 1..deflBlkStdCount; the next call writes the
		// final header with the remainder length.
		if (deflBlkStdCurrent <= deflBlkStdCount)
		{
			buf[pos++] = deflBlkStdHeader[0];
			buf[pos++] = deflBlkStdHeader[1];
			buf[pos++] = deflBlkStdHeader[2];
			buf[pos++] = deflBlkStdHeader[3];
			buf[pos++] = deflBlkStdHeader[4];
				
			deflBlkStdCurrent++;
		} else
		{
			buf[pos++] = deflBlkFinHeader[0];
			buf[pos++] = deflBlkFinHeader[1];
			buf[pos++] = deflBlkFinHeader[2];
			buf[pos++] = deflBlkFinHeader[3];
			buf[pos++] = deflBlkFinHeader[4];
		}
	}
	
	/**
	 * Writes int value to buffer
	 * @param value valuet to write
	 */
	private static void writeInt(long value)
	{
		buf[pos++] = (byte)((value >>> 24)&0xFF);
		buf[pos++] = (byte)((value >>> 16)&0xFF);
		buf[pos++] = (byte)((value >>>  8)&0xFF);
		buf[pos++] = (byte)( value&0xFF);
	}
	
	/**
	 * Calculates CRC of value inside byte array
	 * @param buf array storing data
	 * @param stOff starting offset in data to calculate CRC
	 * @param len number of bytes to calculate CRC on
	 * @return CRC value
	 */
	private static long getCRC32(byte[] buf, int stOff, int len)
	{
		// Standard CRC-32 (reflected polynomial 0xEDB88320), as required for PNG chunks; the int
		// result is widened to unsigned so writeInt stores all 32 bits.
		int c = 0xffffffff;
		int n = stOff;
		while( --len >= 0 ) c = crcTable[(c ^ buf[n++]) & 0xFF] ^ (c >>> 8);

		int crc32 = c ^ 0xffffffff;
		return crc32&0xFFFFFFFFL;
	}
	
	
}
