package evia.paradigma;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tiny x86-64 assembler covering exactly the instructions the {@link NativeCompiler} emits. It writes machine code
 * into a byte buffer, resolves label references with rel32 fixups, and can lay out memory (globals, constants,
 * strings, buffers) either in the file image or in a zero-filled block appended after it.
 */
final class NativeAsm {

    static final int RAX = 0, RCX = 1, RDX = 2, RBX = 3, RSP = 4, RBP = 5, RSI = 6, RDI = 7;
    static final int R8 = 8, R9 = 9, R10 = 10, R11 = 11, R12 = 12, R13 = 13, R14 = 14, R15 = 15;

    /* Condition codes for SETcc and Jcc. */
    static final int O = 0, B = 2, AE = 3, E = 4, NE = 5, BE = 6, A = 7, P = 10, NP = 11, L = 12, GE = 13, LE = 14, G = 15;

    final ByteArrayOutputStream code = new ByteArrayOutputStream();
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final Map<String, Integer> codeLabels = new HashMap<>();
    private final Map<String, Integer> dataLabels = new HashMap<>();
    /** A rel32 slot at code offset {@code at}, patched at link time with the distance to {@code label}. */
    private record Fixup(int at, String label) {}
    private final List<Fixup> fixups = new ArrayList<>();
    private int bss;
    private final Map<String, Long> bssLabels = new HashMap<>();
    private int unique;

    /**
     * Creates a fresh internal label, unique within this assembler.
     */
    String newLabel(String hint) {
        return "." + hint + unique++;
    }

    int here() {
        return code.size();
    }

    void label(String name) {
        if (codeLabels.put(name, code.size()) != null)
            throw new IllegalStateException("label defined twice: " + name);
    }

    void dataLabel(String name) {
        if (dataLabels.put(name, data.size()) != null)
            throw new IllegalStateException("data defined twice: " + name);
    }

    void dataAlign(int n) {
        // n must be positive; n = 0 throws ArithmeticException.
        while (data.size() % n != 0)
            data.write(0);
    }

    void data64(long v) {
        // Little-endian, lowest byte first.
        for (int i = 0; i < 8; i++)
            data.write((int) (v >>> (8 * i)));
    }

    void dataBytes(byte[] b) {
        data.writeBytes(b);
    }

    /**
     * Reserves {@code size} zero-initialised bytes in the BSS segment (mapped by the kernel) under a label.
     */
    void bss(String name, long size) {
        // Each reservation starts on a 16-byte boundary, e.g. a running total of 20 becomes 32
        // before the label is recorded.
        bss = (bss + 15) & ~15;
        bssLabels.put(name, (long) bss);
        bss += (int) size;
    }

    boolean isData(String name) {
        return dataLabels.containsKey(name) || bssLabels.containsKey(name);
    }

    private void b(int x) {
        code.write(x & 255);
    }

    private void d32(int v) {
        for (int i = 0; i < 4; i++)
            b(v >>> (8 * i));
    }

    private void rex(boolean w, int reg, int index, int base) {
        // REX is 0100WRXB: W selects 64-bit operand size, and R, X and B carry bit 3 of the ModRM
        // reg, SIB index and base/rm registers, whose low three bits go in ModRM.
        b(0x40 | (w ? 8 : 0) | ((reg & 8) != 0 ? 4 : 0) | ((index & 8) != 0 ? 2 : 0) | ((base & 8) != 0 ? 1 : 0));
    }

    /**
     * Emits a REX prefix only when one is needed (REX.W=1, or an extended register in use).
     */
    private void rexOpt(boolean w, int reg, int base) {
        // Without REX.W or a register 8-15 the prefix can be dropped, because registers 0-7 encode
        // fully in ModRM.
        if (w || reg >= 8 || base >= 8)
            rex(w, reg, 0, base);
    }

