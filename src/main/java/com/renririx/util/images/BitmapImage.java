/*
 * Keeps pixels as 0xRRGGBB ints, row by row from the top. toByteArray writes a 54-byte BMP header
 * (14 file bytes plus a 40-byte info header) followed by 24-bit rows stored bottom up.
 */
package com.renririx.util.images;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A 24-bit image that encodes itself as a Windows bitmap (BMP) file, rows bottom up.
 */
public class BitmapImage implements RasterImage {
	private int width;
	private int height;
	private int[] pixels;

	public BitmapImage() {
		this(0, 0);
	}

	public BitmapImage(int width, int height) {
		setSize(width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Clears the image to black at the new size. */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
	}

	public int getPixel(int x, int y) {
		return pixels[y * width + x];
	}

	public void setPixel(int x, int y, int blue, int green, int red) {
		pixels[y * width + x] = ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
	}

	public void setPixel(int x, int y, Color color) {
		// The mask drops the alpha byte, so pixels stay in the 0xRRGGBB form that getPixel
		// returns.
		pixels[y * width + x] = color.getRGB() & 0xffffff;
	}

	/** The 14-byte file header of a bitmap whose data after the header is dataSize bytes long. */
	public static InputStream createFileHeader(int dataSize) {
		return new ByteArrayInputStream(fileHeader(dataSize, 54));
	}

	private static byte[] fileHeader(int dataSize, int pixelOffset) {
		int fileSize = dataSize + 14;
		return new byte[] { 'B', 'M', (byte) fileSize, (byte) (fileSize >> 8), (byte) (fileSize >> 16), (byte) (fileSize >> 24), 0, 0, 0, 0,
				(byte) pixelOffset, (byte) (pixelOffset >> 8), (byte) (pixelOffset >> 16), (byte) (pixelOffset >> 24) };
	}

	public byte[] toByteArray() {
		// Each row is padded to a multiple of four bytes; for width 5, 15 bytes round up to
		// (15+3)&~3 = 16.
		int rowSize = (width * 3 + 3) & ~3;
		int imageSize = rowSize * height;
		byte[] bmp = new byte[54 + imageSize];
		// fileHeader adds 14, so the file size becomes 54 + imageSize and the pixel data starts at
		// offset 54.
		System.arraycopy(fileHeader(40 + imageSize, 54), 0, bmp, 0, 14);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, width);
		putInt(bmp, 22, height);
		// Sets one plane and 24 bits per pixel; the compression field at offset 30 stays zero.
		bmp[26] = 1;
		bmp[28] = 24;
		putInt(bmp, 34, imageSize);
		for (int y = 0; y < height; y++) {
			// Image row y = 0 goes to the last stored row, because BMP rows run bottom up.
			int row = 54 + (height - 1 - y) * rowSize;
			for (int x = 0; x < width; x++) {
				int p = pixels[y * width + x];
				// The low byte is blue, so each pixel is written as blue, green, red.
				bmp[row + x * 3] = (byte) p;
				bmp[row + x * 3 + 1] = (byte) (p >> 8);
				bmp[row + x * 3 + 2] = (byte) (p >> 16);
			}
		}
		return bmp;
	}

	public InputStream toInputStream() {
		return new ByteArrayInputStream(toByteArray());
	}

	/**
	 * Writes value little-endian, as BMP header fields require.
	 */
	private static void putInt(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >> 8);
		data[offset + 2] = (byte) (value >> 16);
		data[offset + 3] = (byte) (value >> 24);
	}
}
