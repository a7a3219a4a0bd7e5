/*
 * Decrypts a hex string made by a three-key, DES-style block scheme and returns the recovered
 * text. strDecode splits each key into 64-bit key blocks with getKeyBlocks and strToBits, and
 * generateKeys turns each key block into sixteen 48-bit round keys. Each 16-hex-digit cipher block
 * then goes through decryptBlock once per key block, and appendChars turns its 64 bits back into
 * up to four characters. Bits are held as int arrays of 0s and 1s, high bit first. The static
 * tables are only read, so no state is kept between calls.
 */
package com.je.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 解密前端以三个密钥加密的参数。与前端常用的 des.js（strEnc/strDec）算法一致：
 * <ul>
 * <li>明文每 4 个字符为一组，每个字符 16 位，组成 64 位的数据块；</li>
 * <li>每个密钥也按 4 个字符一段分成若干个 64 位的子密钥；</li>
 * <li>加密时依次用第一、二、三个密钥的各子密钥做 DES 运算，密文为每块 16 位的十六进制串；</li>
 * <li>解密按相反的顺序进行。</li>
 * </ul>
 */
public class Encrypt {

    /**
     * Each round key takes the 48 bits at these positions of the rotated 56-bit key, so every
     * entry must stay below 56.
     */
    private static final int[] PC2 = {
            13, 16, 10, 23, 0, 4, 2, 27, 14, 5, 20, 9, 22, 18, 11, 3, 25, 7, 15, 6, 26, 19, 12, 1,
            40, 51, 30, 36, 46, 54, 29, 39, 50, 44, 32, 47, 43, 48, 38, 55, 33, 52, 45, 41, 49, 35, 28, 31};

