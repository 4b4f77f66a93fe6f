#!/usr/bin/env python3
"""Writes src/main/assets/UnicodeToPinYin.dat, the table util/Unicode2Pinyin reads: 6834 entries sorted by code,
each the character's two UTF-16 bytes (big-endian), its toneless pinyin in ASCII, then a zero byte.
Readings come from pinyin4j's unicode_to_hanyu_pinyin.txt (Maven Central com.belerweb:pinyin4j:2.5.1), first reading
of each character: every GB2312 hanzi, then the lowest other CJK codes to fill the table's 6834 rows.
Usage: tools/pinyin-dat.py path/to/pinyin4j-2.5.1.jar"""
import re, sys, zipfile
text = zipfile.ZipFile(sys.argv[1]).read('pinyindb/unicode_to_hanyu_pinyin.txt').decode('utf-8')
readings = {}
for code, values in re.findall(r'^([0-9A-F]{4}) \(([^)]*)\)', text, re.M):
    first = re.sub(r'[^a-z]', '', values.split(',')[0].replace('u:', 'v'))
    if first and first != 'none':
        readings[int(code, 16)] = first
def gb2312(c):
    try:
        b = chr(c).encode('gb2312')
        return len(b) == 2 and b[0] >= 0xB0
    except UnicodeEncodeError:
        return False
chosen = {c for c in readings if gb2312(c)}
chosen |= set(sorted(c for c in readings if c not in chosen)[:6834 - len(chosen)])
assert len(chosen) == 6834, len(chosen)
with open('src/main/assets/UnicodeToPinYin.dat', 'wb') as out:
    for c in sorted(chosen):
        out.write(c.to_bytes(2, 'big') + readings[c].encode('ascii') + b'\0')
