"""Writes the level data: the maps /l0 ... /l9 and the actor file /c (one section per level).
Run from this folder: python3 gen_levels.py

Both kinds of file are "sectioned": an unsigned short section count, one big-endian int per
section giving the END offset of that section counted from just after this table, then the
sections back to back (Game.openSection / sectionSize).

/lN has one section, the map (Game.loadLevelMap): a layer-count byte, then per layer a short
width, a short height (in 16-pixel tiles), two unused bytes and width*height tile bytes, row
by row. Layers 0 and 1 are drawn (byte = tile frame, bit 7 mirrors, 127 = nothing); layer 2 is
the collision layer read by Game.tileAt (-1 = empty, 10 = solid block, 0 = one-way ledge).

/c has one section per level (Game.loadChunk / loadEntries / loadScripts): an unsigned short
record count, the actor records, then a script-count byte and the scripts.
  record: short length (= record size - 6), byte type (also the sheet index), byte animation,
          int flags (bit 0 faces left, 0x10 always active, 0x40 scripted moves are interpolated),
          byte draw depth (< 0 is never drawn), byte params length in bytes, short x, short y
          (the actor's foot, in pixels), shorts x1, y1, x2, y2 (the rectangle that wakes the
          actor when it meets the view; for type 7 also its trigger zone), then the params.
  script: short frame count, byte track count, then per track a short actor id (record index),
          a byte entry count and 8 bytes per entry: frame, animation, 0, short x, short y, flags.
"""
import struct

LEVELS = 10
ROWS = 20            # 20 rows of 16 px = one 320-px screen, so the camera never scrolls up/down
FLOOR = 17           # rows 17-19 are ground; an actor standing on it has its foot at y = 272
GROUND_Y = FLOOR * 16
EMPTY, SOLID, LEDGE = 0xFF, 10, 0
NONE = 127           # drawn layers: no tile


def sectioned(sections):
    out, end = struct.pack('>H', len(sections)), 0
    for s in sections:
        end += len(s)
        out += struct.pack('>i', end)
    return out + b''.join(sections)


def level_map(level):
    """Three equal layers: 0 background (empty), 1 the ground and walls as tile frame 0,
    2 the collision layer: ground rows and the two outer wall columns solid, one ledge."""
    width = 60 + 4 * level
    coll = bytearray([EMPTY] * (width * ROWS))
    for y in range(ROWS):
        for x in range(width):
            if y >= FLOOR or x in (0, width - 1):
                coll[y * width + x] = SOLID
    for x in range(24, 29):                                  # a one-way ledge to jump onto
        coll[14 * width + x] = LEDGE
    drawn = bytes(0 if t != EMPTY else NONE for t in coll)
    layers = [bytes([NONE] * len(coll)), drawn, bytes(coll)]
    body = bytes([len(layers)])
    for tiles in layers:
        body += struct.pack('>hhxx', width, ROWS) + tiles
    return width, body


def record(kind, anim, x, y, params=(), flags=0, depth=10, zone=None):
    x1, y1, x2, y2 = zone or (x - 16, y - 48, x + 16, y)
    tail = struct.pack('>hhhh', x1, y1, x2, y2) + b''.join(struct.pack('>h', p) for p in params)
    head = struct.pack('>BbiBBHH', kind, anim, flags, depth & 0xFF, 2 * len(params), x, y)
    return struct.pack('>H', len(head) + len(tail) - 4) + head + tail


def talk(x, first, last, shop=0, closing=0, npc=-1):
    """A talk trigger (type 7 animation 0 = state 1) started by the fire key (params[15] = 1):
    it shows the dialogue lines first..last (altTexts, params[2] and [3]) with the camera on record
    params[11]; params[16] = 1 then opens the shop, params[1] = 1 the closing credits scroll."""
    p = [-1] + [0] * 16
    p[1], p[2], p[3], p[10], p[11], p[15], p[16] = closing, first, last, -1, npc, 1, shop
    return record(7, 0, x, GROUND_Y, p, depth=-1, zone=(x - 24, GROUND_Y - 48, x + 24, GROUND_Y))


