"""Writes the sprite sheets file /a, the images drawn from those sheets or directly, and the four
tile sets read as AnimationData. Run from this folder: python3 gen_sheets.py

/a (Game.loadSpriteSheets, SpriteSheet.load; all big-endian):
  u16 sheet count N; N times (byte flags, long level mask: bit L = load this sheet's image in
  level L); then N times (u16 unused, sheet):
    int frame count; u16 unused; u16 rect count, rects as 4 shorts (x, y, w, h in the image);
    u16 frame count, u16 total cells; per frame: byte flags (0x80: body box follows, 0x40:
    attack box follows), byte cell count, cells of 4 bytes (rect id low byte, transform << 5 |
    rect id high bits, signed dx, signed dy from the actor's foot / the draw point), then the
    boxes as 4 signed bytes x1, y1, x2, y2;
    u16 animation count; per animation: byte step count, steps (frame, ticks), byte motion key;
    byte (motion count - 1); per motion 4 ints: velX, velY, accelX, accelY (8.8 fixed point).
Every sheet has 256 frames. Frames 0-63 (0-95 on the item sheet) use the sheet's menu shapes;
from there on, animation A uses the four frames BASE + 4A .. BASE + 4A + 3, three ticks each.
Each frame is one cell: one plain rectangle at the image's top-left corner.

Tile sets /fr_1 /fr_2 (levels 0-4) and /snow1 /snow2 (levels 5-): AnimationData with flag
0x80000 (size table): int flags, byte bits per index (4), int data size, byte palette count,
byte palette size, palettes as ARGB4444 shorts, run-length pixel data (byte = (run - 1) << 4 |
index); short frame count, per frame byte width and height, per frame byte data length.
"""
import struct
import sys
sys.dont_write_bytecode = True   # keep __pycache__ out of the resources folder
from gen_png import png

FRAMES = 256
TICKS = 3                       # ticks per animation frame
ALL_LEVELS = -1                 # every mask bit set: every level loads every sheet's image

# Motion records (velX, velY, accelX, accelY); 256 = one pixel per tick.
STILL, WALK, JUMP, LEAP, FALL, RUN, GRAVITY, CREEP = range(8)
MOTIONS = [(0, 0, 0, 0), (768, 0, 0, 0), (0, -2560, 0, 256), (768, -2560, 0, 256),
           (0, 256, 0, 256), (1280, 0, 0, 0), (0, 0, 0, 256), (256, 0, 0, 256)]
# Hero animations (Actor.playerFrames): 1 walk, 2 run, 4 jump, 24 second jump, 5 jump forward,
# 6 and 7 fall. The blade flash (sheet 3) shows in the attack animations.
HERO_MOVES = {1: WALK, 2: RUN, 4: JUMP, 24: JUMP, 5: LEAP, 6: FALL, 7: FALL}
HERO_ATTACKS = {14, 15, 16, 17, 18, 22, 23}
HERO_BODY, HERO_REACH = (-8, -30, 8, 0), (0, -30, 34, -2)
WALKER_REACH = (-14, -18, 30, -2)

# Menu shapes of the frame sheet /if (frame: w, h, dx, dy); other menu frames are 10x10.
FRAME_UI = {0: (26, 22, -28, -23), 1: (6, 6, 0, 0), 2: (4, 4, 0, 0), 3: (5, 4, -2, -4),
            4: (5, 6, -2, 0), 20: (100, 22, -50, -24), 22: (6, 10, -8, 4), 32: (158, 9, -86, -5),
            33: (6, 24, 0, 0), 34: (44, 20, 0, 0), 35: (8, 8, 0, 0), 41: (80, 18, -40, 0),
            42: (31, 6, -15, 0)}


def sheet(image, colour, shape, ui=None, ui_default=None, base=64, moves=None, motion=STILL,
          cells=None, body=None, reach=None):
    """shape: (w, h, dx, dy) of the animation frames; body box defaults to that rectangle; the
    attack box (reach) defaults to the body box less 2 pixels on each side."""
    w, h, dx, dy = shape
    return dict(image=image, colour=colour, shape=shape, ui=ui or {}, ui_default=ui_default or shape,
                base=base, moves=moves or {}, motion=motion, cells=cells,
                body=body or (dx, dy, dx + w, dy + h), reach=reach)


def hero(image, colour, shape, cells=None):
    return sheet(image, colour, shape, moves=HERO_MOVES, cells=cells, body=HERO_BODY)


def attack_frames():
    return {64 + 4 * a + k for a in HERO_ATTACKS for k in range(4)}