    /**
     * ModRM/SIB for a [base + disp32] operand. Handles rsp's SIB requirement.
     */
    private void memOperand(int reg, int base, int disp) {
        // Always mod=10 with a disp32, even for displacement 0, so rbp and r13 as base never fall
        // into the no-base or rip-relative forms.
        b(0x80 | ((reg & 7) << 3) | (base & 7));
        // A low register field of 4 (rsp or r12) in rm means "SIB follows", so both bases need the
        // SIB byte.
        if ((base & 7) == 4)
            b(0x24); /* SIB: no index, base=rsp */
        d32(disp);
    }

    private void regOperand(int reg, int rm) {
        b(0xC0 | ((reg & 7) << 3) | (rm & 7));
    }

    void movImm(int r, long v) {
        rex(true, 0, 0, r);
        b(0xB8 + (r & 7));
        for (int i = 0; i < 8; i++)
            b((int) (v >>> (8 * i)));
    }

    void mov(int dst, int src) {
        rex(true, src, 0, dst);
        b(0x89);
        regOperand(src, dst);
    }

    void load(int dst, int base, int disp) {
        rex(true, dst, 0, base);
        b(0x8B);
        memOperand(dst, base, disp);
    }

    void store(int base, int disp, int src) {
        rex(true, src, 0, base);
        b(0x89);
        memOperand(src, base, disp);
    }

    void load8(int dst, int base, int disp) {
        rex(true, dst, 0, base);
        b(0x0F);
        b(0xB6);
        memOperand(dst, base, disp);
    }

    void store8(int base, int disp, int src) {
        // The REX byte is always emitted, even as a bare 0x40, so byte registers 4-7 mean
        // spl/bpl/sil/dil rather than ah/ch/dh/bh.
        rex(false, src, 0, base);
        b(0x88);
        memOperand(src, base, disp);
    }

    void lea(int dst, int base, int disp) {
        rex(true, dst, 0, base);
        b(0x8D);
        memOperand(dst, base, disp);
    }

    void leaLabel(int dst, String label) {
        rex(true, dst, 0, 0);
        b(0x8D);
        // mod=00 with rm=101 is rip-relative in 64-bit mode, so no base register is encoded.
        b(((dst & 7) << 3) | 5); /* [rip + disp32] */
        // The fixup points at the disp32 field, which is the last field of this instruction.
        fixups.add(new Fixup(code.size(), label));
        d32(0);
    }

    private void alu(int op, int dst, int src) {
        rex(true, src, 0, dst);
        b(op);
        regOperand(src, dst);
    }

    void add(int dst, int src) {
        alu(0x01, dst, src);
    }

    void sub(int dst, int src) {
        alu(0x29, dst, src);
    }

    void and(int dst, int src) {
        alu(0x21, dst, src);
    }

    void or(int dst, int src) {
        alu(0x09, dst, src);
    }

    void xor(int dst, int src) {
        alu(0x31, dst, src);
    }

    void cmp(int a, int bReg) {
        alu(0x39, a, bReg);
    }

    void test(int a, int bReg) {
        alu(0x85, a, bReg);
    }

    /* reg, imm32 via /0 and /5 on 81 */
    void addImm(int r, int imm) {
        // The imm32 is sign-extended to 64 bits.
        rex(true, 0, 0, r);
        b(0x81);
        regOperand(0, r);
        d32(imm);
    }

    void subImm(int r, int imm) {
        rex(true, 0, 0, r);
        b(0x81);
        regOperand(5, r);
        d32(imm);
    }

    void imul(int dst, int src) {
        // The 0F AF form puts dst in reg and src in rm, the reverse of the 89-style ALU ops, so
        // the REX roles swap.
        rex(true, dst, 0, src);
        b(0x0F);
        b(0xAF);
        regOperand(dst, src);
    }

    /**
     * Sign-extends rax into rdx:rax; needed before idiv, which divides the 128-bit rdx:rax.
     */
    void cqo() {
        b(0x48);
        b(0x99);
    }

    private void group3(int ext, int r) {
        rex(true, 0, 0, r);
        b(0xF7);
        regOperand(ext, r);
    }

    void idiv(int r) {
        // Quotient goes to rax and remainder to rdx.
        group3(7, r);
    }

    void neg(int r) {
        group3(3, r);
    }

    void not(int r) {
        group3(2, r);
    }

