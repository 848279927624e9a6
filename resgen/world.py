#!/usr/bin/env python3
"""Writes the maps of the world into src/main/resources (stdlib only, deterministic).

For every map of MAPS (script op 35 "/<name>.m", global MAP = its number):
  /map/<name>.m    GameEngine.parseMapData layout 0 after PackBits (Decompressor): byte 0; byte nImg;
                   nImg x UTF "/<tile>.png" (loaded as /map/<tile>.p); short tileW, tileH, cols, rows;
                   int bgColor; cols x rows (column-major) x {byte image, byte frame+1, byte 0,
                   byte flags (8 = blocked)}; byte 0 (no named codes).
  /stage/<MAP>.sm  minimap read by startScene, after PackBits: int h; int w; h*w int RGB (SCALE px
                   per tile); int n; n x {int y; int x} markers (the gates).
  /map/<tile>.p    one flat-coloured tile a TILE x TILE frame (gen.py's png/to_p).
A map is an ASCII grid, one character a tile (TILES). The hero (32x32) stands on tile (c, r) at
x = 32c, y = 32r and its box touches tiles c+1 and r+1 too, so passages are two tiles wide. The
scripts (src/main/resources/script/<MAP>.s) put the NPCs and the tile scripts on the gates 'G';
their columns and rows are printed when this runs.
Run: python3 resgen/world.py
"""
import os
import struct

from gen import OUT, png, to_p

TILE, SCALE = 32, 4
# char -> (tile image, blocked, minimap colour)
TILES = {
    ".": ("grass", False, 0x3c8c3c), "=": ("road", False, 0xaa8c5a), "G": ("gate", False, 0xdcc850),
    "#": ("wall", True, 0x5a5a5a), "h": ("house", True, 0x963c28), "~": ("water", True, 0x2850b4),
    "T": ("tree", True, 0x145a1e), "^": ("cliff", False, 0x8c7850),
}

MAPS = {
    # 1: the town. Start (7,5); elder (11,3), Xiaozhao (4,3), shopkeeper (12,11); gates to the field.
    1: ("town", """
################
#hhh...==...hhh#
#hhh...==...hhh#
#......==......#
#......==......#
#..............#
#..............#
#..............#
#..............#
#.~~...........#
#.~~...........#
#..............#
#......==......#
#......==......#
#......GG......#
################
"""),
    # 2: the field south of the town. Arrival (7,3); woodcutter (7,6); gates to the town (row 1) and
    # the cave (row 10).
    2: ("field", """
################
#......GG......#
#......==......#
#......==...T..#
#..T...==......#
#......==......#
#..............#
#..T.......T...#
#..............#
#.....T........#
#......GG......#
################
"""),
    # 3: the cave beyond the field's south gate. Arrival (7,2); boss at (224,224); gate back row 1,
    # the way out (row 11) runs the ending once the boss is dead.
    3: ("cave", """
################
#......GG......#
#......==......#
#..............#
#..T........T..#
#..............#
#..............#
#..............#
#..T........T..#
#..............#
#..............#
#......GG......#
################
"""),
    # 5050: the cliff of the climbing mini-game (SMALL): 8 x 68 open tiles, the code lays the steps.
    5050: ("cliff", "\n".join(["^" * 8] * 68)),
}


def grid(text):
    rows = text.strip("\n").split("\n")
    assert all(len(r) == len(rows[0]) for r in rows)
    return rows


def packbits(data):
    """The inverse of Decompressor: runs of 2..128 equal bytes, else literal blocks of 1..128."""
    out, i, n = bytearray(), 0, len(data)
    while i < n:
        j = i
        while j + 1 < n and data[j + 1] == data[i] and j - i < 127:
            j += 1
        if j > i:
            out += bytes([(i - j) & 0xff, data[i]])
            i = j + 1
            continue
        j = i + 1
        while j < n and j - i < 128 and not (j + 1 < n and data[j] == data[j + 1]):
            j += 1
        out += bytes([j - i - 1]) + data[i:j]
        i = j
    return bytes(out)


def unpack(data):
    out, i = bytearray(), 0
    while i < len(data):
        n = struct.unpack(">b", data[i:i + 1])[0]
        if n >= 0:
            out += data[i + 1:i + 2 + n]
            i += 2 + n
        else:
            if n != -128:
                out += data[i + 1:i + 2] * (1 - n)
            i += 2 if n != -128 else 1
    return bytes(out)


def utf(s):
    raw = s.encode("utf-8")
    return struct.pack(">H", len(raw)) + raw


def map_file(rows):
    names = sorted({TILES[ch][0] for r in rows for ch in r})
    cols, nrows = len(rows[0]), len(rows)
    out = [struct.pack(">bb", 0, len(names))] + [utf("/%s.png" % n) for n in names]
    out.append(struct.pack(">hhhhi", TILE, TILE, cols, nrows, 0))
    for c in range(cols):
        for r in range(nrows):
            name, blocked, _ = TILES[rows[r][c]]
            out.append(struct.pack(">bbbb", names.index(name), 1, 0, 8 if blocked else 0))
    out.append(struct.pack(">b", 0))
    return b"".join(out)


def stage_file(rows):
    h, w = len(rows) * SCALE, len(rows[0]) * SCALE
    out = [struct.pack(">ii", h, w)]
    out += [struct.pack(">i", TILES[rows[y // SCALE][x // SCALE]][2]) for y in range(h) for x in range(w)]
    gates = [(r, c) for r, row in enumerate(rows) for c, ch in enumerate(row) if ch == "G"]
    out.append(struct.pack(">i", len(gates)))
    out += [struct.pack(">ii", r * SCALE + SCALE // 2, c * SCALE + SCALE // 2) for r, c in gates]
    return b"".join(out)


def files():
    for number, (name, text) in sorted(MAPS.items()):
        rows = grid(text)
        for path, raw in (("/map/%s.m" % name, map_file(rows)), ("/stage/%d.sm" % number, stage_file(rows))):
            assert unpack(packbits(raw)) == raw
            yield path, packbits(raw)
        gates = [(c, r) for r, row in enumerate(rows) for c, ch in enumerate(row) if ch == "G"]
        print("MAP %d /%s.m %dx%d, gates (col,row) %s" % (number, name, len(rows[0]), len(rows), gates))
    for name, _, colour in sorted(TILES.values()):
        fill = ((colour >> 16) & 255, (colour >> 8) & 255, colour & 255, 255)
        yield "/map/%s.p" % name, to_p(png(TILE, TILE, fill))


if __name__ == "__main__":
    total = 0
    for path, data in files():
        dst = os.path.join(OUT, path.lstrip("/"))
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        with open(dst, "wb") as f:
            f.write(data)
        total += len(data)
    print("%d bytes under %s" % (total, os.path.normpath(OUT)))
