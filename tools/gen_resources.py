#!/usr/bin/env python3
"""Writes the game's data files and placeholder images into src/main/resources.

Run from the project's root: python3 tools/gen_resources.py
The .bin layouts are those of GameScene's readers; the images are plain one-colour placeholders
of the sizes that the drawing code needs (no artwork).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def indexed(entries):
    """ushort count, count x (int end offset, ushort 0xFFFF), then the entries' data."""
    head, body = struct.pack('>H', len(entries)), b''
    for entry in entries:
        body += entry
        head += struct.pack('>iH', len(body), 0xFFFF)
    return head + body


def png(width, height, colours):
    """Side by side bands of equal width, one colour each; colours given as RGBA make it see-through."""
    band = width // len(colours)
    row = b'\0' + b''.join(bytes(rgb) * band for rgb in colours)
    raw = zlib.compress(row * height)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    colour_type = 6 if len(colours[0]) == 4 else 2  # RGBA or RGB
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, colour_type, 0, 0, 0))
            + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


# Strings of /s.bin, by index (getString); ^ starts a new line of a dialog.
STRINGS = [
    '村长',
    '少侠，村外妖物横行。^东边有一道门，^通往后山。^打败妖物可得金钱，^可到商人处买药。',
]

# Items of /goods.bin: name, description, icon, type, price (Item.cost), hp restored, qi restored,
# constitution, spirit, defence, strength, speed, levelBonus, upgradeId. Equipment comes
# in families of four grades at ids 4k to 4k + 3: the lists and the shop show the description of
# 4k after each grade's own bonuses, upgradeId names the next grade, the icon is the grade's frame,
# and the lottery draws from the families and may add grades. Potions follow.
ITEMS = [
    ('铁剑', '武器', 0, 1, 200, 0, 0, 0, 0, 0, 5, 0, 0, 1),
    ('精钢剑', '', 1, 1, 600, 0, 0, 0, 0, 0, 12, 0, 0, 2),
    ('精钢剑+1', '', 2, 1, 1200, 0, 0, 0, 0, 0, 20, 0, 0, 3),
    ('精钢剑+2', '', 3, 1, 2000, 0, 0, 0, 0, 0, 30, 0, 0, -1),
    ('布衣', '衣服', 0, 2, 150, 0, 0, 0, 0, 4, 0, 0, 0, 5),
    ('布衣+1', '', 1, 2, 300, 0, 0, 0, 0, 6, 0, 0, 0, 6),
    ('布衣+2', '', 2, 2, 600, 0, 0, 0, 0, 8, 0, 0, 0, 7),
    ('布衣+3', '', 3, 2, 1000, 0, 0, 0, 0, 10, 0, 0, 0, -1),
    ('布帽', '帽子', 0, 3, 100, 0, 0, 0, 0, 2, 0, 0, 0, 9),
    ('布帽+1', '', 1, 3, 200, 0, 0, 0, 0, 3, 0, 0, 0, 10),
    ('布帽+2', '', 2, 3, 400, 0, 0, 0, 0, 4, 0, 0, 0, 11),
    ('布帽+3', '', 3, 3, 800, 0, 0, 0, 0, 5, 0, 0, 0, -1),
    ('布鞋', '鞋子,速+1', 0, 4, 80, 0, 0, 0, 0, 1, 0, 1, 0, 13),
    ('布鞋+1', '', 1, 4, 160, 0, 0, 0, 0, 2, 0, 1, 0, 14),
    ('布鞋+2', '', 2, 4, 320, 0, 0, 0, 0, 3, 0, 1, 0, 15),
    ('布鞋+3', '', 3, 4, 640, 0, 0, 0, 0, 4, 0, 1, 0, -1),
    ('玉佩', '饰品', 0, 5, 300, 0, 0, 0, 0, 2, 2, 0, 0, 17),
    ('玉佩+1', '', 1, 5, 600, 0, 0, 0, 0, 3, 3, 0, 0, 18),
    ('玉佩+2', '', 2, 5, 1000, 0, 0, 0, 0, 4, 4, 0, 0, 19),
    ('玉佩+3', '', 3, 5, 1500, 0, 0, 0, 0, 5, 5, 0, 0, -1),
    ('金创药', '恢复气血100', 0, 0, 50, 100, 0, 0, 0, 0, 0, 0, 0, -1),
    ('回气丹', '恢复气力50', 1, 0, 60, 0, 50, 0, 0, 0, 0, 0, 0, -1),
]

