#!/usr/bin/env python3
"""Writes blank placeholder resources under src/main/resources (stdlib only, deterministic).

.p   = ImageUtil.loadImage layout: int L, then the PNG minus its first 16 bytes and its IEND
       chunk, stored as the last L%100 bytes first, then 100-byte blocks from last to first.
.n   = Animation.load layout (see Animation.java). 48 sets x 4 frames, 48 buffers of one piece
       (module 0 = 32x32 of image 0), all boxes (0,0,32,32), targetable everywhere.
       Actors: set = (action << 2) + dir, dir 0 up 1 down 2 left 3 right; walk sets 4..7 move
       4 px per frame; attackActive on frames >= 1 of sets >= 16, whose attack box
       (boxA) reaches REACH px past the body on every side, since bodies never come to touch.
       Effects: no offsets; attackActive on frames >= 1 of every set (boss skills hit through it).
.mid = format 0 MIDI, a few notes.
Run: python3 resgen/gen.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
DARK = (16, 16, 32, 255)  # plain fill for full screens / backgrounds; None = fully transparent

# path -> (width, height[, fill]); sizes follow the arithmetic in GameCanvas/Companion/BattleUnit
IMAGES = {
    "/logo/biaoti.p": (200, 80), "/logo/last.p": (200, 20), "/logo/soundask.p": (200, 30),
    "/logo/logo13.p": (100, 40), "/logo/bg.p": (176, 208, DARK),
    "/logo/logo6.p": (32, 32), "/logo/logo7.p": (32, 32),
    "/pic/cover_0.p": (240, 320, DARK),
    "/pic/bg_0.p": (240, 120, DARK),   # H < 293 (intro pager height)
    "/pic/ui_14.p": (64, 16),
    "/pic/option.p": (80, 112),        # 7 stacked rows, H/7
    "/pic/ui_9.p": (48, 8),            # 6 square tiles, W/6 x H
    "/pic/back.p": (16, 16),
    "/pic/menu_music.p": (36, 14), "/pic/menu_music_bg.p": (36, 14),  # 4 cells 9x14
    "/pic/arrow_0.p": (8, 8), "/pic/arrow_1.p": (8, 8),
    "/pic/ui_1.p": (80, 10), "/pic/lianji.p": (80, 10), "/pic/ui_5.p": (80, 10),  # 10 digits W/10
    "/pic/ui_2.p": (44, 22),           # 2 cells H x H (slots 22 apart)
    "/pic/ui_4.p": (18, 6),            # bars at srcX 0/6/12, W/3 = 6
    "/pic/ui_6.p": (8, 8), "/pic/ui_7.p": (16, 16), "/pic/ui_10.p": (200, 20),
    "/pic/menu_nu_2.p": (24, 10),      # 3 glyph cells, W/3
    "/pic/zhuangbei.p": (170, 17), "/pic/hunjing.p": (170, 17),  # 17x17 icon cells
    "/pic/ui_3.p": (132, 22),          # 6 key-label cells, W/6
    "/pic/ui_8.p": (17, 17),           # cursor
    "/pic/ui_11.p": (24, 8),           # 3 cells W/3, cell 0 = 8x8 scroll marker
    "/pic/ui_12.p": (160, 112),        # 2 columns x 7 rows
    "/pic/ui_13.p": (16, 16), "/pic/lian.p": (32, 16),
    "/pic/shanghai.p": (88, 10), "/pic/baoji.p": (88, 10), "/pic/huifu.p": (88, 10),  # 11 cells
    "/pic/ui_0.p": (80, 40),
    "/pic/skill_icon.p": (216, 18),    # square icons, side = H (fits a 22px slot at +2)
    "/pic/shiwu.p": (200, 20),         # square icons, side = H (fits a 22px slot at +1)
    "/pic/zwj.p": (48, 48), "/pic/xz.p": (48, 48), "/pic/sqs.p": (48, 48),  # portraits
    "/pic/mjst.p": (48, 48), "/pic/hgtt.p": (48, 48),
}
IMAGES.update({"/logo/logo%d.p" % i: (32, 32) for i in range(6)})
IMAGES.update({"/pic/hua%d.p" % i: (8, 8) for i in range(16)})
IMAGES.update({"/pic/skilleffect%d.p" % i: (8, 8) for i in range(3)})

# effect animations: .n name -> sheet images (each /action/<img>.p, 32x32 blank)
EFFECTS = {
    "bg": ["bg_1"], "zwj_cg": ["zwj_cg", "zwj_sc"], "m_mjst": ["m_mjst"], "m_huolong": ["m_huolong"],
    "m_huoyu": ["m_huoyu"], "m_hudie": ["mainhudie"], "bg_2": ["bg_2"], "icon_bq": ["icon_bq"],
    "ui_menu": ["ui_menu"], "attack": ["attack"],
    "effect": ["fire_e", "ice_e", "poison_e", "willkill_e", "blood_e"],
    "sprite": ["sprite"], "bingdong": ["bingdong"], "gameover": ["gameover"],
    "m_tyz": ["m_tyz"], "m_huifu": ["m_huifu"], "m_nu": ["m_nu"], "m_jysg": ["m_jysg"],
    "m_qkdny": ["m_qkdny"], "mg08": ["mg08"], "mg11": ["mg11"], "shengji": ["shengji"],
    "m_mjst2": ["m_mjst2"], "m_shs": ["m_shs"], "shs_box": ["shs_box"], "m_sqs": ["m_sqs"],
    "m_ygl": ["m_ygl"], "m_hszr": ["m_hszr"],
}
# actor animations named by the definition tables: .n base name -> images the def lists
ACTORS = {
    "zwj": ["zwj", "zwj_chunyang", "zwj_jdg", "zwj_ddg", "zwj_sc_dg"],  # hero: >= 3 images
    "xz": ["xz"], "npc": ["npc"], "mon": ["mon"], "boss": ["boss"], "obj": ["obj"], "drop": ["drop"], "soul": ["soul"],
}
SETS, FRAMES, BUFFERS, SIZE, REACH = 48, 4, 48, 32, 16
WALK = [(0, -4), (0, 4), (-4, 0), (4, 0)]  # sets 4..7 = action 1 x dirs up/down/left/right


def png(w, h, fill=None):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    row = b"\0" + bytes(fill or (0, 0, 0, 0)) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def to_p(data):
    body = data[16:-12]
    n, mo = len(body), len(body) % 100
    blocks = [body[k * 100:k * 100 + 100] for k in range(n // 100 - 1, -1, -1)]
    return struct.pack(">i", n) + body[n - mo:] + b"".join(blocks)


def anim(actor):
    s = lambda *v: struct.pack(">" + "h" * len(v), *v)
    box = s(0, 0, SIZE, SIZE)
    reach = s(-REACH, -REACH, SIZE + 2 * REACH, SIZE + 2 * REACH)
    out = [s(SIZE, SIZE), s(1), box, s(BUFFERS)]
    for i in range(BUFFERS):  # 1 piece: byte image 0, short module 0, byte transform 0, dx, dy
        out += [s(1), struct.pack(">bhbhh", 0, 0, 0, 0, 0), (reach if actor and i >= 16 else box) + box * 2]
    out.append(s(SETS))
    for i in range(SETS):
        out.append(s(FRAMES))
        dx, dy = WALK[i - 4] if actor and 4 <= i < 8 else (0, 0)
        for j in range(FRAMES):
            hit = j >= 1 and (i >= 16 or not actor)
            out.append(s(i % BUFFERS, dx, dy) + struct.pack(">bb", hit, 1))
    return b"".join(out)


def midi():
    ev = b"\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00"  # tempo 500000 us/beat, piano
    for note in (60, 64, 67, 72):
        ev += bytes([0, 0x90, note, 80, 0x60, 0x80, note, 0])  # quarter notes at 96 ticks/beat
    ev += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


def files():
    for path, spec in sorted(IMAGES.items()):
        yield path, to_p(png(*spec))
    for table, actor in ((EFFECTS, False), (ACTORS, True)):
        for name, imgs in sorted(table.items()):
            yield "/action/%s.n" % name, anim(actor)
            for img in imgs:
                yield "/action/%s.p" % img, to_p(png(SIZE, SIZE))
    for path in ("/logosound.mid", "/fight2.mid"):
        yield path, midi()


if __name__ == "__main__":
    written = {}
    for path, data in files():
        written[path] = data
    for path, data in sorted(written.items()):
        dst = os.path.join(OUT, path.lstrip("/"))
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        with open(dst, "wb") as f:
            f.write(data)
    print("%d files, %d bytes under %s" % (len(written), sum(map(len, written.values())),
                                           os.path.normpath(OUT)))
