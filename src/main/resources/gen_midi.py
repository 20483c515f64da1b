"""Writes the silent music: standard MIDI files with one empty track.
Run from this folder: python3 gen_midi.py"""
import struct

TRACKS = ['sound1.mid', 'LY1.mid', 'LY4.mid', 'LY5.mid', 'LY8.mid']

if __name__ == '__main__':
    # one track that only waits a quarter note and ends
    track = b'\x60\xff\x2f\x00'
    for name in TRACKS:
        with open(name, 'wb') as out:
            out.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