def level_actors(level, width):
    """Record 0 is the hero: the code shows health bars and remembers taken pickups only for
    records with an index above 0. Every level: hero, enemy, coin, potion, then its end; level 1
    adds a revive stone, a charm, the level-up statue, the shopkeeper and a checkpoint, level 8
    the closing talk."""
    right = width * 16
    recs = [
        # hero (type 0, sheet 0), always active; 0x40 makes script moves glide
        record(0, 0, 48, GROUND_Y, flags=0x10 | 0x40, depth=20),
        # walker enemy (type 21): health, attack reach, attack, defence, coin/energy/health
        # orbs dropped, sight, patrol left and right of spawn, -, experience and drop roll
        record(21, 0, 200, GROUND_Y, (50 + 10 * level, 40, 6 + level, level, 1, 0, 0, 80, 48, 48, 0, 10)),
        # coin (type 13 animation 0); params[0] is its bit in the stage's taken-pickups mask
        record(13, 0, 120, GROUND_Y, (0,), depth=5),
        # potion item (type 13 animation 5), bit 1
        record(13, 5, 150, GROUND_Y, (1,), depth=5),
    ]
    if level == 1:
        recs += [
            # revive stone (type 13 animation 10) and attack charm one (animation 17), bits 2, 3
            record(13, 10, 280, GROUND_Y, (2,), depth=5),
            record(13, 17, 320, GROUND_Y, (3,), depth=5),
            # level-up statue (type 12 animation 1): fire held inside its zone opens scene 8
            record(12, 1, 540, GROUND_Y, zone=(520, GROUND_Y - 48, 560, GROUND_Y)),
            # shopkeeper (npc, record 7) and its talk (type 7 animation 0 = state 1), see talk()
            record(11, 0, 660, GROUND_Y),
            talk(640, 0, 1, shop=1, npc=7),
            # checkpoint (type 6 animation 8 = state 5): touching it saves (scene 10)
            record(6, 8, 860, GROUND_Y, depth=-1, zone=(844, GROUND_Y - 48, 876, GROUND_Y)),
        ]
    elif level == 8:
        # the closing talk (npc, record 4): its end leads to the credits scroll
        recs += [record(11, 0, 1220, GROUND_Y), talk(1200, 2, 4, closing=1, npc=4)]
    scripts = b''
    if level == 0:
        # Trigger (type 7 animation 1 = state 0): entering its zone runs script params[4]; its
        # params[12] != -1 makes the script's end leave level 0 (story, then level 1).
        tx = right - 160
        p = [-1] * 17
        p[1], p[4], p[5], p[10], p[12] = 0, 0, 0, -1, 1
        recs.append(record(7, 1, tx, GROUND_Y, p, depth=-1, zone=(tx, GROUND_Y - 64, tx + 32, GROUND_Y)))
        # script 0: 40 frames, one track moving the hero (record 0) 64 px right while walking
        track = b''.join(struct.pack('>BBxhhB', f, a, tx + dx, GROUND_Y, 0)
                         for f, a, dx in ((0, 1, 16), (30, 1, 80), (36, 0, 80)))
        scripts = struct.pack('>hbhb', 40, 1, 0, 3) + track
    elif level <= 8:
        # exit (type 6 animation 0 = state 4): touching it finishes level N; params[1] = N makes
        # the next stage N + 1 (level 8 goes to the ending)
        ex = right - 48
        recs.append(record(6, 0, ex, GROUND_Y, (0, level), depth=-1, zone=(ex - 32, GROUND_Y - 64, ex + 32, GROUND_Y)))
    else:
        # level 9 (timed mode): a type 7 animation 3 (state 3) zone sets done bit params[5] = 30
        # of this stage, which ends the timed run
        tx = right - 64
        p = [0] * 17
        p[1], p[5], p[10] = 1, 30, -1
        recs.append(record(7, 3, tx, GROUND_Y, p, depth=-1, zone=(tx, GROUND_Y - 64, tx + 32, GROUND_Y)))
    body = struct.pack('>H', len(recs)) + b''.join(recs)
    return body + (bytes([1]) + scripts if scripts else bytes([0]))


if __name__ == '__main__':
    chunks = []
    for n in range(LEVELS):
        width, body = level_map(n)
        with open('l%d' % n, 'wb') as f:
            f.write(sectioned([body]))
        chunks.append(level_actors(n, width))
    with open('c', 'wb') as f:
        f.write(sectioned(chunks))
