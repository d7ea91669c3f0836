/*
 * Computes the CRC bit by bit over the first length bytes, masking to 16 bits after each byte
 * because the int shifts carry above bit 15.
 */
package com.ralveza.utils;

/**
 * CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflection, no final xor.
 */
public class CRC16X {

    public static int crc_16_CCITT_False(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
