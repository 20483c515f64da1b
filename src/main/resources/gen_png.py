"""Writes the placeholder images: each a plain colour, as large as the code draws it.
Run from this folder: python3 gen_png.py"""
import struct, zlib


def png(path, width, height, rgb):
    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body))
    row = b'\0' + bytes(rgb) * width
    raw = zlib.compress(row * height)
    with open(path, 'wb') as out:
        out.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
                  + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


# name: (width, height, colour) for the images drawn whole by the logo, title and closing screens
IMAGES = {
    'gameLogo.png': (200, 120, (200, 40, 40)),
    'soundAsk.png': (240, 40, (40, 120, 200)),
    'bg.png': (240, 320, (30, 30, 60)),
    'logo51.png': (24, 24, (220, 220, 60)),
    'logo52.png': (24, 24, (60, 220, 220)),
    'logo.png': (240, 320, (60, 30, 30)),
    'more.png': (240, 320, (30, 60, 30)),
    'last.png': (240, 320, (60, 60, 30)),
    'backline.png': (240, 20, (120, 120, 120)),
}
for i in range(6):
    IMAGES['logo%d.png' % i] = (24, 24, (40 * i, 200, 100))

if __name__ == '__main__':
    for name, (w, h, c) in IMAGES.items():
        png(name, w, h, c)