# Index = actor type = images[] slot. Colours are plain and distinct.
SHEETS = [
    hero('pcg', (40, 90, 220), (20, 30, -10, -30)),            # 0 hero (logic only, not drawn)
    hero('pcg', (40, 90, 220), (20, 22, -10, -22)),            # 1 hero body layer
    hero('pcg', (40, 90, 220), (14, 10, -7, -32)),             # 2 hero head layer
    hero('daoguang', (250, 250, 160), (30, 26, 4, -32), attack_frames()),  # 3 blade flash
    hero('wq1', (230, 230, 240), (20, 4, 6, -20)),             # 4 weapon 0 layer
    hero('wq4', (250, 160, 40), (20, 4, 6, -20)),              # 5 weapon 1 layer
    hero('wq3', (170, 250, 170), (20, 4, 6, -20)),             # 6 weapon 2 layer / node (hidden)
    hero('wq4', (250, 160, 40), (20, 4, 6, -20)),              # 7 weapon 3 layer / trigger (hidden)
    sheet('if', (120, 110, 90), (10, 10, 0, 0), FRAME_UI, (10, 10, 0, 0)),  # 8 menu frames
    sheet('levelStr', (255, 255, 0), (60, 12, -30, -12)),      # 9 level-up banner effect
    sheet('ft', (255, 255, 255), (11, 12, 0, 0)),              # 10 font glyphs
    sheet('npc', (200, 120, 200), (16, 30, -8, -30)),          # 11 npc
    sheet('jianzhong', (150, 150, 160), (20, 40, -10, -40)),   # 12 shop sword stone
    sheet('item', (255, 215, 0), (12, 12, -6, -12), ui_default=(14, 14, 0, 0), base=96,
          motion=GRAVITY),                                     # 13 item icons / pickups
    sheet('hurtEf', (255, 60, 60), (20, 20, -10, -10)),        # 14 hit flash
    sheet('hurtEf', (255, 60, 60), (8, 8, -4, -8)),            # 15 unused (no image loaded)
    sheet('for_3', (40, 140, 60), (32, 32, -16, -32)),         # 16 scenery
    sheet('snow3', (230, 240, 255), (8, 8, -4, -4)),           # 17 snow flake
    sheet('soul', (120, 255, 255), (8, 8, -4, -4)),            # 18 soul orb
    sheet('Seal', (160, 60, 255), (16, 32, -8, -32)),          # 19 seal
    sheet('jiguan', (110, 70, 40), (24, 16, -12, -16), motion=GRAVITY),  # 20 trap
    # 21, 22 walker: patrols with animation 7 and chases with 8; its blow reaches 16 px past its
    # body (its attacks start when the hero is within params[1] = 40 px)
    sheet('goat', (230, 120, 60), (28, 20, -14, -20), moves={7: CREEP, 8: CREEP}, motion=GRAVITY,
          reach=WALKER_REACH),                                 # 21
    sheet('goat', (230, 120, 60), (28, 20, -14, -20), moves={7: CREEP, 8: CREEP}, motion=GRAVITY,
          reach=WALKER_REACH),                                 # 22
    sheet('goblin', (60, 180, 60), (20, 28, -10, -28), moves={9: CREEP}, motion=GRAVITY),  # 23
    sheet('goblin', (60, 180, 60), (20, 28, -10, -28), moves={9: CREEP}, motion=GRAVITY),  # 24
    sheet('boss2', (200, 30, 30), (48, 56, -24, -56), moves={12: CREEP}, motion=GRAVITY),  # 25
]


def frame_shape(s, f):
    if f < s['base']:
        return s['ui'].get(f, s['ui_default'])
    return s['shape']


def sheet_bytes(s):
    shapes = [frame_shape(s, f) for f in range(FRAMES)]
    sizes = sorted({(w, h) for w, h, _, _ in shapes})
    rect_id = {size: n for n, size in enumerate(sizes)}
    out = struct.pack('>iHH', FRAMES, 0, len(sizes))
    out += b''.join(struct.pack('>hhhh', 0, 0, w, h) for w, h in sizes)
    frames, cells = b'', 0
    x1, y1, x2, y2 = s['body']
    reach = HERO_REACH if s['body'] == HERO_BODY else s['reach'] or (x1 + 2, y1 + 2, x2 - 2, y2 - 2)
    for f, (w, h, dx, dy) in enumerate(shapes):
        n = 0 if s['cells'] is not None and f not in s['cells'] else 1
        cells += n
        frames += struct.pack('>Bb', 0xC0, n)
        if n:
            rid = rect_id[(w, h)]
            frames += struct.pack('>BBbb', rid & 0xFF, rid >> 8, dx, dy)
        frames += struct.pack('>4b', *s['body']) + struct.pack('>4b', *reach)
    out += struct.pack('>HH', FRAMES, cells) + frames
    anims = (FRAMES - s['base']) // 4
    out += struct.pack('>H', anims)
    for a in range(anims):
        first = s['base'] + 4 * a
        out += struct.pack('>B', 4) + bytes(b for k in range(4) for b in (first + k, TICKS))
        out += struct.pack('>B', s['moves'].get(a, s['motion']))
    out += struct.pack('>B', len(MOTIONS) - 1)
    return out + b''.join(struct.pack('>4i', *m) for m in MOTIONS)


