#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in the layouts the code reads.

Art, figures, textures and tunes are blank placeholders; texts and stage files are the plainest
working data. Run from the project root: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def put(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(w, h, rgb=(0, 0, 0)):
    """A blank one-colour PNG of w x h."""
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def bmp8(w, h):
    """A blank 8-bit BMP with a 256-colour palette (the palette starts at offset 54)."""
    pixels = bytes(((w + 3) & ~3) * h)
    size = 54 + 1024 + len(pixels)
    return (b"BM" + struct.pack("<IHHI", size, 0, 0, 54 + 1024)
            + struct.pack("<IiiHHIIiiII", 40, w, h, 1, 8, 0, len(pixels), 0, 0, 256, 0)
            + bytes(1024) + pixels)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def strings(items):
    return struct.pack(">h", len(items)) + b"".join(utf(s) for s in items)


# Font: one proportional font, glyphs A-Z, a-z, 0-9 and the extras, 6 pixels each.
EXTRAS = ".,:;!?-+/%()'\"&*#=<>_"
glyphs = 62 + len(EXTRAS) + 1
font = utf("") + utf("") + struct.pack(">h", 0) + struct.pack(">h", 0) + struct.pack(">h", 1)
strip = png(glyphs * 6, 8, (255, 255, 255))
font += struct.pack(">h", len(strip)) + strip + utf(EXTRAS)
font += struct.pack(">h", 2) + b"\x01" + struct.pack(">h", glyphs) + bytes([6] * glyphs) + b"\x02\x00"

# Texts: langTexts by index, then the help pages (title, paragraphs).
NAMES = {
    3: "TIME UP", 4: "READY", 5: "ROUND", 6: "FIGHT", 8: "SCORE", 9: "STAGE", 10: "BOSS",
    11: "STAGE CLEAR", 12: "CHAMPION", 13: "DRAW", 14: "GAME OVER", 15: "WIN", 16: "CHAMPION",
    17: "Continue", 18: "End", 19: "Complete", 21: "HI-SCORE", 22: "All stages cleared!",
    23: "NEW RECORD", 24: "New game", 25: "Continue", 26: "Battle", 27: "Options", 28: "Help",
    29: "English", 30: "Yes", 31: "No", 32: "Sound", 33: "Language", 35: "On", 36: "Off",
    37: "Wins", 38: "Time", 39: "Players", 40: "Extra hits", 41: "Field", 42: "Plain",
    43: "Hills", 44: "Ruins", 45: "Quit the game?", 46: "Progress is kept.", 48: "Help",
    49: "End game", 51: "Save before", 52: "ending the game?", 53: "THE END", 54: "Version ",
    58: "Detonate", 59: "Lift", 60: "Throw", 61: "Stop", 62: "Back", 63: "Menu", 64: "Exit",
    65: "OK", 66: "Start", 67: "Normal", 68: "Fast", 70: "Select", 71: "Resume",
    72: "- empty -", 73: "Save to slot", 74: "Load from slot",
}
lang_names = [NAMES.get(i, "") for i in range(75)]
HELP = [
    ["Controls", "Move with the arrows or 2, 4, 6, 8.", "Lay a bomb with 5 or FIRE.",
     "The left soft key sets off, lifts or throws bombs.", "The right soft key opens the menu."],
    ["Bombs", "A bomb explodes after its fuse.", "Its blast runs along the row and the column.",
     "Blasts break soft blocks and set off other bombs."],
    ["Items", "Bomb up: one more bomb at a time.", "Fire up: longer blasts.", "Speed up: faster walking."],
    ["Stages", "Open the goal and stand on it to clear a stage.", "Each page ends with a boss."],
    ["About", "Battle mode: last bomber standing wins the round."],
]
text = strings(lang_names) + b"".join(strings(page) for page in HELP)

# A second language: the menu and screen labels in German, the help pages as in English.
GERMAN = {
    3: "ZEIT UM", 4: "BEREIT", 5: "RUNDE", 6: "LOS", 8: "PUNKTE", 9: "STUFE", 10: "BOSS",
    11: "GESCHAFFT", 12: "SIEGER", 13: "UNENTSCHIEDEN", 14: "SPIEL AUS", 15: "SIEG", 16: "SIEGER",
    17: "Weiter", 18: "Ende", 19: "Fortschritt", 21: "REKORD", 22: "Alle Stufen geschafft!",
    23: "NEUER REKORD", 24: "Neues Spiel", 25: "Fortsetzen", 26: "Kampf", 27: "Optionen", 28: "Hilfe",
    29: "Deutsch", 30: "Ja", 31: "Nein", 32: "Ton", 33: "Sprache", 35: "An", 36: "Aus",
    37: "Siege", 38: "Zeit", 39: "Spieler", 40: "Extra-Treffer", 41: "Feld", 42: "Ebene",
    43: "Huegel", 44: "Ruinen", 45: "Spiel beenden?", 46: "Der Stand bleibt.", 48: "Hilfe",
    49: "Spiel beenden", 51: "Vor dem Beenden", 52: "speichern?", 53: "ENDE", 54: "Version ",
    58: "Zuenden", 59: "Heben", 60: "Werfen", 61: "Halt", 62: "Zurueck", 63: "Menue", 64: "Ende",
    65: "OK", 66: "Start", 67: "Normal", 68: "Schnell", 70: "Waehlen", 71: "Weiter",
    72: "- leer -", 73: "Speichern in", 74: "Laden aus",
}
text_de = strings([GERMAN.get(i, "") for i in range(75)]) + b"".join(strings(page) for page in HELP)

# Images of /png.bin: 0 the sprite sheet, 1 the full-screen backdrop.
images = [png(256, 256, (32, 32, 64)), png(176, 220, (0, 0, 48))]
png_bin = struct.pack(">h", len(images)) + b"".join(struct.pack(">h", len(i)) + i for i in images)

# Closing animation images of /e.bin.
e_images = [png(52, 60, (255, 255, 255)) for _ in range(4)]
e_bin = struct.pack(">i", len(e_images)) + b"".join(struct.pack(">i", len(i)) + i for i in e_images)

bomber = bmp8(8, 8)
bomber_bin = struct.pack(">h", 0) + struct.pack(">h", len(bomber)) + bomber


def stage(w, h, spawns, step=False):
    """One stage entry: header, size, corner heights, spawns (x, z, w, h, code, extra).

    The map edge bounds the field; loadStage makes the odd/odd tiles pillars."""
    heights = bytearray()
    for z in range(h):
        for x in range(w):
            heights += bytes([1 if step and x >= w // 2 else 0] * 4)
    body = bytes(4) + struct.pack(">hiii", 0, 0, 0, 0) + struct.pack(">ii", w, h) + bytes(heights)
    body += struct.pack(">i", len(spawns))
    for x, z, sw, sh, code, extra in spawns:
        body += struct.pack(">bbbbHbb", x, z, sw, sh, code, extra, 0)
    return body


def stage_file(entries):
    offsets, data, pos = [], b"", 28
    for e in entries:
        offsets.append(pos)
        data += e
        pos += len(e)
    return struct.pack(">7i", *offsets) + data


W, H = 15, 13
START = (0, 0, 1, 1, 0x100, 0)


def story(slot, page):
    if slot == 0:
        # The boss stage of the page: no soft blocks (slot 0), one boss of kind 20 + page - 1.
        return stage(W, H, [START, (7, 8, 1, 1, 0x400 | (page - 1), 0)])
    spawns = [START, (14, 12, 1, 1, 0x200, 0), (14, 0, 1, 1, 0x300 | 1, 0), (0, 12, 1, 1, 0x300 | 2, 0),
              (3, 0, 1, 1, 0x600 | 0, 0), (4, 1, 1, 1, 0x600 | 1, 0), (0, 4, 1, 1, 0x600 | 2, 0)]
    if slot <= 3:
        spawns.append((12, 12, 1, 1, 0x200 | 1, 0))
    if slot == 2:
        spawns.append((6, 6, 3, 1, 0x800, 0))
    if slot in (2, 5):
        spawns.append((4, 4, 3, 1, 0x700 | 2 << 2, 0))  # a conveyor
    if slot == 4:
        spawns.append((8, 2, 1, 1, 0x700 | 9 << 2, 0))  # a mine
    return stage(W, H, spawns, step=slot == 3)


def battle():
    starts = [(0, 0), (14, 0), (0, 12), (14, 12)]
    return stage(W, H, [(x, z, 1, 1, 0x100 | i, 0) for i, (x, z) in enumerate(starts)])


os.makedirs(OUT, exist_ok=True)
put("font", font)
put("text__en.txt", text)
put("text__de.txt", text_de)
put("png.bin", png_bin)
put("e.bin", e_bin)
put("bomber1.bin", bomber_bin)
put("sprites.bmp", bmp8(16, 16))
put("model.bmp", bmp8(16, 16))
put("stage.bmp", bmp8(16, 16))
put("model.mbac", b"MB" + bytes(14))
put("model.mtra", b"MT" + bytes(14))
put("stage.mbac", b"MB" + bytes(14))
for page in (1, 2, 3):
    put("stage%d.bin" % page, stage_file([story(slot, page) for slot in range(7)]))
put("stage7.bin", stage_file([battle() for _ in range(7)]))
# Silent tunes: a one-track MIDI file holding a quarter note's rest (96 ticks) and its end, so that
# a tune lasts and a looping one restarts as a tune does, not at once.
silent = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x60\xff\x2f\x00"
for name in ["bgm_%02d" % i for i in (0, 1, 2, 3, 4, 8, 9)] + ["gin_%02d" % i for i in range(3)] + \
        ["se_%02d" % i for i in range(3, 34)]:
    put(name + ".mid", silent)
with open(os.path.join(OUT, "lang.txt"), "w") as f:
    f.write("lang=en,English\nlang=de,Deutsch\n")
