#!/usr/bin/env python3
# Stand-in data generator: writes the plain solid-colour PNG channel logos (logos/) and catch-up
# images (images/) that the operator's web-services stand-in (stubs.backend.BackendServer) serves.
# Uses only zlib/struct. Run from anywhere: python3 make_pngs.py
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))

def png(path, width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    row = b"\x00" + bytes(rgb) * width
    raw = zlib.compress(row * height, 9)
    body = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", raw) + chunk(b"IEND", b""))
    with open(path, "wb") as f:
        f.write(body)

LOGOS = {"une": (208, 48, 48), "deux": (48, 96, 208), "info": (240, 160, 0),
         "junior": (64, 176, 64), "nuit": (96, 32, 128), "cine": (32, 32, 32)}
IMAGES = {"replay_une": (208, 48, 48), "replay_deux": (48, 96, 208), "journal": (200, 200, 200),
          "serie": (150, 90, 40), "docu": (40, 140, 140)}

for name, rgb in LOGOS.items():
    png(os.path.join(HERE, "logos", name + ".png"), 80, 60, rgb)
for name, rgb in IMAGES.items():
    png(os.path.join(HERE, "images", name + ".png"), 160, 90, rgb)
