#!/usr/bin/env python3
"""Writes the placeholder media under src/main/resources: plain one-colour PNGs of plausible
sizes, silent one-note-free MIDI files and the two font descriptors. Run from the project root."""
import os, struct, zlib

OUT = 'src/main/resources'


def png_data(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def png(path, w, h, rgba):
    with open(os.path.join(OUT, path.lstrip('/')), 'wb') as f:
        f.write(png_data(w, h, rgba))


def midi(path):
    # format 0, one track, 96 ticks a quarter; the track holds only its end-of-track event
    track = b'\x00\xff\x2f\x00'
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    with open(os.path.join(OUT, path.lstrip('/')), 'wb') as f:
        f.write(data)


def font(path, style):
    with open(os.path.join(OUT, path.lstrip('/')), 'w') as f:
        f.write('face=PROPORTIONAL\nstyle=%s\nsize=MEDIUM\ncolor=%s\n' % style)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    png('/iplay.png', 96, 48, (255, 93, 0, 255))
    png('/licensor.png', 120, 60, (200, 200, 200, 255))
    png('/splash.png', 176, 208, (40, 60, 110, 255))
    png('/title.png', 150, 30, (255, 93, 0, 255))
    for name in ('menu', 'lose', 'split_down', 'split_up', 'win_edit', 'reward', 'beep_high', 'beep_low'):
        midi('/%s.mid' % name)
    font('/PROPORTIONAL_PLAIN_MEDIUM', ('PLAIN', 'FFFFFF'))
    font('/PROPORTIONAL_BOLD_MEDIUM', ('BOLD', 'FFBE1E'))