    /**
     * Left rotation per round for each 28-bit key half; the counts add up to 28, so both halves
     * are back in place after round 16.
     */
    private static final int[] SHIFTS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};

    /**
     * Bit i of the result is bit FP[i] of the pre-output, which is the right half followed by the
     * left half.
     */
    private static final int[] FP = {
            39, 7, 47, 15, 55, 23, 63, 31, 38, 6, 46, 14, 54, 22, 62, 30,
            37, 5, 45, 13, 53, 21, 61, 29, 36, 4, 44, 12, 52, 20, 60, 28,
            35, 3, 43, 11, 51, 19, 59, 27, 34, 2, 42, 10, 50, 18, 58, 26,
            33, 1, 41, 9, 49, 17, 57, 25, 32, 0, 40, 8, 48, 16, 56, 24};

    private static final int[] P = {
            15, 6, 19, 20, 28, 11, 27, 16, 0, 14, 22, 25, 4, 17, 30, 9,
            1, 7, 23, 13, 31, 26, 2, 8, 18, 12, 29, 5, 21, 10, 3, 24};

    /**
     * Eight tables of 4 rows by 16 columns, each entry a 4-bit value; sBoxPermute uses table m for
     * the m-th 6-bit group.
     */
    private static final int[][][] S = {
            {{14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7},
                    {0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8},
                    {4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0},
                    {15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13}},
            {{15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10},
                    {3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5},
                    {0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15},
                    {13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9}},
            {{10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8},
                    {13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1},
                    {13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7},
                    {1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12}},
            {{7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15},
                    {13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9},
                    {10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4},
                    {3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14}},
            {{2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9},
                    {14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6},
                    {4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14},
                    {11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3}},
            {{12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11},
                    {10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8},
                    {9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6},
                    {4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13}},
            {{4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1},
                    {13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6},
                    {1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2},
                    {6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12}},
            {{13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7},
                    {1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2},
                    {7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8},
                    {2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}}};

    /**
     * 解密
     *
     * @param data      十六进制密文（每 16 位一块）
     * @param firstKey  第一个密钥
     * @param secondKey 第二个密钥
     * @param thirdKey  第三个密钥
     * @return 明文
     */
    public static String strDecode(String data, String firstKey, String secondKey, String thirdKey) {
        if (data == null) {
            return null;
        }
        // 各子密钥，按解密顺序排列：第三个密钥的子密钥倒序，其次第二个、第一个
        List<int[][]> roundKeys = new ArrayList<int[][]>();
        String[] keys = {thirdKey, secondKey, firstKey};
        for (String key : keys) {
            // A 6-character key such as abcdef gives two blocks, abcd and ef padded with zero
            // bits, and the reverse loop adds the round keys of ef first.
            List<int[]> keyBlocks = getKeyBlocks(key);
            for (int i = keyBlocks.size() - 1; i >= 0; i--) {
                roundKeys.add(generateKeys(keyBlocks.get(i)));
            }
        }
        StringBuilder result = new StringBuilder();
        // Integer division drops a tail shorter than 16 digits, so 40 digits give 2 blocks and the
        // last 8 are ignored. If every key is null or empty, there are no round keys and each
        // block is only converted from hex to characters.
        int blocks = data.length() / 16;
        for (int b = 0; b < blocks; b++) {
            int[] block = hexToBits(data.substring(b * 16, b * 16 + 16));
            for (int[][] roundKey : roundKeys) {
                block = decryptBlock(block, roundKey);
            }
            appendChars(result, block);
        }
        return result.toString();
    }

    /**
     * 密钥按 4 个字符一段，每段转成 64 位
     */
    private static List<int[]> getKeyBlocks(String key) {
        List<int[]> blocks = new ArrayList<int[]>();
        // A null or empty key yields no blocks, so strDecode skips that key.
        if (key == null || key.length() == 0) {
            return blocks;
        }
        for (int i = 0; i < key.length(); i += 4) {
            blocks.add(strToBits(key.substring(i, Math.min(i + 4, key.length()))));
        }
        return blocks;
    }

    /**
     * 最多 4 个字符转成 64 位，每个字符 16 位（高位在前），不足部分补 0
     */
    private static int[] strToBits(String str) {
        int[] bits = new int[64];
        for (int i = 0; i < str.length() && i < 4; i++) {
            int code = str.charAt(i);
            for (int j = 0; j < 16; j++) {
                // Character i fills bits 16i to 16i+15; for A (code 65) bits 0 to 15 read
                // 0000000001000001, and unfilled positions stay 0 as padding.
                bits[16 * i + j] = (code >> (15 - j)) & 1;
            }
        }
        return bits;
    }

    private static int[] hexToBits(String hex) {
        int[] bits = new int[64];
        for (int i = 0; i < 16; i++) {
            // Character.digit accepts either letter case and returns -1 for other characters,
            // which is rejected here; a becomes 10 and fills four bits as 1010.
            int value = Character.digit(hex.charAt(i), 16);
            if (value < 0) {
                throw new IllegalArgumentException("密文不是有效的十六进制字符串");
            }
            for (int j = 0; j < 4; j++) {
                bits[i * 4 + j] = (value >> (3 - j)) & 1;
            }
        }
        return bits;
    }

    /**
     * 64 位转回 4 个字符，值为 0 的字符（补位）舍去
     */
    private static void appendChars(StringBuilder sb, int[] bits) {
        for (int i = 0; i < 4; i++) {
            int code = 0;
            for (int j = 0; j < 16; j++) {
                code = (code << 1) | bits[16 * i + j];
            }
            // Zero codes are dropped wherever they occur, which removes the padding of a short
            // last block.
            if (code != 0) {
                sb.append((char) code);
            }
        }
    }

    /**
     * 由 64 位密钥生成 16 轮的 48 位子密钥（des.js 的置换选择）
     */
    private static int[][] generateKeys(int[] keyBits) {
        // Position i*8+j takes bit i of byte 7-j, so key[0] is keyBits[56] and key[1] is
        // keyBits[48]; bit 7 of each byte is never read.
        int[] key = new int[56];
        for (int i = 0; i < 7; i++) {
            for (int j = 0, k = 7; j < 8; j++, k--) {
                key[i * 8 + j] = keyBits[8 * k + i];
            }
        }
        int[][] keys = new int[16][48];
        for (int round = 0; round < 16; round++) {
            // Rotations build up from round to round, so the round keys only come out right when
            // generated in order 0 to 15.
            for (int s = 0; s < SHIFTS[round]; s++) {
                int left = key[0];
                int right = key[28];
                for (int k = 0; k < 27; k++) {
                    key[k] = key[k + 1];
                    key[28 + k] = key[29 + k];
                }
                key[27] = left;
                key[55] = right;
            }
            for (int m = 0; m < 48; m++) {
                keys[round][m] = key[PC2[m]];
            }
        }
        return keys;
    }

    /**
     * 用 16 轮子密钥解密一个 64 位数据块
     */
    private static int[] decryptBlock(int[] data, int[][] keys) {
        int[] ip = initPermute(data);
        int[] left = new int[32];
        int[] right = new int[32];
        System.arraycopy(ip, 0, left, 0, 32);
        System.arraycopy(ip, 32, right, 0, 32);
        // Round keys run from 15 down to 0, the reverse of the encrypting order, which makes these
        // rounds undo it. Each round expands R, mixes in the key, substitutes and permutes it,
        // XORs the result into the old L, and moves the old R to L.
        for (int round = 15; round >= 0; round--) {
            int[] tempLeft = left;
            left = right;
            right = xor(pPermute(sBoxPermute(xor(expandPermute(right), keys[round]))), tempLeft);
        }
        int[] output = new int[64];
        // Joining right before left cancels the swap made by the last round.
        System.arraycopy(right, 0, output, 0, 32);
        System.arraycopy(left, 0, output, 32, 32);
        int[] result = new int[64];
        for (int i = 0; i < 64; i++) {
            result[i] = output[FP[i]];
        }
        return result;
    }

    private static int[] initPermute(int[] data) {
        int[] ip = new int[64];
        // m walks odd bit columns 1, 3, 5, 7 and n the even ones, each read from byte 7 up to byte
        // 0, so ip[0] is data[57] and ip[32] is data[56].
        for (int i = 0, m = 1, n = 0; i < 4; i++, m += 2, n += 2) {
            for (int j = 7, k = 0; j >= 0; j--, k++) {
                ip[i * 8 + k] = data[j * 8 + m];
                ip[i * 8 + k + 32] = data[j * 8 + n];
            }
        }
        return ip;
    }

    private static int[] expandPermute(int[] right) {
        int[] ep = new int[48];
        for (int i = 0; i < 8; i++) {
            // Each 4-bit group gains the bit on each side, wrapping at the ends, which widens 32
            // bits to 48.
            ep[i * 6] = i == 0 ? right[31] : right[i * 4 - 1];
            ep[i * 6 + 1] = right[i * 4];
            ep[i * 6 + 2] = right[i * 4 + 1];
            ep[i * 6 + 3] = right[i * 4 + 2];
            ep[i * 6 + 4] = right[i * 4 + 3];
            ep[i * 6 + 5] = i == 7 ? right[0] : right[i * 4 + 4];
        }
        return ep;
    }

    private static int[] xor(int[] a, int[] b) {
        int[] result = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] ^ b[i];
        }
        return result;
    }

    private static int[] sBoxPermute(int[] expand) {
        int[] result = new int[32];
        for (int m = 0; m < 8; m++) {
            // The outer bits choose the row and the middle four the column: bits 1,0,1,1,0,1 give
            // row 3 and column 6, so the value is S[m][3][6].
            int row = expand[m * 6] * 2 + expand[m * 6 + 5];
            int col = expand[m * 6 + 1] * 8 + expand[m * 6 + 2] * 4 + expand[m * 6 + 3] * 2 + expand[m * 6 + 4];
            int value = S[m][row][col];
            for (int j = 0; j < 4; j++) {
                result[m * 4 + j] = (value >> (3 - j)) & 1;
            }
        }
        return result;
    }

    private static int[] pPermute(int[] data) {
        int[] result = new int[32];
        for (int i = 0; i < 32; i++) {
            result[i] = data[P[i]];
        }
        return result;
    }

}
