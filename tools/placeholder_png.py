#!/usr/bin/env python3
"""Writes plain placeholder drawables: one filled circle of one colour on a clear 48x48 PNG.

Usage: tools/placeholder_png.py <out.png> <RRGGBB> [size]
"""
import struct, sys, zlib

def png(path, rgb, size=48):
	r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
	c, rad2 = (size - 1) / 2, (size / 2 - 2) ** 2
	rows = b"".join(
		b"\0" + b"".join(
			bytes((r, g, b, 255 if (x - c) ** 2 + (y - c) ** 2 <= rad2 else 0)) for x in range(size))
		for y in range(size))
	def chunk(t, d):
		return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
	with open(path, "wb") as f:
		f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
			+ chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

if __name__ == "__main__":
	png(sys.argv[1], sys.argv[2], int(sys.argv[3]) if len(sys.argv) > 3 else 48)