# Skills of /magic.bin: name, description, icon, needed level, damage, reach of the skill slot it
# triggers, qi cost, heal percent, qi restored, price, stage values 1 to 3, summoned animation, its
# damage, summon count.
SKILLS = [
    ('回春术', '恢复三成气血', 0, 1, 0, 0, 10, 30, 0, 300, 400, 600, 800, 0, 0, 0),
    ('剑气', '召出剑气攻敌', 1, 2, 40, 64, 15, 0, 0, 500, 600, 800, 1000, 5, 30, 1),
]


def goods():
    data = struct.pack('>H', len(ITEMS))
    for (name, desc, icon, kind, cost, hp_restored, qi_restored, constitution, spirit, defence,
         strength, speed, level_bonus, upgrade) in ITEMS:
        data += utf(name) + utf(desc) + struct.pack('>bbib', icon, kind, cost, 0)
        data += struct.pack('>hhhhhh', hp_restored, qi_restored, constitution, spirit, defence, strength)
        data += struct.pack('>bb', speed, level_bonus) + struct.pack('>hhhhh', 0, 0, 0, 0, upgrade)
    return data


def magic():
    data = struct.pack('>B', 0) + struct.pack('>H', len(SKILLS))
    for (name, desc, icon, level, damage, reach, cost, heal, qi, price, v1, v2, v3, anim, param,
         count) in SKILLS:
        data += utf(name) + utf(desc) + struct.pack('>bhbb', icon, level, damage, reach)
        data += struct.pack('>hhhhhhhh', cost, 0, heal, qi, price, v1, v2, v3)
        data += struct.pack('>bbb', anim, param, count)
    return data


def midi(notes, program):
    """A format 0 MIDI file playing notes (key, ticks) one after another."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, program])
    for key, ticks in notes:
        track += bytes([0, 0x90, key, 90]) + bytes([ticks, 0x80, key, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track))
            + track)


SOUNDS = [midi([(60, 48), (64, 48), (67, 48), (72, 96)], 0)] * 6 + [
    midi([(72, 48), (67, 48), (64, 48), (60, 96)], 0)]

# Image id -> (width, height) of the placeholders.
IMAGES = {
    0: (7, 8), 2: (160, 80), 4: (240, 320), 5: (240, 320), 6: (47, 84), 7: (39, 29),
    8: (39, 145), 9: (60, 80), 10: (60, 80), 11: (60, 80), 12: (60, 80), 13: (60, 80),
    14: (240, 30), 15: (240, 30), 16: (39, 116), 17: (39, 116), 18: (39, 116), 19: (39, 116),
    20: (39, 116), 21: (39, 116), 23: (143, 18), 26: (240, 320), 38: (91, 11), 39: (91, 11),
    40: (240, 40), 41: (240, 320), 42: (39, 95), 43: (212, 120), 44: (18, 90), 45: (39, 116),
    46: (128, 16), 47: (64, 20), 48: (240, 29), 49: (120, 20), 50: (31, 32), 52: (255, 16),
    53: (135, 16),
}


# Animations of /a.bin by id: sprite files (ResourceNames.spriteFiles) shown one after another;
# an id without files has flag 1 (no images).
ANIMS = {0: [34], 1: [1], 2: [2], 3: [67], 4: [33], 5: [60], 6: [32], 7: [31], 8: [30], 9: [68]}
ANIM_COUNT = 29
# Sprite file index -> size of its placeholder.
SPRITES = {34: (24, 32), 1: (24, 20), 2: (24, 20), 67: (16, 32), 33: (24, 32), 60: (24, 24),
           32: (24, 32), 31: (24, 32), 30: (24, 32), 68: (24, 24)}
SPRITE_FILES = {1: 'she.png', 2: 'bian_fu.png', 30: 'npc_4.png', 31: 'npc_3.png', 32: 'npc_2.png',
                33: 'npc_1.png', 34: 'huai_jin.png', 60: 'guang_2.png', 67: 'door.png',
                68: 'cun_chu.png'}
# Tilesets of ResourceNames.sceneTilesets[scene]: plane 0 draws from DEMOchutu2.png, plane 1 from
# DEMOchutu.png; four 16 px tiles each, one colour a tile.
TILESETS = {'DEMOchutu2.png': [(60, 110, 50), (140, 120, 80), (50, 90, 140), (90, 90, 90)],
            'DEMOchutu.png': [(110, 70, 40), (70, 70, 70), (30, 60, 30), (150, 150, 60)]}

PLAYER, MONSTER, DOOR, TALKER, SHOPKEEPER, MASTER, LOTTERY, SAVE_POINT = range(8)
WALL = 1  # collision value listed by each scene


def event(kind, x, y, anim, param, extra=()):
    """size, 2 bytes, type, 6 bytes, the four arguments, then the type's own shorts."""
    tail = b''.join(struct.pack('>h', v) for v in extra)
    return (struct.pack('>HHi', 16 + len(tail), 0, kind) + bytes(6)
            + struct.pack('>hhhh', x, y, anim, param) + tail)


