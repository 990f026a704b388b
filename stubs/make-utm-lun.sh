#!/bin/sh
# Stand-in: makes FILE into a disk array's UTM LUN for the SMagent stand-in (stubs/SMagent.c):
# 1024 zero blocks of 512 bytes whose signature block, LBA 512, holds the UTM signature at byte 52,
# LUN status 0 at 0x59, the token-access LBA 16 at 0x5D and the max I/O blocks 256 at 0x61.
# Usage: sh stubs/make-utm-lun.sh FILE
set -e
mkdir -p "$(dirname "$1")"
dd if=/dev/zero of="$1" bs=512 count=1024 2>/dev/null
put()
{
    printf "$2" | dd of="$1" bs=1 seek=$((512 * 512 + $3)) conv=notrunc 2>/dev/null
}
put "$1" 'Universal Transport Mechanism LUN' 52
put "$1" '\000\000\000\020' 0x5D
put "$1" '\000\000\001\000' 0x61
