#!/usr/bin/env python3
"""Writes src/main/resources/XX.jutf8 from tools/texts/XX.txt (line N = text id N; a literal \\n is
a line break). Format read by the game's loadText: s16 block count, per block s32 first and s32
end id, then every text as writeUTF (u16 length + UTF-8). Run from the project root."""
import os, struct

BLOCKS = [(0, 102), (102, 236), (236, 241)]

for code in ('EN', 'FR', 'IT', 'DE', 'ES'):
    src = os.path.join('tools', 'texts', code + '.txt')
    if not os.path.exists(src):
        continue
    lines = open(src, encoding='utf-8').read().split('\n')[:BLOCKS[-1][1]]
    assert len(lines) == BLOCKS[-1][1] and all(lines), src
    out = struct.pack('>h', len(BLOCKS)) + b''.join(struct.pack('>ii', a, b) for a, b in BLOCKS)
    for line in lines:
        data = line.replace('\\n', '\n').encode('utf-8')
        out += struct.pack('>H', len(data)) + data
    with open(os.path.join('src', 'main', 'resources', code + '.jutf8'), 'wb') as f:
        f.write(out)