def write_sheets():
    body = struct.pack('>H', len(SHEETS))
    body += b''.join(struct.pack('>bq', 0, ALL_LEVELS) for _ in SHEETS)
    body += b''.join(struct.pack('>H', 0) + sheet_bytes(s) for s in SHEETS)
    with open('a', 'wb') as out:
        out.write(body)


def write_images():
    """Each sheet image is as large as the largest rect drawn from it. Weapon id n draws sheet
    4 + n with image /wq(n+1) once loaded; ids 4-7 share sheets 8-11, so wq5-wq8 cover those."""
    users = {}
    for n, s in enumerate(SHEETS):
        users.setdefault(s['image'], []).append(n)
        if 4 <= n <= 11:
            users.setdefault('wq%d' % (n - 3), []).append(n)
    colours = {s['image']: s['colour'] for s in SHEETS}
    colours['wq2'] = (250, 100, 100)
    for n in range(5, 9):
        colours['wq%d' % n] = (250, 30 * n, 200)
    for name, sheets in sorted(users.items()):
        shapes = [frame_shape(SHEETS[n], f) for n in sheets for f in range(FRAMES)]
        png(name, max(w for w, _, _, _ in shapes), max(h for _, h, _, _ in shapes), colours[name])
    # Drawn directly: the damage digits (a strip of ten cells, two rows), two coin images that are
    # loaded but not drawn, and the four pictures of the splash screen.
    for name, (w, h, c) in {'co_n': (80, 20, (255, 255, 255)), 'co_n_01': (16, 16, (255, 200, 0)),
                            'co_c': (16, 16, (255, 140, 0)), 'qqOne': (150, 40, (0, 120, 255)),
                            'qqTwo': (60, 20, (0, 200, 120)), 'npc3': (40, 40, (220, 80, 160)),
                            'npc7': (40, 40, (80, 220, 160))}.items():
        png(name, w, h, c)


def tiles(path, colours):
    """127 tiles of 16x16 (frames 0-126; 127 marks an empty cell in the maps): a dark top row
    and left column (index 15) around a fill of index 1 + frame % 14. Two palettes: the second
    (levels 7-9) is a paler copy."""
    frames = []
    for f in range(127):
        fill = 1 + f % 14
        frames.append(bytes([15 << 4 | 15] + [15, 14 << 4 | fill] * 15))
    data = b''.join(frames)
    pal = [0x0000] + colours + [0xF222]
    pale = [c | 0x0888 if c else 0 for c in pal]
    out = struct.pack('>iBiBB', 0x80000, 4, len(data), 2, 16)
    out += b''.join(struct.pack('>H', c) for c in pal + pale) + data
    out += struct.pack('>h', len(frames)) + bytes([16, 16] * len(frames))
    out += bytes(len(fr) for fr in frames)
    with open(path, 'wb') as o:
        o.write(out)


EARTH = [0xF000 | (r << 8) | (g << 4) | b for r, g, b in
         [(8, 5, 2), (6, 4, 2), (5, 8, 3), (3, 6, 2), (9, 7, 4), (7, 7, 7), (5, 5, 6),
          (10, 6, 3), (4, 7, 4), (8, 8, 5), (6, 6, 4), (9, 5, 5), (5, 6, 8), (7, 5, 3)]]
SNOW = [0xF000 | (r << 8) | (g << 4) | b for r, g, b in
        [(13, 13, 15), (10, 11, 14), (8, 9, 13), (12, 14, 15), (9, 12, 12), (7, 8, 10),
         (11, 11, 11), (14, 14, 14), (6, 7, 9), (10, 13, 15), (12, 12, 14), (9, 10, 12),
         (13, 15, 15), (8, 8, 11)]]

if __name__ == '__main__':
    write_sheets()
    write_images()
    tiles('fr_1', EARTH)
    tiles('fr_2', EARTH[7:] + EARTH[:7])
    tiles('snow1', SNOW)
    tiles('snow2', SNOW[7:] + SNOW[:7])