    /**
     * The count comes from CL, masked to 6 bits for 64-bit shifts.
     */
    private void shiftCl(int ext, int r) {
        rex(true, 0, 0, r);
        b(0xD3);
        regOperand(ext, r);
    }

    void shlCl(int r) {
        shiftCl(4, r);
    }

    void shrCl(int r) {
        shiftCl(5, r);
    }

    void sarCl(int r) {
        shiftCl(7, r);
    }

    /**
     * SETcc writes only AL, so the movzx clears any stale upper bits of rax.
     */
    void setcc(int cc) { /* to AL, then zero-extended into RAX */
        b(0x0F);
        b(0x90 | cc);
        b(0xC0);
        b(0x48);
        b(0x0F);
        b(0xB6);
        b(0xC0);
    }

    void setccCl(int cc) { /* to CL */
        b(0x0F);
        b(0x90 | cc);
        b(0xC1);
    }

    void andAlCl() {
        // Combines a flag result in AL with one in CL, leaving it only in AL; movzxRaxAl widens
        // it.
        b(0x20);
        b(0xC8);
    }

    void orAlCl() {
        b(0x08);
        b(0xC8);
    }

    void movzxRaxAl() {
        b(0x48);
        b(0x0F);
        b(0xB6);
        b(0xC0);
    }

    void push(int r) {
        // 0x41 is REX.B for r8-r15; push and pop default to 64 bits, so no REX.W is needed.
        if (r >= 8)
            b(0x41);
        b(0x50 + (r & 7));
    }

    void pop(int r) {
        if (r >= 8)
            b(0x41);
        b(0x58 + (r & 7));
    }

    void ret() {
        b(0xC3);
    }

    void syscall() {
        b(0x0F);
        b(0x05);
    }

    void jmp(String label) {
        b(0xE9);
        fixups.add(new Fixup(code.size(), label));
        d32(0);
    }

    void jcc(int cc, String label) {
        b(0x0F);
        b(0x80 | cc);
        fixups.add(new Fixup(code.size(), label));
        d32(0);
    }

    void call(String label) {
        b(0xE8);
        fixups.add(new Fixup(code.size(), label));
        d32(0);
    }

    /* XMM ↔ GPR, and scalar double ops. xmm index uses ModRM's reg field. */
    void movqXmmFromReg(int xmm, int r) { // movq xmm, r64
        // The 66 prefix must come before REX, which must sit right before the 0F opcode.
        b(0x66);
        rex(true, xmm, 0, r);
        b(0x0F);
        b(0x6E);
        regOperand(xmm, r);
    }

    void movqRegFromXmm(int r, int xmm) { // movq r64, xmm
        b(0x66);
        rex(true, xmm, 0, r);
        b(0x0F);
        b(0x7E);
        regOperand(xmm, r);
    }

    private void sse(int prefix, int op, int dst, int src) {
        // The mandatory prefix precedes REX for the same reason.
        b(prefix);
        rexOpt(false, dst, src);
        b(0x0F);
        b(op);
        regOperand(dst, src);
    }

    void addsd(int d, int s) {
        sse(0xF2, 0x58, d, s);
    }

    void mulsd(int d, int s) {
        sse(0xF2, 0x59, d, s);
    }

    void subsd(int d, int s) {
        sse(0xF2, 0x5C, d, s);
    }

    void divsd(int d, int s) {
        sse(0xF2, 0x5E, d, s);
    }

    void sqrtsd(int d, int s) {
        sse(0xF2, 0x51, d, s);
    }

    void ucomisd(int a, int bReg) {
        // Unordered (NaN) operands set ZF, PF and CF together, so results are tested with the
        // unsigned-style conditions plus P/NP.
        sse(0x66, 0x2E, a, bReg);
    }

    void cvtsi2sd(int xmm, int r) { // int64 → double
        b(0xF2);
        rex(true, xmm, 0, r);
        b(0x0F);
        b(0x2A);
        regOperand(xmm, r);
    }

    /**
     * Out-of-range and NaN inputs yield 0x8000000000000000.
     */
    void cvttsd2si(int r, int xmm) { // double → int64 (truncate)
        b(0xF2);
        rex(true, r, 0, xmm);
        b(0x0F);
        b(0x2C);
        regOperand(r, xmm);
    }

