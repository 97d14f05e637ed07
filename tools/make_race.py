#!/usr/bin/env python3
"""Writes the race assets under src/main/resources and checks them.

Run from the project root:  python3 tools/make_race.py          (write, then check)
                            python3 tools/make_race.py --check  (check only)

What it writes:
  * placeholder PNGs: cars, effects, shadow, ghost, HUD, newspaper, every track-element image,
    the 16 hills/horizon strips and the six 220x5 road textures;
  * the .uspac sheets (format of BitmapFont.readSheet: u16 frames, u16 7, u16 images; per frame
    s16 x, y, w, h, image, srcX, srcY; u16 animations, each u16 length + s16 frames; big-endian);
  * /track0.bin ... /track15.bin in the format the task-9 reader (GameScreen.run) expects.

The check re-reads every sheet and every track with a Python port of the readers and asserts the
rules the game code depends on (see check_track).
Standard library only.
"""
import math
import os
import random
import struct
import sys
import zlib

OUT = 'src/main/resources'


from make_media import png_data  # plain one-colour RGBA PNGs


WRITTEN = []


def write_file(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    with open(full, 'wb') as f:
        f.write(data)
    WRITTEN.append(path)


def png(path, w, h, paint):
    write_file(path, png_data(w, h, paint))


def rgba(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


def png_size(path):
    with open(os.path.join(OUT, path.lstrip('/')), 'rb') as f:
        head = f.read(24)
    assert head[:8] == b'\x89PNG\r\n\x1a\n', path
    return struct.unpack('>II', head[16:24])


# =============================================================================================
# Image catalogue
# =============================================================================================

CARS = ['Citroen', 'Ford', 'Subaru', 'Munchi', 'Stobart', 'Skoda']
CAR_COLOURS = {'Citroen': 0xC82828, 'Ford': 0xECECF4, 'Subaru': 0x2444B8, 'Munchi': 0x58A8E0,
               'Stobart': 0x28A048, 'Skoda': 0x9CC83C}
CAR_IMG = (44, 24)        # every car image, Ghost.png and common.png

# track-element images: size at depth 5.0 (1 u = 17.6 px there) and colour
ELEMENT_IMAGES = {
    'CrashNetting_Green': (24, 18, 0x30A040), 'CrashNetting_Red': (24, 18, 0xD03030),
    'CrashNetting_Yellow': (24, 18, 0xE8D030), 'Spectators': (56, 30, 0x8060A0),
    'Spectators2': (56, 30, 0xA07050), 'Boulder': (28, 20, 0x808078),
    'FinishMarker': (18, 64, 0xF0F0F0), 'FinishWarning': (20, 36, 0xF0A020),
    'SplitMarker': (14, 40, 0x2080E0), 'HayBale': (30, 18, 0xD8C060),
    'FallenLog': (64, 12, 0x6A4A2A), 'CrashedCar': (40, 22, 0x505A70),
    'FencePost': (6, 20, 0x8A6A40), 'TreeStump': (14, 10, 0x7A5A3A),
    'TreeNoLeaves': (34, 70, 0x5A4A3A), 'Shrub': (24, 16, 0x4A7A3A),
    'RusticBuilding': (72, 52, 0xC0A080), 'Cliff': (56, 90, 0x59504E),   # = the strip colour of 36/37
    'FirTree': (34, 80, 0x1E5A2E), 'FirTreeSnow_s': (34, 80, 0xD0E4DC),
    'SnowMound': (48, 16, 0xF0F4F8), 'LogCabin': (68, 46, 0x8A5A30),
    'LogStack': (40, 18, 0x9A6A3A), 'DeciduousTree': (46, 72, 0x3A8A3A),
    'cactus': (20, 50, 0x4A8A4A),
}

# The 16 sheets, names and image lists exactly as GameScreen.run() load task 10 passes them.
_CN = '/CrashNetting_Green.png,/CrashNetting_Red.png,/CrashNetting_Yellow.png,'
ELEMENT_SHEETS = [
    ('/MountainTrackElements.uspac', _CN + '/Spectators.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/TreeNoLeaves.png,/Shrub.png,/RusticBuilding.png,/Cliff.png'),
    ('/SnowTrackElements.uspac', '/FirTreeSnow_s.png,' + _CN + '/Spectators.png,/SnowMound.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/LogCabin.png,/CrashedCar.png,/FencePost.png,/LogStack.png,/TreeStump.png'),
    ('/NorwayTrackElements.uspac', '/FirTreeSnow_s.png,' + _CN + '/Spectators.png,/SnowMound.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/LogCabin.png,/CrashedCar.png,/FencePost.png,/LogStack.png,/TreeStump.png'),
    ('/MexicoTrackElements.uspac', _CN + '/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeNoLeaves.png,/Spectators2.png,/cactus.png,/Cliff.png,/Shrub.png'),
    ('/PortugalTrackElements.uspac', _CN + '/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/Boulder.png,/RusticBuilding.png'),
    ('/ArgentinaTrackElements.uspac', _CN + '/SnowMound.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/LogCabin.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/RusticBuilding.png,/Shrub.png'),
    ('/ItalyTrackElements.uspac', _CN + '/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/RusticBuilding.png,/Cliff.png'),
    ('/GreeceTrackElements.uspac', _CN + '/SnowMound.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/RusticBuilding.png'),
    ('/FinlandTrackElements.uspac', '/FirTree.png,' + _CN + '/Spectators.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/CrashedCar.png,/FencePost.png,/LogStack.png,/TreeStump.png,/Shrub.png'),
    ('/GermanyTrackElements.uspac', _CN + '/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png'),
    ('/NewZealandTrackElements.uspac', _CN + '/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png'),
    ('/SpainTrackElements.uspac', _CN + '/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/RusticBuilding.png'),
    ('/FranceTrackElements.uspac', _CN + '/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/CrashedCar.png,/FencePost.png,/TreeStump.png,/Shrub.png,/Spectators2.png,/DeciduousTree.png,/Cliff.png,/RusticBuilding.png'),
    ('/JapanTrackElements.uspac', '/FirTree.png,' + _CN + '/Spectators.png,/Boulder.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/LogStack.png,/TreeStump.png,/Shrub.png,/CrashedCar.png'),
    ('/IrelandTrackElements.uspac', _CN + '/Spectators.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FencePost.png,/LogStack.png,/TreeStump.png,/TreeNoLeaves.png,/Shrub.png,/Cliff.png,/FallenLog.png,/CrashedCar.png'),
    ('/WalesTrackElements.uspac', _CN + '/Spectators.png,/FinishMarker.png,/FinishWarning.png,/SplitMarker.png,/HayBale.png,/FallenLog.png,/CrashedCar.png,/FencePost.png,/LogStack.png,/TreeStump.png,/TreeNoLeaves.png,/Shrub.png'),
]

# Obstacle type (= frame index of every element sheet) -> images in order of preference.
# The first one present in the sheet's list is used, so a type always shows something that
# exists on that track. None = layout rectangle only (never drawn as a sprite).
TREES = ['DeciduousTree', 'FirTree', 'FirTreeSnow_s', 'TreeNoLeaves', 'cactus']
WALL = ['Cliff', 'RusticBuilding', 'LogCabin', 'SnowMound', 'Boulder', 'LogStack']
ELEMENT_TYPES = {
    0: ['Spectators', 'Spectators2'],          # crowd
    1: ['Spectators2', 'Spectators'],          # crowd, second look
    2: ['FencePost', 'TreeStump', 'Shrub'],
    3: ['Shrub', 'TreeStump', 'SnowMound'],
    4: ['TreeStump', 'Shrub', 'SnowMound'],
    5: ['FirTreeSnow_s', 'FirTree', 'DeciduousTree', 'TreeNoLeaves', 'cactus'],
    6: ['TreeNoLeaves', 'DeciduousTree', 'FirTree', 'FirTreeSnow_s', 'cactus'],
    7: ['Boulder', 'SnowMound', 'LogStack', 'Shrub'],
    8: ['RusticBuilding', 'LogCabin', 'LogStack'],
    9: ['LogStack', 'FallenLog', 'HayBale'],
    10: ['CrashedCar'],
    11: ['FallenLog', 'LogStack', 'HayBale'],
    12: ['SnowMound', 'Shrub', 'Boulder'],
    13: ['Cliff', 'Boulder', 'SnowMound', 'RusticBuilding', 'LogCabin', 'LogStack'],
    14: ['FinishWarning'],
    15: ['Boulder', 'SnowMound', 'HayBale'],   # hazard candidate 0
    16: ['CrashedCar'],                         # hazard candidate 1
    17: ['FallenLog', 'LogStack', 'HayBale'],  # hazard candidate 2
    18: ['FinishMarker'],                       # never collides
    19: ['SplitMarker'],
    20: ['CrashNetting_Green'],
    21: ['CrashNetting_Red'],
    22: ['HayBale'],                            # breaks when hit fast
    23: None,                                   # water band, drawn as a rectangle
    24: ['CrashNetting_Yellow'],
    25: ['cactus'] + TREES,
    26: ['LogCabin', 'RusticBuilding', 'LogStack'],
    27: ['FencePost', 'CrashNetting_Yellow'],   # breaks when hit fast
    28: ['Spectators', 'Spectators2'],
    29: TREES,
    30: ['FirTree', 'FirTreeSnow_s', 'DeciduousTree', 'TreeNoLeaves', 'cactus'],
    31: ['Shrub', 'TreeStump', 'SnowMound'],
    32: ['Boulder', 'SnowMound', 'LogStack'],
    33: ['HayBale'],                            # solid hay bale
    34: ['LogStack', 'FallenLog', 'HayBale'],
    35: ['TreeStump', 'Shrub'],
    36: WALL,                                   # glancing wall, grey strip to the right
    37: WALL,                                   # glancing wall, grey strip to the left
    38: ['Spectators2', 'Spectators'],
    39: ['CrashNetting_Red'],
    40: ['FinishWarning'],
    41: ['SplitMarker'],
    42: None, 43: None, 44: None, 45: None,      # barrier switches, layout only
}
N_ELEMENT_TYPES = 46

# Hills/horizon names and road textures by track (GameScreen.run() load tasks 11 and 12)
SCENERY_NAMES = ['MonteCarlo', 'Sweden', 'Norway', 'Mexico', 'Portugal', 'Argentina', 'Italy',
                 'Greece', 'Finland', 'German', 'NewZealand', 'Spain', 'France', 'Japan',
                 'Ireland', 'Wales']
ROAD_TEXTURE = ['/AsphaltTrack.png', '/snowandice.png', '/snowandice.png', '/SandyGravelTrack.png',
                '/SandyGravelTrack.png', '/GravelTrack.png', '/RedGravelTrack.png',
                '/RedGravelTrack.png', '/GravelTrack.png', '/AsphaltTrack.png', '/GravelTrack.png',
                '/AsphaltTrack.png', '/AsphaltTrack.png', '/GravelTrack.png', '/AsphaltTrack.png',
                '/MudTrack.png']
# road colour, verge colour, darker verge stripe
ROAD_COLOURS = {
    '/AsphaltTrack.png': (0x55565C, 0x8C8A78, 0x74725F),
    '/snowandice.png': (0xD4E0EA, 0xF8FBFF, 0xE2EAF2),
    '/SandyGravelTrack.png': (0xC8A46C, 0xAA8A52, 0x967844),
    '/GravelTrack.png': (0x9A8C7A, 0x6E7A48, 0x5E6A3C),
    '/RedGravelTrack.png': (0xB0643C, 0x8A7040, 0x765E34),
    '/MudTrack.png': (0x6A5038, 0x4E5E30, 0x425028),
}
# (hills w, h, colour), (horizon w, h, colour)
SCENERY_IMAGES = [
    ((192, 48, 0x8A9AB4), (240, 16, 0x4E6A44)),   # Monte Carlo: alps, pines
    ((192, 36, 0xC4D2E2), (240, 14, 0x3E5A4A)),   # Sweden: white hills, forest
    ((192, 44, 0xB4C4D8), (240, 14, 0x34503E)),   # Norway
    ((192, 40, 0xC8A47C), (240, 10, 0xB89860)),   # Mexico: mesas, scrub
    ((192, 34, 0x8AA0A0), (240, 14, 0x5E7A3E)),   # Portugal
    ((192, 48, 0xA4A8C0), (240, 12, 0x8A8C58)),   # Argentina: Andes
    ((192, 32, 0x98A890), (240, 12, 0x7A8A48)),   # Italy
    ((192, 36, 0xB4AC94), (240, 10, 0xA09060)),   # Greece
    ((192, 24, 0x6A8A90), (240, 16, 0x24502E)),   # Finland: low hills, forest
    ((192, 32, 0x7A9078), (240, 14, 0x5A7A3A)),   # Germany
    ((192, 44, 0x6E9A88), (240, 14, 0x3C7034)),   # New Zealand
    ((192, 36, 0xA8A48C), (240, 12, 0x8A8A50)),   # Spain
    ((192, 40, 0x8E9CA4), (240, 14, 0x5A7040)),   # France (Corsica)
    ((192, 40, 0x7A94A0), (240, 16, 0x2C5A34)),   # Japan
    ((192, 28, 0x7E9484), (240, 12, 0x3A7A36)),   # Ireland
    ((192, 34, 0x6E8078), (240, 12, 0x44603A)),   # Wales
]


# =============================================================================================
# .uspac writer / reader
# =============================================================================================

def uspac_bytes(frames, anims, n_images):
    out = bytearray(struct.pack('>HHH', len(frames), 7, n_images))
    for fr in frames:
        assert len(fr) == 7, fr
        out += struct.pack('>7h', *fr)
    out += struct.pack('>H', len(anims))
    for a in anims:
        out += struct.pack('>H', len(a))
        out += struct.pack('>%dh' % len(a), *a)
    return bytes(out)


def read_uspac(path):
    with open(os.path.join(OUT, path.lstrip('/')), 'rb') as f:
        data = f.read()
    n, fields, n_img = struct.unpack_from('>HHH', data, 0)
    assert fields == 7, path
    p = 6
    frames = []
    for _ in range(n):
        frames.append(struct.unpack_from('>7h', data, p))
        p += 14
    (na,) = struct.unpack_from('>H', data, p)
    p += 2
    anims = []
    for _ in range(na):
        (ln,) = struct.unpack_from('>H', data, p)
        p += 2
        anims.append(struct.unpack_from('>%dh' % ln, data, p))
        p += 2 * ln
    assert p == len(data), '%s: %d trailing bytes' % (path, len(data) - p)
    return n_img, frames, anims


def bc(w, h, img, sx=0, sy=0):
    """A bottom-centre anchored frame showing (sx, sy, w, h) of image img."""
    return (-(w // 2), -h, w, h, img, sx, sy)


def layout(x, y, w, h):
    return (x, y, w, h, -1, 0, 0)


# ---- cars, ghost, shadow ----------------------------------------------------------------------
# frame: 0 straight, 1-3 steering left (more each), 4-6 right, 7/8 slide, 9 air apex, 10 crashed,
# 11-17 = 0-6 while braking. Frame 0 width 36 px = the car at depth 5.0 (about 2.0 u).
CAR_FRAME_SIZES = [(36, 22), (38, 22), (40, 22), (42, 22), (38, 22), (40, 22), (42, 22),
                   (44, 22), (44, 22), (36, 24), (40, 20)]
CAR_FRAME_SIZES += CAR_FRAME_SIZES[0:7]

# Effects sheet frames (all animations use frames 0-17 only, so the same table is also valid if
# the game steps the animations through the car sheet, which has 18 frames too).
EFFECT_FRAMES = [
    # 0-2 dust spray on the right (slide, car state 3)
    (12, -8, 8, 8, 0, 0, 0), (14, -12, 12, 12, 0, 0, 0), (16, -16, 16, 16, 0, 0, 0),
    # 3-5 dust spray on the left (slide, car state 4)
    (-20, -8, 8, 8, 0, 0, 0), (-26, -12, 12, 12, 0, 0, 0), (-32, -16, 16, 16, 0, 0, 0),
    # 6-8 hay burst on the right (HayBaleEffect.png)
    (8, -28, 16, 12, 2, 0, 0), (6, -34, 24, 18, 2, 0, 0), (4, -40, 32, 24, 2, 0, 0),
    # 9-11 hay burst on the left
    (-24, -28, 16, 12, 2, 0, 0), (-30, -34, 24, 18, 2, 0, 0), (-36, -40, 32, 24, 2, 0, 0),
    # 12-14 wide dust cloud under the car (landing, crash)
    (-24, -8, 48, 8, 0, 0, 0), (-28, -12, 56, 12, 0, 0, 0), (-30, -14, 60, 14, 0, 0, 0),
    # 15-17 flying body parts, cut from /Subaru.png
    (-22, -30, 8, 5, 1, 0, 0), (16, -36, 10, 6, 1, 10, 0), (-6, -44, 12, 6, 1, 20, 0),
]
EFFECT_ANIMS = [
    [0, 1, 2],          # 0 slide (car state 3)
    [3, 4, 5],          # 1 slide (car state 4)
    [6, 7, 8],          # 2 hay bale burst, obstacle on the right
    [9, 10, 11],        # 3 hay bale burst, obstacle on the left
    [12, 13, 14],       # 4 dust cloud
    [15, 16, 17, 12],   # 5 crash: parts and dust
    [12, 13, 14, 13],   # 6 dust
    [15, 16, 17],       # 7 parts
    [0, 3, 1, 4],       # 8 skid puffs both sides
    [12, 13, 14, 13],   # 9 landing dust
    [6, 7, 8],          # 10 spare
    [9, 10, 11],        # 11 spare
]


def car_frames(img):
    return [bc(w, h, img) for (w, h) in CAR_FRAME_SIZES]


def shadow_frames():
    fr = []
    for (w, h) in CAR_FRAME_SIZES:
        sw = w + 4
        fr.append((-(sw // 2), -4, sw, 7, 0, 0, 0))
    return fr


# ---- HUD ---------------------------------------------------------------------------------------
HUD_W, HUD_H = 160, 152
HUD_TIME = (0, 0, 68, 18)      # atlas rectangles (x, y, w, h) in hud_elements.png
HUD_GAUGE = (70, 0, 40, 18)
HUD_CLOCK = (112, 0, 28, 18)
HUD_LABEL = (142, 0, 16, 16)
HUD_LIGHT_OFF = (0, 20, 16, 16)
HUD_LIGHT_ON = (18, 20, 16, 16)
BANNER_W, BANNER_H = 64, 20


def banner_rect(frame):
    k = frame - 7
    return ((k % 2) * 66, 40 + (k // 2) * 22, BANNER_W, BANNER_H)


# banner colours: 7/8 easy, 9/10 medium, 11/12 hard, 13/14 hairpin, 15 hazard, 16 challenge note
BANNER_COLOURS = {7: 0x2CA84C, 8: 0x2CA84C, 9: 0xD8C828, 10: 0xD8C828, 11: 0xF08A1E, 12: 0xF08A1E,
                  13: 0xE02828, 14: 0xE02828, 15: 0xF0B020, 16: 0x2C8CE0}

NEWS_W, NEWS_H = 176, 264      # newspaper.png: page 0-207, masthead 208-231, headline 232-251,
                               # text strip 252-263


def hud_frames():
    def at(rect, img=0, x=0, y=0):
        return (x, y, rect[2], rect[3], img, rect[0], rect[1])
    f = [None] * 29
    f[0] = at(HUD_TIME)                        # time box, drawn at (4,4)
    f[1] = layout(0, 0, 1, 1)                  # unused
    for s in range(4):                          # split boxes under the time box (relative to 4,4)
        f[2 + s] = layout(s * 18, 20, 14, 4)
    f[6] = at(HUD_GAUGE, x=-HUD_GAUGE[2])      # gauge, right edge at x = 172
    for b in range(7, 17):                      # pace notes 7-14, warnings 15/16 (same width)
        f[b] = at(banner_rect(b))
    f[17] = at(HUD_LABEL, x=-8, y=-16)         # rank label, bottom-centre above the rival
    f[18] = at(HUD_LIGHT_OFF)                   # start light off
    f[19] = at(HUD_LIGHT_ON, img=1)             # start light on: a patch of the light newspaper image
    f[20] = at(HUD_CLOCK)                       # arcade countdown clock, centred at the top
    f[21] = (0, 0, 176, 208, 1, 0, 0)           # newspaper page
    f[22] = (0, 0, 176, 24, 1, 0, 208)          # masthead (its height = top limit of the columns)
    f[23] = layout(13, 5, 150, 60)              # photo: x, margin in the block, size
    f[24] = layout(0, 0, 176, 70)               # photo block (photo + margins)
    f[25] = (0, 0, 176, 20, 1, 0, 232)          # headline
    f[26] = (0, 0, 176, 12, 1, 0, 252)          # column text strip
    f[27] = layout(0, 0, 1, 1)                  # unused
    f[28] = layout(-10, -18, 20, 20)            # rank colour box around the label
    return f


# =============================================================================================
# Java arithmetic and the track-file reader port (GameScreen.run() load task 9)
# =============================================================================================

def jdiv(a, b):
    """Java integer division (truncates toward zero)."""
    q = abs(a) // abs(b)
    return q if (a >= 0) == (b >= 0) else -q


def i32(v):
    v &= 0xffffffff
    return v - (1 << 32) if v & 0x80000000 else v


def mul_fixed(a, b):
    return i32((a * b) >> 12)


def div_fixed(a, b):
    return i32(jdiv(a << 24, b) >> 12)


def section_length(angle, bend, ln):
    """segmentLengths[i] as the reader computes it; also returns the stored angle and bend."""
    if bend == 0 and angle == 0:
        return ln << 13, 0, 0
    if bend == 0:
        a = angle << 12
        return jdiv(mul_fixed(abs(a), 25735), 16) * ln, a, 0
    b = bend << 12
    return jdiv(mul_fixed(abs(b), 25735), 64) * ln, 0, b


def pos_offset(pos, length):
    """Obstacle/event offset for a position byte (2 u steps), as the reader computes it."""
    return mul_fixed(div_fixed(pos << 12, jdiv(length, 2)), length)


class Reader:
    def __init__(self, data):
        self.d = data
        self.p = 0

    def take(self, fmt):
        v = struct.unpack_from('>' + fmt, self.d, self.p)
        self.p += struct.calcsize('>' + fmt)
        return v[0]

    def u8(self): return self.take('B')
    def s8(self): return self.take('b')
    def s16(self): return self.take('h')
    def s32(self): return self.take('i')

    def boolean(self):
        return self.u8() != 0


def match_run(t, kinds, rng, index, offset):
    """Port of GameScreen.matchRun over the track t (trackSegments = rows, segmentLengths = lengths,
    eventSegments/eventOffsets/eventKinds = the event arrays)."""
    rows, lengths = t['rows'], t['lengths']
    count = len(rows)
    segment = rows[index]
    seg_len = lengths[segment]
    while offset > seg_len:
        index += 1
        offset -= seg_len
        if index < count:
            segment = rows[index]
            seg_len = lengths[segment]
    position = -offset
    limit = offset + rng
    while index < count and position < rng:
        for e, (kind, sec, off) in enumerate(t['events']):
            if sec != segment or kind not in kinds:
                continue
            ev = position + off
            if ev <= 0 or ev >= limit:
                continue
            return [ev, kind]
        position += seg_len
        index += 1
        if index < count:
            segment = rows[index]
            seg_len = lengths[segment]
    return None


def read_track(data, checkpoint_ordinal=0):
    """Python port of the task-9 reader. Raises where the Java code would throw (which in the
    game would silently abort the load)."""
    r = Reader(data)
    t = {}
    R = r.u8()
    t['rows'] = [r.s8() for _ in range(R)]
    first = [-1] * (R + 1)
    last = [-1] * (R + 1)
    K = r.u8()
    t['skills'] = [r.s8() for _ in range(K)]
    S = r.u8()
    t['lengths'], t['angles'], t['bends'], t['raw_sections'] = [], [], [], []
    for _ in range(S):
        tag = r.u8()
        angle = r.s16()
        bend = r.s16()
        ln = r.u8()
        L, a, b = section_length(angle, bend, ln)
        t['lengths'].append(L)
        t['angles'].append(a)
        t['bends'].append(b)
        t['raw_sections'].append((tag, angle, bend, ln))
    O = r.s16()
    if O < 0:
        raise ValueError('negative obstacle count')
    t['obstacles'] = []   # (type, x, section, offset(clamped), raw_offset, xbyte, pos)
    t['checkpoint'] = None
    ordinal = checkpoint_ordinal
    for i in range(O):
        typ = r.u8()
        xb = r.s8()
        seg = r.u8()
        pos = r.u8()
        length = t['lengths'][seg]            # IndexError = AIOOBE in Java
        offset = pos_offset(pos, length)
        if typ in (15, 16, 17):
            hit = ordinal == 0
            ordinal -= 1
            if hit:
                idx, dist = 0, 0
                while t['rows'][idx] != seg:  # IndexError = AIOOBE in Java
                    dist += t['lengths'][t['rows'][idx]]
                    idx += 1
                t['checkpoint'] = (i, dist + offset)
        clamped = offset if offset <= length else length
        x = jdiv(xb << 14, 50)
        if first[seg] == -1:                  # IndexError if seg > R
            first[seg] = i
        last[seg] = i
        t['obstacles'].append((typ, x, seg, clamped, offset, xb, pos))
    t['first'], t['last'] = first, last
    E = r.s16()
    t['events'] = []
    for _ in range(E):
        kind = r.u8()
        seg = r.u8()
        pos = r.u8()
        length = t['lengths'][seg]
        t['events'].append((kind, seg, pos_offset(pos, length)))
    t['track_length'] = sum(t['lengths'][s] for s in t['rows'])
    covered = 0
    t['section_lengths'] = []
    for _ in range(3):
        m = match_run(t, [1], t['track_length'], 0, covered)
        if m is None:
            raise ValueError('matchRun found no split: NullPointerException in the game')
        covered += m[0]
        t['section_lengths'].append(m[0])
    t['section_lengths'].append(t['track_length'] - covered)
    t['colours'] = [r.s32() for _ in range(r.u8())]
    t['markers'] = [r.s32() for _ in range(r.u8())]
    t['theme'] = r.u8()
    t['option'] = r.boolean()
    t['targets'] = [r.s32() for _ in range(4)]
    t['gaps'] = [r.s32() for _ in range(r.u8())]
    t['order'] = [r.s32() for _ in range(r.u8())]
    t['weather_density'] = r.u8()
    t['weather_p1'] = r.u8()
    t['weather_p2'] = r.u8()
    t['weather_type'] = r.u8()
    t['trailing'] = len(data) - r.p
    return t


# =============================================================================================
# Track design
# =============================================================================================

U = 4096   # 1 u in fixed point


class Sec:
    def __init__(self, kind, angle=0, bend=0, ln=0, tag=''):
        self.kind, self.angle, self.bend, self.ln, self.tag = kind, angle, bend, ln, tag
        self.obs = []      # (type, xbyte, pos)
        self.ev = []       # (kind, pos)
        self.length = section_length(angle, bend, ln)[0]

    @property
    def max_pos(self):
        """Largest position byte whose offset stays inside the section."""
        p = min(255, self.length // 8192)
        while p > 0 and pos_offset(p, self.length) > self.length:
            p -= 1
        return p


def straight(units, tag='straight'):
    return Sec('S', 0, 0, units, tag)


def curve(radius, sixteenths, tag='curve'):
    return Sec('C', radius, 0, sixteenths, tag)


def hill(bend, sixty_fourths, tag='hill'):
    return Sec('H', 0, bend, sixty_fourths, tag)


# Per-track design. dist = finish distance aimed at (u); radii = corner radii used (u);
# weights = straight/curve/chicane/hairpin; jumps = crest bends of the jumps; hills = plain hill
# groups; water / trap = splash crossings / speed traps; pal = scenery types (weighted);
# net = crash-netting type; walls = use the glancing walls 36/37; road = on-road obstacles;
# weather = (density %, re-roll min %, max %, type); colours = [road, sky, cloud, haze band,
# ground, accent]; rivals = skills, leader first (the last one is met first).
T_SPECS = [
    dict(name='Monte Carlo', dist=3150, radii=[36, 40, 45, 55, 70], weights=(3, 5, 2, 3),
         jumps=[-95], hills=2, water=0, trap=0, pal=[0, 0, 6, 6, 3, 7, 8, 13, 2, 4], net=21,
         walls=True, road=[22, 7, 22], weather=(25, 20, 40, 2),
         colours=[0x55565C, 0x6FA8DC, 0xE8EEF4, 0xC8D8E8, 0x5E7A4A, 0x8A8A7A],
         rivals=[40, 30], theme=3, option=False, seed=11),
    dict(name='Sweden', dist=3050, radii=[60, 75, 90, 110, 140], weights=(4, 5, 1, 0),
         jumps=[-50], hills=2, water=0, trap=1, pal=[5, 5, 5, 12, 12, 26, 9, 0, 2], net=20,
         walls=False, road=[12, 22, 22], weather=(70, 15, 30, 2),
         colours=[0xD4E0EA, 0xA8C4DC, 0xF0F4F8, 0xE0E8F0, 0xF4F8FC, 0x3E5A4A],
         rivals=[75, 69, 63], theme=3, option=True, seed=23),
    dict(name='Norway', dist=3000, radii=[45, 55, 70, 90, 120], weights=(4, 5, 2, 0),
         jumps=[-48], hills=2, water=0, trap=0, pal=[5, 5, 5, 12, 26, 9, 0, 0, 2], net=24,
         walls=False, road=[12, 22], weather=(50, 20, 40, 2),
         colours=[0xC8D4DC, 0x8CB0D0, 0xE8EEF4, 0xD0DCE8, 0xEEF2F6, 0x34503E],
         rivals=[78, 72, 66, 60], theme=3, option=False, seed=37),
    dict(name='Mexico', dist=3450, radii=[50, 65, 85, 110, 130], weights=(4, 5, 1, 0),
         jumps=[-52], hills=1, water=0, trap=1, pal=[25, 25, 1, 13, 3, 7, 6, 2], net=24,
         walls=True, road=[22, 7], weather=(0, 0, 0, 0),
         colours=[0xC8A46C, 0x4AA0E8, 0xF8F0E0, 0xF0DCA0, 0xD8B878, 0xB89860],
         rivals=[80, 74, 68, 62], theme=3, option=True, seed=41),
    dict(name='Portugal', dist=3350, radii=[45, 55, 70, 90, 110], weights=(3, 5, 2, 1),
         jumps=[-46], hills=2, water=0, trap=0, pal=[29, 29, 1, 1, 3, 4, 8, 13, 2], net=21,
         walls=False, road=[22, 22, 7], weather=(15, 20, 50, 1),
         colours=[0xC8A46C, 0x5AA8E0, 0xF0F0F0, 0xE0E0C0, 0x7A9A48, 0x5E7A3E],
         rivals=[82, 76, 70, 64], theme=2, option=False, seed=53),
    dict(name='Argentina', dist=3250, radii=[50, 60, 80, 100, 140], weights=(4, 5, 1, 0),
         jumps=[-54, -44], hills=2, water=0, trap=1, pal=[29, 29, 1, 3, 7, 8, 26, 13, 2], net=20,
         walls=False, road=[22, 7], weather=(0, 0, 0, 0),
         colours=[0x9A8C7A, 0x78B4E8, 0xF4F4F4, 0xE4DCC8, 0x9AA060, 0x8A8C58],
         rivals=[84, 78, 72, 66, 60], theme=3, option=True, seed=67),
    dict(name='Italy', dist=3600, radii=[40, 48, 60, 80, 100], weights=(3, 6, 2, 1),
         jumps=[-50], hills=1, water=0, trap=0, pal=[29, 1, 1, 3, 3, 7, 8, 13, 2], net=21,
         walls=True, road=[22, 7, 22], weather=(0, 0, 0, 0),
         colours=[0xB0643C, 0x3C9CE0, 0xF8F8F8, 0xF0E4C8, 0x8C9C50, 0x7A8A48],
         rivals=[85, 80, 74, 68, 62], theme=2, option=False, seed=71),
    dict(name='Greece', dist=3500, radii=[40, 46, 55, 70, 90], weights=(3, 6, 2, 1),
         jumps=[-56], hills=2, water=0, trap=0, pal=[3, 3, 3, 7, 7, 13, 8, 1, 29], net=24,
         walls=True, road=[7, 22], weather=(0, 0, 0, 0),
         colours=[0xB0643C, 0x5CB0F0, 0xFFFFFF, 0xF4EAD0, 0xC0A870, 0xA09060],
         rivals=[86, 81, 76, 70, 64], theme=2, option=True, seed=83),
    dict(name='Finland', dist=3450, radii=[60, 80, 100, 130, 160], weights=(4, 5, 1, 0),
         jumps=[-44, -50, -42], hills=1, water=0, trap=1, pal=[30, 30, 30, 0, 9, 2, 4, 3], net=20,
         walls=False, road=[22, 9], weather=(10, 20, 40, 1),
         colours=[0x9A8C7A, 0x88B8E8, 0xFFFFFF, 0xD8E8F0, 0x4E7A3A, 0x24502E],
         rivals=[88, 83, 78, 72, 66], theme=2, option=False, seed=97),
    dict(name='Germany', dist=3650, radii=[36, 42, 50, 65, 80], weights=(3, 5, 3, 1),
         jumps=[-96], hills=2, water=0, trap=0, pal=[29, 2, 2, 2, 3, 1, 4], net=21,
         walls=False, road=[22, 33, 22], weather=(30, 20, 40, 1),
         colours=[0x55565C, 0x90A8C0, 0xD8DCE0, 0xC8D0D8, 0x5A8040, 0x8C8A78],
         rivals=[89, 84, 79, 74, 68], theme=2, option=True, seed=101),
    dict(name='New Zealand', dist=3750, radii=[50, 60, 75, 100, 140], weights=(4, 5, 1, 0),
         jumps=[-50], hills=2, water=1, trap=0, pal=[29, 29, 3, 2, 13, 1, 4], net=20,
         walls=True, road=[22, 7], weather=(25, 20, 40, 1),
         colours=[0x9A8C7A, 0x70B0E8, 0xF4F4F4, 0xD8E8E0, 0x4C9040, 0x3C7034],
         rivals=[90, 86, 81, 76, 70], theme=2, option=False, seed=113),
    dict(name='Spain', dist=3650, radii=[45, 55, 70, 90, 110], weights=(4, 5, 2, 1),
         jumps=[-94], hills=1, water=0, trap=1, pal=[29, 8, 3, 3, 1, 2, 13], net=24,
         walls=False, road=[22, 33], weather=(0, 0, 0, 0),
         colours=[0x55565C, 0x50A8F0, 0xFFFFFF, 0xF0E0C0, 0xA09058, 0x8A8A50],
         rivals=[91, 87, 82, 77, 72], theme=1, option=True, seed=127),
    dict(name='France', dist=3700, radii=[35, 40, 46, 55, 70], weights=(3, 6, 2, 2),
         jumps=[-92], hills=2, water=0, trap=0, pal=[13, 3, 3, 29, 1, 8, 7], net=21,
         walls=True, road=[7, 22], weather=(10, 20, 40, 1),
         colours=[0x55565C, 0x58A0E0, 0xF8F8F8, 0xE8E0D0, 0x6A8048, 0x5A7040],
         rivals=[92, 88, 84, 79, 74], theme=1, option=False, seed=131),
    dict(name='Japan', dist=3750, radii=[40, 50, 65, 85, 110], weights=(4, 5, 2, 1),
         jumps=[-48], hills=2, water=0, trap=0, pal=[30, 30, 0, 9, 7, 3, 4], net=20,
         walls=False, road=[22, 7], weather=(20, 20, 40, 1),
         colours=[0x9A8C7A, 0x80B0D8, 0xECF0F4, 0xDCE4E8, 0x3E7038, 0x2C5A34],
         rivals=[93, 89, 85, 80, 76], theme=1, option=True, seed=139),
    dict(name='Ireland', dist=3750, radii=[40, 48, 60, 80, 100], weights=(4, 5, 2, 1),
         jumps=[-58], hills=3, water=1, trap=0, pal=[6, 6, 2, 2, 0, 3, 13, 9], net=24,
         walls=False, road=[22, 33], weather=(50, 15, 35, 1),
         colours=[0x55565C, 0x98A8B8, 0xD0D4D8, 0xC8D0D0, 0x3E8A3A, 0x3A7A36],
         rivals=[94, 90, 86, 82, 78], theme=1, option=True, seed=151),
    dict(name='Wales', dist=3900, radii=[45, 55, 70, 90, 110], weights=(4, 5, 2, 0),
         jumps=[-52, -46], hills=3, water=2, trap=0, pal=[6, 6, 2, 0, 9, 3, 4, 11], net=20,
         walls=False, road=[22, 9, 22], weather=(60, 15, 30, 1),
         colours=[0x6A5038, 0x8898A8, 0xC0C4C8, 0xB8C0C0, 0x4A6A3A, 0x44603A],
         rivals=[96, 92, 88, 84, 80, 76], theme=1, option=True, seed=163),
]

# x ranges (track x byte, ±50 = road edge) where each scenery type stands
X_RANGE = {0: (60, 78), 1: (60, 78), 28: (60, 78), 38: (60, 78), 2: (54, 58), 27: (54, 58),
           3: (56, 90), 31: (56, 90), 4: (56, 80), 35: (56, 80), 5: (70, 124), 6: (68, 120),
           25: (62, 110), 29: (70, 124), 30: (70, 124), 7: (58, 92), 32: (58, 92),
           8: (92, 124), 26: (92, 124), 9: (60, 90), 34: (60, 90), 10: (62, 74), 11: (60, 90),
           12: (56, 84), 13: (80, 120)}


def side_x(rng, typ, side):
    lo, hi = X_RANGE.get(typ, (60, 90))
    return side * rng.randint(lo, hi)


def scatter(sec, rng, spec, every_u=13.0, avoid=()):
    """Scenery beside the road along a section, both sides, about one object per every_u."""
    L_u = sec.length / U
    maxp = sec.max_pos
    n = int(L_u / every_u)
    for k in range(n):
        pos = int((k + rng.uniform(0.2, 0.8)) * (maxp / max(1, n)))
        pos = max(1, min(maxp, pos))
        if any(abs(pos - a) < 3 for a in avoid):
            continue
        typ = rng.choice(spec['pal'])
        side = rng.choice((-1, 1))
        sec.obs.append((typ, side_x(rng, typ, side), pos))


def netting(sec, spec, rng):
    """Crash netting on the outside of a corner (outside of a right curve = left, x < 0)."""
    side = -1 if sec.angle > 0 else 1
    maxp = sec.max_pos
    for pos in range(2, maxp + 1, 7):
        sec.obs.append((spec['net'], side * 60, pos))
    # spectators on the inside
    sec.obs.append((rng.choice((0, 1)), -side * rng.randint(62, 74), max(1, maxp // 2)))


def gen_features(idx, spec):
    rng = random.Random(spec['seed'])
    D = spec['dist']
    secs = []

    start = straight(30, 'start')
    for pos in (2, 6, 10):
        start.obs.append((0, -64, pos))
        start.obs.append((1, 64, pos + 1))
    start.obs.append((spec['net'], -56, 18))
    start.obs.append((spec['net'], 56, 22))
    secs.append(start)

    specials = [(0.25, 'split'), (0.50, 'split'), (0.75, 'split')]
    hz = [15, 16, 17]
    rng.shuffle(hz)
    specials += [(0.13, ('hazard', hz[0])), (0.41, ('hazard', hz[1])), (0.63, ('hazard', hz[2]))]
    nj = len(spec['jumps'])
    for j, bend in enumerate(spec['jumps']):
        specials.append((0.2 + 0.6 * (j + 0.5) / nj + rng.uniform(-0.04, 0.04), ('jump', bend)))
    for h in range(spec['hills']):
        specials.append((0.08 + 0.8 * (h + 0.5) / spec['hills'] + rng.uniform(-0.05, 0.05), 'hill'))
    for w in range(spec['water']):
        specials.append((0.33 + 0.4 * w + rng.uniform(-0.03, 0.03), 'water'))
    for w in range(spec['trap']):
        specials.append((0.86, 'trap'))
    specials.sort(key=lambda s: s[0])

    dist = start.length / U
    last_dir = rng.choice((-1, 1))
    road_left = list(spec['road'])
    used_road = 0

    def emit(new):
        nonlocal dist
        for s in new:
            secs.append(s)
            dist += s.length / U

    def random_feature():
        nonlocal last_dir, used_road
        ws, wc, wch, whp = spec['weights']
        choice = rng.choices(['S', 'C', 'CH', 'HP'], weights=[ws, wc, wch, whp])[0]
        out = []
        if choice == 'S':
            s = straight(rng.randint(12, 45))
            scatter(s, rng, spec)
            if road_left and rng.random() < 0.5 and s.max_pos >= 12:
                typ = road_left.pop(0)
                s.obs.append((typ, rng.choice((-1, 1)) * rng.randint(30, 40), s.max_pos // 2))
                used_road += 1
            out.append(s)
        else:
            if choice == 'HP':
                r = min(spec['radii'])
                n = rng.randint(6, 8)
                dirs = [rng.choice((-1, 1))]
            elif choice == 'CH':
                r = rng.choice(spec['radii'][:3])
                n = 2
                dirs = [rng.choice((-1, 1))]
                dirs.append(-dirs[0])
            else:
                r = rng.choice(spec['radii'])
                n = rng.randint(3, 5) if r < 50 else (rng.randint(2, 4) if r < 90 else rng.randint(1, 3))
                d = -last_dir if rng.random() < 0.65 else last_dir
                dirs = [d]
            for d in dirs:
                c = curve(d * r, n)
                netting(c, spec, rng) if r < 82 else scatter(c, rng, spec, every_u=16)
                out.append(c)
                last_dir = d
            if rng.random() < 0.6:
                s = straight(rng.randint(8, 20))
                scatter(s, rng, spec)
                out.append(s)
        return out

    def special(what):
        out = []
        if what == 'split':
            s = straight(rng.randint(24, 34), 'split')
            s.ev.append((1, 8))
            s.obs += [(19, -62, 8), (41, 62, 8), (rng.choice((0, 1)), -70, 11), (28, 70, 12)]
            out.append(s)
        elif isinstance(what, tuple) and what[0] == 'hazard':
            s = straight(rng.randint(36, 44), 'hazard')
            p = rng.randint(17, 22)
            scatter(s, rng, spec, every_u=16, avoid=(p,))
            s.obs.append((what[1], rng.choice((-1, 1)) * rng.randint(14, 26), p))
            out.append(s)
        elif isinstance(what, tuple) and what[0] == 'jump':
            d1 = hill(90, 2, 'jump-dip')
            crest = hill(what[1], 4, 'jump')
            crest.ev.append((4, 1))                    # ramp event at the lip
            crest.obs += [(0, -68, 2), (1, 68, 3)]
            d2 = hill(90, 2, 'jump-dip')
            land = straight(rng.randint(32, 40), 'landing')
            land.obs += [(28, -66, 10), (38, 66, 14)]
            scatter(land, rng, spec, every_u=18, avoid=(10, 14))
            out += [d1, crest, d2, land]
        elif what == 'hill':
            a = rng.choice((1, 2))
            b1 = rng.randint(190, 260) if a == 1 else rng.randint(120, 200)   # >= 18 u long
            b2 = rng.randint(150, 240)
            parts = [hill(b1, a, 'hill'), hill(-b2, 2 * a, 'crest'), hill(b1, a, 'hill')]
            for p in parts:
                scatter(p, rng, spec, every_u=14)
            out += parts
        elif what == 'water':
            s = straight(40, 'water')
            s.ev += [(2, 15), (3, 26)]                  # splash start, splash bonus
            s.obs += [(0, -66, 12), (23, 0, 25), (1, 66, 27)]
            out.append(s)
        elif what == 'trap':
            s = straight(50, 'trap')
            s.ev.append((5, 35))                        # speed trap
            s.obs += [(40, -60, 30), (0, -68, 35), (28, 68, 36)]
            scatter(s, rng, spec, every_u=20, avoid=(30, 35, 36))
            out.append(s)
        return out

    while dist < D - 100:
        if specials and dist >= specials[0][0] * D:
            emit(special(specials.pop(0)[1]))
        else:
            emit(random_feature())
    for sp in specials:
        emit(special(sp[1]))
    # the remaining on-road obstacles go on extra straights so every track has a few on the road
    while used_road < 2 and road_left:
        s = straight(rng.randint(20, 30))
        s.obs.append((road_left.pop(0), rng.choice((-1, 1)) * rng.randint(30, 40), 10))
        scatter(s, rng, spec, avoid=(10,))
        emit([s])
        used_road += 1

    pre = straight(40, 'pre-finish')
    pre.obs += [(14, -62, 15), (40, 62, 15), (0, -68, 24), (28, 68, 30), (1, -68, 34)]
    emit([pre])
    fin = straight(255, 'finish')
    fin.ev.append((0, 6))
    fin.obs += [(18, -58, 6), (18, 58, 6), (0, -70, 4), (28, 70, 5), (1, -70, 9), (38, 70, 10)]
    fin.obs += [(spec['net'], -56, 20), (spec['net'], 56, 24)]
    scatter(fin, rng, spec, every_u=24, avoid=(4, 5, 6, 9, 10, 20, 24))
    secs.append(fin)
    return secs


def tidy_obstacles(sec):
    """Sorts a section's obstacles by position, keeps positions inside the section and drops
    scenery standing too close to another object on the same side."""
    out = []
    for typ, x, pos in sorted(sec.obs, key=lambda o: o[2]):
        pos = max(0, min(sec.max_pos, pos))
        clash = any(abs(pos - p) < 2 and (x > 0) == (ox > 0) and abs(x - ox) < 20
                    for _, ox, p in out)
        keep = typ in (15, 16, 17, 18, 19, 23, 41, 14, 40) or not clash
        if keep:
            out.append((typ, x, pos))
    sec.obs = sorted(out, key=lambda o: o[2])


# ---- timing model ------------------------------------------------------------------------------

def corner_zone(a):
    """GameScreen.zoneOf for a stored angle."""
    v = abs(a)
    if a == 0:
        return 6
    if v < 192512:
        return 2
    if v < 221184:
        return 3
    if v < 335872:
        return 4
    if v >= 446464:
        return 6
    return 5


def simulate(t, speed_rating=7, brake_rating=7, steer_rating=7, pace=1.0):
    """Frame-by-frame (100 ms) drive with the game's acceleration/braking formulas. The driver
    takes each corner at the speed where the corner does not slide (steering + maxSpeed/6 * zone)
    scaled by pace, and brakes in time. Returns the times (ms) at the three splits and the finish."""
    top = 40960 * speed_rating // 10
    brake = -163840 * brake_rating // 10
    steer = 34133 * steer_rating // 10
    vmax = 204800
    rows, lengths, angles = t['rows'], t['lengths'], t['angles']
    # sections along the road: (start, end, speed limit)
    spans, d = [], 0
    for s in rows:
        lim = vmax if corner_zone(angles[s]) == 6 else min(vmax, steer + vmax // 6 * corner_zone(angles[s]))
        spans.append((d, d + lengths[s], int(lim * pace)))
        d += lengths[s]
    ev_dist = []
    for kind, sec, off in t['events']:
        start = sum(lengths[s] for s in rows[:rows.index(sec)])
        ev_dist.append((start + off, kind))
    marks = sorted(dd for dd, k in ev_dist if k in (0, 1))
    halves = sorted(dd for dd, k in ev_dist if k == 2)
    pos, v, time, level, out, si = 0, 0, 0, 0, [], 0
    b_rate = -brake
    while len(out) < len(marks) and time < 400000:
        while spans[si][1] <= pos:
            si += 1
        must_brake = v > spans[si][2]
        for j in range(si + 1, len(spans)):
            gap = spans[j][0] - pos
            if gap > 250 * U:
                break
            vl = spans[j][2]
            # v^2 - vl^2 > 2 * b * gap  (all in u): brake now
            if v > vl and ((v / U) ** 2 - (vl / U) ** 2) > 2 * (b_rate / U) * (gap / U) * 0.9:
                must_brake = True
                break
        if must_brake:
            v = max(0, v + brake * 100 // 1000)
        else:
            accel = mul_fixed(top, 4096 - 204 * level)
            delta = accel * 100 // 1000
            cap = min(vmax, spans[si][2]) if pace >= 1.0 else int(min(vmax, spans[si][2]))
            if v + delta >= cap:
                delta = max(cap - v, brake * 100 // 1000)
            v = max(0, v + delta)
        level = (div_fixed(v - 60, 34133) >> 12) + 1
        step = v * 100 // 1000
        new = pos + step
        for h in halves:
            if pos <= h <= new:
                v //= 2
        pos = new
        time += 100
        while len(out) < len(marks) and pos >= marks[len(out)]:
            out.append(time)
    return out


def track_bytes(secs, spec, targets, gaps, order):
    b = bytearray()
    R = len(secs)
    b += struct.pack('>B', R)
    b += struct.pack('>%db' % R, *range(R))          # one row per section, in order
    sk = spec['rivals']
    b += struct.pack('>B', len(sk)) + struct.pack('>%db' % len(sk), *sk)
    b += struct.pack('>B', len(secs))
    tags = {'S': 0, 'C': 1, 'H': 2}
    for s in secs:
        b += struct.pack('>BhhB', tags[s.kind], s.angle, s.bend, s.ln)
    obs = [(typ, x, i, pos) for i, s in enumerate(secs) for (typ, x, pos) in s.obs]
    b += struct.pack('>h', len(obs))
    for typ, x, i, pos in obs:
        b += struct.pack('>BbBB', typ, x, i, pos)
    evs = [(kind, i, pos) for i, s in enumerate(secs) for (kind, pos) in s.ev]
    b += struct.pack('>h', len(evs))
    for kind, i, pos in evs:
        b += struct.pack('>BBB', kind, i, pos)
    cols = spec['colours']
    b += struct.pack('>B', len(cols)) + struct.pack('>%di' % len(cols), *cols)
    b += struct.pack('>B', 0)                         # markerData: no reader in the game
    b += struct.pack('>B?', spec['theme'], spec['option'])
    b += struct.pack('>4i', *targets)
    b += struct.pack('>B', len(gaps)) + struct.pack('>%di' % len(gaps), *gaps)
    b += struct.pack('>B', len(order)) + struct.pack('>%di' % len(order), *order)
    b += struct.pack('>BBBB', *spec['weather'])
    return bytes(b)


def targets_from(ideal):
    """Target times with margin: 25 % slower than the ideal line of the weakest car, plus 1.5 s,
    rounded to 10 ms."""
    return [int(round((t * 1.25 + 1500) / 10.0)) * 10 for t in ideal]


# The game seeds its per-track best-time tables from these (GameScreen.run() load task 1); each track is
# sized so that its finish target lands a little under that time.
BASE_TIMES = [106600, 102950, 101050, 115600, 113000, 109000, 125700, 117700, 117000, 130000,
              139960, 132240, 135210, 137060, 136270, 145800]


def arcade_ok(targets):
    return all(targets[k] < 42000 * (k + 1) - 3000 for k in range(3)) and targets[3] < 165000


def build_track(idx):
    """Generates the track, then rescales its length until the finish target is about 93 % of
    the game's seeded time for the track and every split fits the arcade clock."""
    spec = dict(T_SPECS[idx])
    rng = random.Random(spec['seed'] * 31 + 7)
    base = 700 + 80 * idx
    gaps = sorted(rng.randint(base, base + 900) for _ in range(4))
    order = list(range(5))
    rng.shuffle(order)
    goal = BASE_TIMES[idx] * 0.93
    dist = float(spec['dist'])
    best = None
    for attempt in range(24):
        spec['dist'] = int(dist)
        secs = gen_features(idx, spec)
        for s in secs:
            tidy_obstacles(s)
        t = read_track(track_bytes(secs, spec, [1, 2, 3, 4], gaps, order))
        ideal = simulate(t)
        targets = targets_from(ideal)
        miss = abs(targets[3] - goal) / goal
        if arcade_ok(targets) and (best is None or miss < best[0]):
            best = (miss, secs, targets)
        if best is not None and best[0] < 0.03:
            break
        dist *= (goal / targets[3]) ** 0.9 if arcade_ok(targets) else 0.93
    assert best is not None, 'track %d: no layout fits the arcade clock' % idx
    _, secs, targets = best
    return track_bytes(secs, spec, targets, gaps, order), secs


# =============================================================================================
# Writing
# =============================================================================================

def write_images():
    # cars: one plain colour each; common.png (the crashed frame) dark grey
    w, h = CAR_IMG
    png('/common.png', w, h, rgba(0x383838))
    for car in CARS:
        png('/%s.png' % car, w, h, rgba(CAR_COLOURS[car]))
    png('/Ghost.png', w, h, rgba(0xF0F0FF, 0x90))                     # half-transparent
    png('/Shadow.png', 48, 8, rgba(0x000000, 0x70))                   # dark, half-transparent
    png('/Effects.png', 64, 24, rgba(0xC8B48C, 0xB0))                 # dust, half-transparent
    png('/HayBaleEffect.png', 32, 24, rgba(0xE0C868))
    png('/hud_elements.png', HUD_W, HUD_H, rgba(0x141C30, 0xB0))         # half-transparent
    png('/newspaper.png', NEWS_W, NEWS_H, rgba(0xEEE6CE))
    for name, (ew, eh, col) in sorted(ELEMENT_IMAGES.items()):
        png('/%s.png' % name, ew, eh, rgba(col))
    for i, name in enumerate(SCENERY_NAMES):
        (hw, hh, hc), (zw, zh, zc) = SCENERY_IMAGES[i]
        png('/%sHills.png' % name, hw, hh, rgba(hc))
        png('/%sHorizon.png' % name, zw, zh, rgba(zc))
    for tex, (road, verge, verge2) in sorted(ROAD_COLOURS.items()):
        png(tex, 220, 5, rgba(road))


def element_frames(sheet_images):
    names = [p.strip('/')[:-4] for p in sheet_images.split(',')]
    frames = []
    for typ in range(N_ELEMENT_TYPES):
        pref = ELEMENT_TYPES[typ]
        if pref is None:
            frames.append(layout(-88, -8, 176, 8) if typ == 23 else layout(-4, -8, 8, 8))
            continue
        name = next((n for n in pref if n in names), None)
        if name is None:                 # nothing fitting: the first image of the list
            name = names[0]
        ew, eh, _ = ELEMENT_IMAGES[name]
        frames.append(bc(ew, eh, names.index(name)))
    return frames


def write_sheets():
    for car in CARS:
        write_file('/%s.uspac' % car, uspac_bytes(
            [fr if k != 10 else (fr[0], fr[1], fr[2], fr[3], 0, 0, 0)    # crashed: common.png
             for k, fr in enumerate(car_frames(1))], EFFECT_ANIMS, 2))
    write_file('/Ghost.uspac', uspac_bytes(car_frames(0), EFFECT_ANIMS, 1))
    write_file('/Shadow.uspac', uspac_bytes(shadow_frames(), [], 1))
    write_file('/Effects.uspac', uspac_bytes(EFFECT_FRAMES, EFFECT_ANIMS, 3))
    write_file('/HudElements.uspac', uspac_bytes(hud_frames(), [], 2))
    for model, images in ELEMENT_SHEETS:
        write_file(model, uspac_bytes(element_frames(images), [], len(images.split(','))))


def write_tracks():
    built = []
    for i in range(16):
        data, secs = build_track(i)
        write_file('/track%d.bin' % i, data)
        built.append(secs)
    return built


# =============================================================================================
# Self-check
# =============================================================================================

SHEET_IMAGES = dict([('/%s.uspac' % c, '/common.png,/%s.png' % c) for c in CARS] + [
    ('/Ghost.uspac', '/Ghost.png'), ('/Shadow.uspac', '/Shadow.png'),
    ('/Effects.uspac', '/Effects.png,/Subaru.png,/HayBaleEffect.png'),
    ('/HudElements.uspac', '/hud_elements.png,/newspaper.png')] + ELEMENT_SHEETS)


def check_sheet(path, images):
    n_img, frames, anims = read_uspac(path)
    names = images.split(',')
    assert n_img == len(names), path
    sizes = [png_size(n) for n in names]
    for k, (x, y, w, h, img, sx, sy) in enumerate(frames):
        if img == -1:
            continue
        assert 0 <= img < n_img, (path, k)
        iw, ih = sizes[img]
        assert w > 0 and h > 0 and sx >= 0 and sy >= 0 and sx + w <= iw and sy + h <= ih, \
            (path, k, (x, y, w, h, img, sx, sy), (iw, ih))
    for a in anims:
        assert len(a) >= 2 and all(0 <= f < len(frames) for f in a), (path, a)
    return frames, anims


def check_sheets():
    for path, images in SHEET_IMAGES.items():
        frames, anims = check_sheet(path, images)
        if path in ['/%s.uspac' % c for c in CARS] + ['/Ghost.uspac']:
            assert len(frames) >= 18 and frames[0][2] == 36, path
            assert all(f[0] == -(f[2] // 2) and f[1] == -f[3] for f in frames), path
        if path == '/Shadow.uspac':
            assert len(frames) >= 11
        if path == '/Effects.uspac':
            assert len(anims) >= 10
            # the same table is copied into the car sheets; frames must be valid in both
            assert all(f < 18 for a in anims for f in a)
        if path.endswith('TrackElements.uspac'):
            assert len(frames) == N_ELEMENT_TYPES, path
            for typ in (23, 42, 43, 44, 45):
                assert frames[typ][4] == -1 and frames[typ][2] > 0, (path, typ)
            for typ in range(N_ELEMENT_TYPES):
                if frames[typ][4] != -1:
                    assert frames[typ][0] == -(frames[typ][2] // 2) and frames[typ][1] == -frames[typ][3]
    # HUD layout on the 176x208 screen
    _, f, _ = read_uspac('/HudElements.uspac')
    assert len(f) >= 29
    t = f[0]
    time_right = 4 + t[0] + t[2]
    clock_x = (176 - f[20][2]) // 2
    gauge_x = 176 + f[6][0] - 4
    assert f[6][0] == -f[6][2] and gauge_x + f[6][2] == 172
    assert time_right <= clock_x and clock_x + f[20][2] <= gauge_x, (time_right, clock_x, gauge_x)
    for s in range(2, 6):
        assert f[s][0] + f[s][2] <= t[2] and f[s][1] >= t[1] + t[3], f[s]
    assert all(f[b][2] == f[7][2] for b in range(7, 17))
    assert f[23][2] > 0 and f[23][3] > 0 and f[23][0] + f[23][2] <= 176
    assert f[24][1] == 0 and f[24][3] >= f[23][1] + f[23][3]
    assert f[28][2] > f[17][2] and f[28][3] > f[17][3]
    for k in (21, 22, 24, 25, 26):
        assert f[k][0] == 0 and f[k][1] == 0


def pitch_trace(t):
    """Pitch after each hill, as advance() accumulates it (latchedPitch + turn)."""
    pitch, peak = 0, 0
    for s in t['rows']:
        hv = t['bends'][s]
        if hv:
            circ = mul_fixed(abs(hv), 25735)
            turn = div_fixed(mul_fixed(t['lengths'][s], 25735), circ)
            pitch += -turn if hv > 0 else turn
            peak = max(peak, abs(pitch))
    return pitch, peak


def check_track(i, data):
    t = read_track(data)
    rows, L, S, R = t['rows'], t['lengths'], len(t['lengths']), len(t['rows'])
    assert t['trailing'] == 0, 'trailing bytes'
    assert 1 <= R <= 255 and all(0 <= s < S and s <= R for s in rows)
    assert all(l > 0 for l in L), 'zero-length section'
    assert min(L) >= 16 * U, 'tiny section (road drawing covers only 5 sections)'
    # rivals: HUD shows pos/total as single digits
    assert 1 <= len(t['skills']) <= 8 and all(0 <= s <= 100 for s in t['skills'])
    # obstacles
    obs = t['obstacles']
    seen_secs = []
    for k, (typ, x, sec, off, raw, xb, pos) in enumerate(obs):
        assert 0 <= typ <= 45, typ
        assert sec < S and sec <= R and sec in rows
        assert raw <= L[sec], 'obstacle beyond its section (would be clamped)'
        if seen_secs and seen_secs[-1] != sec:
            assert sec not in seen_secs, 'obstacles of a section not consecutive'
        elif seen_secs:
            assert off >= obs[k - 1][3], 'obstacles not ascending'
        seen_secs.append(sec)
    for sec in set(seen_secs):
        idx = [k for k, o in enumerate(obs) if o[2] == sec]
        assert t['first'][sec] == idx[0] and t['last'][sec] == idx[-1]
    hazards = sorted(o[0] for o in obs if o[0] in (15, 16, 17))
    assert hazards == [15, 16, 17], hazards
    for ordn in range(3):
        tt = read_track(data, ordn)
        assert tt['checkpoint'] is not None
        ci = tt['checkpoint'][0]
        assert abs(obs[ci][1]) < 16384, 'hazard not on the road'
    assert any(abs(o[5]) > 50 for o in obs) and any(abs(o[5]) <= 50 and o[0] not in (15, 16, 17, 23) for o in obs)
    assert not any(o[0] in (47, 48, 49) for o in obs)
    # events
    ev = t['events']
    kinds = [e[0] for e in ev]
    assert kinds.count(1) == 3 and kinds.count(0) == 1, kinds
    assert 4 in kinds, 'no ramp event'
    start_of = {}
    d = 0
    for s in rows:
        start_of.setdefault(s, d)
        d += L[s]
    dist = []
    for kind, sec, off in ev:
        assert sec < S and rows.count(sec) == 1, 'event section must occur once in the rows'
        assert 0 < off < L[sec], 'event offset must lie strictly inside its section'
        dist.append((start_of[sec] + off, kind))
    splits = sorted(dd for dd, k in dist if k == 1)
    finish = [dd for dd, k in dist if k == 0][0]
    assert splits[0] > 0 and splits[0] < splits[1] < splits[2] < finish
    assert t['section_lengths'][:3] == [splits[0], splits[1] - splits[0], splits[2] - splits[1]]
    assert all(dd < finish for dd, k in dist if k != 0), 'event after the finish'
    runout = t['track_length'] - finish
    assert runout >= 300 * U, 'run-out too short'
    assert runout + splits[0] >= 150 * U
    last = rows[-1]
    assert t['angles'][last] == 0 and t['bends'][last] == 0 and start_of[last] < finish, \
        'finish must be in the final straight'
    # layout variety
    assert any(a > 0 for a in t['angles']) and any(a < 0 for a in t['angles']), 'needs both curve directions'
    assert any(b != 0 for b in t['bends']), 'needs a hill'
    assert any(b <= -(40 << 12) and b > -(110 << 12) for b in t['bends']), 'needs a jump crest'
    pitch, peak = pitch_trace(t)
    assert abs(pitch) <= 8, 'hills do not level out (pitch %d)' % pitch
    # header values
    assert len(t['colours']) >= 5
    assert len(t['gaps']) >= 4 and all(g > 0 for g in t['gaps'])
    assert len(t['order']) >= 5 and sorted(t['order'][:5]) == [0, 1, 2, 3, 4]
    assert 1 <= t['theme'] <= len(t['skills']) + 1
    tg = t['targets']
    assert 0 < tg[0] < tg[1] < tg[2] < tg[3] < 360000
    assert 0 <= t['weather_density'] <= 100 and t['weather_p1'] <= t['weather_p2']
    assert t['weather_type'] in (0, 1, 2, 4)
    # timing: a steady driver (weakest car, 85 % of the corner speeds) beats every target, and
    # in arcade the 42 s per split is enough for him
    ideal = simulate(t)
    steady = simulate(t, pace=0.85)
    assert len(ideal) == 4 and len(steady) == 4
    assert all(s < g for s, g in zip(steady, tg)), (steady, tg)
    for k in range(3):
        assert tg[k] < 42000 * (k + 1) - 3000, 'arcade clock too tight at split %d' % (k + 1)
    assert tg[3] < 42000 * 4 - 3000
    return t, splits, finish, ideal, steady


def check_all(verbose=True):
    check_sheets()
    datas = []
    for i in range(16):
        with open(os.path.join(OUT, 'track%d.bin' % i), 'rb') as f:
            datas.append(f.read())
    assert len(set(datas)) == 16, 'two tracks are identical'
    rows = []
    for i, data in enumerate(datas):
        t, splits, finish, ideal, steady = check_track(i, data)
        rows.append((i, t, splits, finish, ideal, steady, len(data)))
    if verbose:
        report(rows)
    return rows


def ms(v):
    return '%d:%05.2f' % (v // 60000, (v % 60000) / 1000.0)


def report(rows):
    wname = {0: '-', 1: 'rain', 2: 'snow', 4: 'confetti'}
    print('track  name          bytes rows obst  len(u) split1/2/3 (u)     finish(u) run-out  '
          'ideal finish  steady     targets (split1, split2, split3, finish)')
    for i, t, splits, finish, ideal, steady, nbytes in rows:
        print('%5d  %-12s %6d %4d %4d %7d  %5d/%5d/%5d  %8d %7d  %9s %9s   %s' % (
            i, T_SPECS[i]['name'], nbytes, len(t['rows']), len(t['obstacles']),
            t['track_length'] // U, splits[0] // U, splits[1] // U, splits[2] // U, finish // U,
            (t['track_length'] - finish) // U, ms(ideal[3]), ms(steady[3]),
            ', '.join(ms(x) for x in t['targets'])))
    print()
    print('track  curves L/R  tightest(u)  hill-secs  jumps(bend)    events                 '
          'rivals                  theme opt  weather')
    for i, t, splits, finish, ideal, steady, nbytes in rows:
        ang = [t['angles'][s] for s in t['rows']]
        bends = [t['bends'][s] >> 12 for s in t['rows'] if t['bends'][s]]
        jumps = [b for b in bends if -110 < b <= -40]
        left = sum(1 for a in ang if a < 0)
        right = sum(1 for a in ang if a > 0)
        tight = min(abs(a) for a in ang if a) >> 12
        kinds = [e[0] for e in t['events']]
        evs = 'split x3, finish, ramp x%d' % kinds.count(4)
        if 2 in kinds:
            evs += ', water x%d' % kinds.count(2)
        if 5 in kinds:
            evs += ', trap'
        print('%5d  %4d/%-4d  %9d  %9d  %-14s %-28s %-23s %5d %3s  %s %d%%' % (
            i, left, right, tight, len(bends), ','.join(str(b) for b in jumps), evs,
            ','.join(str(s) for s in t['skills']), t['theme'], 'y' if t['option'] else 'n',
            wname[t['weather_type']], t['weather_density']))


def main():
    os.makedirs(OUT, exist_ok=True)
    if '--check' not in sys.argv:
        write_images()
        write_sheets()
        write_tracks()
        print('wrote %d files into %s' % (len(WRITTEN), OUT))
    check_all()
    print('\nself-check passed')


if __name__ == '__main__':
    main()
