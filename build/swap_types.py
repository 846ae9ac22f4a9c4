#!/usr/bin/env python3
"""Swaps resource types 1 and 7 in a packaged .ap_ (zip), in place.

Debian's aapt always gives type 1 to "attr", while R.java has drawable at 0x7f01. public.xml pins
drawable at 0x7f07; this step swaps the two types back: in resources.arsc the type names, the type
ids of the type-spec and type chunks, and every reference; in each binary XML the resource map,
the attribute values and the CDATA values.
"""
import struct
import sys
import zipfile

A, B = 0x7F010000, 0x7F070000


def ref(v):
    """0x7f01xxxx <-> 0x7f07xxxx; other values as they are."""
    if v & 0xFFFF0000 == A:
        return B | (v & 0xFFFF)
    if v & 0xFFFF0000 == B:
        return A | (v & 0xFFFF)
    return v


def swap_u32(buf, at):
    struct.pack_into("<I", buf, at, ref(struct.unpack_from("<I", buf, at)[0]))


def swap_value(buf, at):
    """A Res_value at [at]: size u16, res0 u8, type u8, data u32; references and attributes swap."""
    if buf[at + 3] in (0x01, 0x02, 0x07):
        swap_u32(buf, at + 4)


def arsc(buf):
    pkg = struct.unpack_from("<HHI", buf, 12)  # after the table header: the global string pool
    at = 12 + pkg[2]
    while at < len(buf):
        ctype, hsize, size = struct.unpack_from("<HHI", buf, at)
        if ctype == 0x0200:
            package(buf, at, hsize, size)
        at += size


def package(buf, start, hsize, size):
    type_strings = struct.unpack_from("<I", buf, start + 268)[0]
    pool = start + type_strings
    count, _, _, _, _ = struct.unpack_from("<IIIII", buf, pool + 8)
    offsets = pool + struct.unpack_from("<H", buf, pool + 2)[0]
    if count >= 7:
        o1, o7 = struct.unpack_from("<I", buf, offsets)[0], struct.unpack_from("<I", buf, offsets + 24)[0]
        struct.pack_into("<I", buf, offsets, o7)
        struct.pack_into("<I", buf, offsets + 24, o1)
    at = start + hsize
    while at < start + size:
        ctype, chsize, csize = struct.unpack_from("<HHI", buf, at)
        if ctype in (0x0201, 0x0202) and buf[at + 8] in (1, 7):
            buf[at + 8] = 8 - buf[at + 8]
        if ctype == 0x0201:
            entries(buf, at, chsize)
        at += csize


def entries(buf, start, hsize):
    count, entries_start = struct.unpack_from("<II", buf, start + 12)
    for i in range(count):
        off = struct.unpack_from("<I", buf, start + hsize + 4 * i)[0]
        if off == 0xFFFFFFFF:
            continue
        e = start + entries_start + off
        esize, flags = struct.unpack_from("<HH", buf, e)
        if not flags & 0x0001:
            swap_value(buf, e + esize)
            continue
        swap_u32(buf, e + 8)  # parent
        n = struct.unpack_from("<I", buf, e + 12)[0]
        m = e + esize
        for _ in range(n):
            swap_u32(buf, m)  # map key
            swap_value(buf, m + 4)
            m += 12


def xml(buf):
    at = struct.unpack_from("<H", buf, 2)[0]
    while at < len(buf):
        ctype, hsize, size = struct.unpack_from("<HHI", buf, at)
        if ctype == 0x0180:
            for p in range(at + hsize, at + size, 4):
                swap_u32(buf, p)
        elif ctype == 0x0102:
            ext = at + hsize
            astart, asize, acount = struct.unpack_from("<HHH", buf, ext + 8)
            for k in range(acount):
                swap_value(buf, ext + astart + k * asize + 12)
        elif ctype == 0x0104:
            swap_value(buf, at + hsize + 4)
        at += size


def main(path):
    with zipfile.ZipFile(path) as z:
        items = [(i, bytearray(z.read(i))) for i in z.infolist()]
    for info, data in items:
        if info.filename == "resources.arsc":
            arsc(data)
        elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
            xml(data)
    with zipfile.ZipFile(path, "w") as z:
        for info, data in items:
            z.writestr(info, bytes(data))


if __name__ == "__main__":
    main(sys.argv[1])