    /**
     * {@code rax = rax % rcx} with both registers holding raw double bits: a full x87 {@code fprem} loop (handles any
     * operand sizes) through a stack scratch.
     */
    void fmodRaxRcx() {
        /* transfer through the stack into x87 st0 (dividend) and st1 (divisor) */
        subImm(RSP, 16);
        // The divisor is loaded first so that after the second fld it sits in st1 under the
        // dividend.
        store(RSP, 0, RCX); /* [rsp] = divisor */
        store(RSP, 8, RAX); /* [rsp+8] = dividend */
        b(0xDD);
        memOperand(0, RSP, 0); /* fld [rsp] → st0 = divisor */
        b(0xDD);
        memOperand(0, RSP, 8); /* fld [rsp+8] → st0 = dividend, st1 = div */
        String again = newLabel("fprem");
        label(again);
        b(0xD9);
        // fprem reduces only partially per pass; its result keeps the dividend's sign.
        b(0xF8); /* fprem */
        b(0xDF);
        b(0xE0); /* fnstsw ax */
        b(0xF6);
        b(0xC4);
        // C2 is bit 10 of the status word, i.e. bit 2 of AH; it stays set while reduction is
        // incomplete.
        b(0x04); /* test ah, 0x04 (C2) */
        jcc(NE, again); /* jnz */
        b(0xDD);
        memOperand(3, RSP, 8); /* fstp qword [rsp+8] — store the remainder and pop */
        b(0xDD);
        // Popping the divisor leaves the x87 stack empty, so repeated calls do not fill its eight
        // slots.
        b(0xD8); /* fstp st0 — pop the divisor */
        load(RAX, RSP, 8);
        // The 16-byte scratch keeps rsp's alignment modulo 16 unchanged.
        addImm(RSP, 16);
    }

    /**
     * The layout a finished image needs.
     */
    record Linked(byte[] code, byte[] data, long bssSize, long entry) {}

    /**
     * Resolves every label and produces the final byte arrays. Code is placed at {@code codeAddr}, initialised data at
     * {@code dataAddr}, and the zero-filled BSS block follows the data.
     */
    Linked link(long codeAddr, long dataAddr, String entry) {
        byte[] codeBytes = code.toByteArray();
        byte[] dataBytes = data.toByteArray();
        // BSS begins at the next 16-byte boundary after data, e.g. 20 data bytes put it at
        // dataAddr + 32.
        long bssAddr = dataAddr + ((dataBytes.length + 15) & ~15);
        for (Fixup f : fixups) {
            long target;
            // Code labels are tried first, then data, then BSS, so a name defined in more than one
            // space resolves to the first.
            if (codeLabels.containsKey(f.label()))
                target = codeAddr + codeLabels.get(f.label());
            else if (dataLabels.containsKey(f.label()))
                target = dataAddr + dataLabels.get(f.label());
            else if (bssLabels.containsKey(f.label()))
                target = bssAddr + bssLabels.get(f.label());
            else
                throw new IllegalStateException("undefined label " + f.label());
            // Valid only because every fixup's disp32 is the last field of its instruction, so its
            // end is where the CPU measures from.
            long rel = target - (codeAddr + f.at() + 4); /* rel32 measured from end of the operand */
            // The distance must fit a signed 32-bit field.
            if (rel != (int) rel)
                throw new IllegalStateException("jump too far: " + f.label());
            for (int i = 0; i < 4; i++)
                codeBytes[f.at() + i] = (byte) (rel >>> (8 * i));
        }
        Integer entryOff = codeLabels.get(entry);
        if (entryOff == null)
            throw new IllegalStateException("no entry point " + entry);
        // The memory size also covers the padding between the end of data and the 16-aligned BSS
        // start: 20 data bytes plus 48 BSS bytes gives 12 + 48 = 60.
        long bssTotal = ((dataBytes.length + 15) & ~15) - dataBytes.length + bss;
        return new Linked(codeBytes, dataBytes, bssTotal, codeAddr + entryOff);
    }
}