# Scenes: size in cells, wall cells, animations to load, events.
SCENES = [
    {'cols': 30, 'rows': 30, 'walls': [(12, c) for c in range(5, 16)],
     'anims': [0, 1, 2, 3, 4, 6, 7, 8, 9],
     'events': [event(PLAYER, 120, 160, 0, 0),
                event(MONSTER, 200, 300, 1, 1), event(MONSTER, 320, 200, 2, 1),
                event(MONSTER, 360, 360, 1, 2),
                event(DOOR, 440, 240, 3, 0, (1, 48, 240, 0)),
                event(TALKER, 60, 120, 4, 0, (1, 0, 1)),
                event(SHOPKEEPER, 180, 100, 6, 0, (20, 21, 0, 4, 8, 12, 16)),
                event(MASTER, 260, 100, 7, 0, (0, 1)),
                event(LOTTERY, 60, 60, 8, 0),
                event(SAVE_POINT, 120, 60, 9, 0)]},
    {'cols': 20, 'rows': 20, 'walls': [], 'anims': [0, 2, 3],
     'events': [event(PLAYER, 48, 240, 0, 1), event(MONSTER, 200, 160, 2, 2),
                event(DOOR, 20, 240, 3, 0, (0, 400, 240, 0))]},
]


def scene_record(scene):
    data = struct.pack('>B', 1) + struct.pack('>b', WALL)
    data += struct.pack('>H', len(scene['anims'])) + b''.join(struct.pack('>H', a) for a in scene['anims'])
    data += struct.pack('>H', len(scene['events'])) + b''.join(scene['events'])
    return data + b'\0'  # no layers


def planes(scene):
    """Ground, walls over it, then the collision plane (bytes): one cell per 16 x 16 pixels."""
    cols, rows = scene['cols'], scene['rows']
    walls = set(scene['walls'])
    walls |= {(r, c) for r in range(rows) for c in range(cols) if r in (0, rows - 1) or c in (0, cols - 1)}
    data = struct.pack('>B', 3)
    for plane in range(3):
        data += struct.pack('>bhhbb', 0, cols, rows, 16, 16)
        for r in range(rows):
            for c in range(cols):
                wall = (r, c) in walls
                if plane == 0:
                    data += struct.pack('>h', 1 if (r // 4 + c // 4) % 2 else 2)
                elif plane == 1:
                    data += struct.pack('>h', 1 if wall else 0)
                else:
                    data += struct.pack('>b', WALL + 1 if wall else 0)
    return data


def anim(i):
    files = ANIMS.get(i, [])
    return struct.pack('>HBB', i, 0 if files else 1, len(files)) + b''.join(struct.pack('>h', f) for f in files)


def area_map():
    """3 x 3 cells of image 46, one byte each: scene 0 at (0, 0), scene 1 at (0, 1)."""
    return struct.pack('>bbhhhh', 0, 1, 0, 0, 3, 3) + bytes([1, 2, 0, 0, 0, 0, 0, 0, 0])


def colour(n):
    return (40 + n * 67 % 200, 40 + n * 131 % 200, 40 + n * 29 % 200)


def main():
    write('s.bin', struct.pack('>H', len(STRINGS)) + b''.join(utf(s) for s in STRINGS))
    write('goods.bin', goods())
    write('magic.bin', magic())
    write('sd.bin', indexed(SOUNDS))
    for image_id, (w, h) in IMAGES.items():
        # The slot bar (48) is a frame drawn over the quick-slot icons: wholly see-through.
        write('img/%d.png' % image_id, png(w, h, [colour(image_id) + ((0,) if image_id == 48 else ())]))
    write('c.bin', indexed([scene_record(s) for s in SCENES]))
    write('p0.bin', indexed([planes(s) for s in SCENES]))
    write('a.bin', indexed([anim(i) for i in range(ANIM_COUNT)]))
    write('sm_0.bin', area_map())
    for index, (w, h) in SPRITES.items():
        write(SPRITE_FILES[index], png(w, h, [colour(index + 7)]))
    for name, tiles in TILESETS.items():
        write(name, png(16 * len(tiles), 16, tiles))


if __name__ == '__main__':
    main()
