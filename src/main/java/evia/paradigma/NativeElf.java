package evia.paradigma;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a minimal statically-linked ELF64 executable for x86-64 Linux: a read+execute PT_LOAD segment holding the
 * headers and the machine code, and a read+write PT_LOAD segment holding the initialised data followed by the
 * zero-filled BSS. The data's virtual address is congruent to its file offset modulo the page size, as the loader
 * requires.
 */
final class NativeElf {

    static final long BASE = 0x400000L; // where the image is mapped
    private static final int PAGE = 0x1000;
    /**
     * 64 + 2 * 56 = 176, so code starts at file offset 176.
     */
    private static final int HEADERS = 64 + 2 * 56; // ELF header + two program headers

    private NativeElf() {}

    /**
     * The virtual address at which code is mapped, {@code HEADERS} bytes into the first segment.
     */
    static long codeAddr() {
        // The first segment maps file offset 0 at BASE, so a file offset maps to BASE plus that
        // offset.
        return BASE + HEADERS;
    }

    /**
     * The virtual address at which initialised data is mapped: on a page past the code, congruent to its file offset
     * modulo the page size.
     */
    static long dataAddr(int codeSize) {
        long fileOff = align(HEADERS + codeSize, 16);
        // The extra page keeps data off the last code page. With a codeSize of 100: fileOff = 288,
        // 0x400120 rounds up to 0x401000, and adding 0x1000 and 0x120 gives 0x402120.
        return align(BASE + fileOff, PAGE) + PAGE + (fileOff % PAGE);
    }

    /**
     * Lays out an executable from the linked image: headers and code in the first segment, then the data segment,
     * whose memory size extends past its file bytes to cover the zero-filled BSS, so BSS needs no file bytes at all.
     */
    static byte[] write(NativeAsm.Linked linked) {
        // This must match the offset computed in dataAddr, or data would not land where labels
        // were resolved.
        long fileOffData = align(HEADERS + linked.code().length, 16);
        long dataAddr = dataAddr(linked.code().length);
        int size = (int) (fileOffData + linked.data().length);
        // The buffer is zero-filled, so padding between code and data is zeros.
        ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        /* ELF header */
        buf.put(new byte[]{0x7f, 'E', 'L', 'F', 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        buf.putShort((short) 2); // ET_EXEC
        buf.putShort((short) 62); // EM_X86_64
        buf.putInt(1); // e_version
        buf.putLong(linked.entry()); // e_entry
        buf.putLong(64); // e_phoff
        buf.putLong(0); // e_shoff (no sections)
        buf.putInt(0); // e_flags
        buf.putShort((short) 64); // e_ehsize
        buf.putShort((short) 56); // e_phentsize
        buf.putShort((short) 2); // e_phnum
        buf.putShort((short) 64); // e_shentsize
        buf.putShort((short) 0); // e_shnum
        buf.putShort((short) 0); // e_shstrndx
        /* PT_LOAD: code, read+execute */
        segment(buf, 5, 0, BASE, HEADERS + linked.code().length, HEADERS + linked.code().length);
        /* PT_LOAD: data (file bytes) + bss (memsize-only, read+write) */
        segment(buf, 6, fileOffData, dataAddr, linked.data().length,
                linked.data().length + linked.bssSize());
        // The ELF header and two program headers end exactly at HEADERS.
        buf.position(HEADERS);
        buf.put(linked.code());
        buf.position((int) fileOffData);
        buf.put(linked.data());
        return buf.array();
    }

    private static void segment(ByteBuffer buf, int flags, long off, long addr, long fileSize, long memSize) {
        buf.putInt(1); // PT_LOAD
        // Callers pass 5 (R+X) or 6 (R+W): PF_X=1, PF_W=2, PF_R=4.
        buf.putInt(flags); // PF_R/W/X
        buf.putLong(off);
        buf.putLong(addr);
        buf.putLong(addr); // p_paddr
        buf.putLong(fileSize);
        buf.putLong(memSize);
        // The loader needs p_vaddr congruent to p_offset modulo this value.
        buf.putLong(PAGE); // p_align
    }

    private static long align(long v, long a) {
        // Rounds up to a multiple of a; a must be positive.
        return ((v + a - 1) / a) * a;
    }
}
