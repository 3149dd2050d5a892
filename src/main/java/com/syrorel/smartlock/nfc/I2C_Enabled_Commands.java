package com.syrorel.smartlock.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.io.IOException;

/**
 * NTAG I2C plus 标签的 RF 侧命令（NfcA）：读会话寄存器、经 SRAM 与锁的 I2C 侧交换 64 字节数据块。
 */
public class I2C_Enabled_Commands {

    /** 会话寄存器（第 0 扇区 0xEC 页起）中的字节位置 */
    public enum SR_Offset {
        NC_REG(0), NS_REG(6);

        private final int index;

        SR_Offset(int index) {
            this.index = index;
        }
    }

    private static final byte CMD_READ = (byte) 0x30;
    private static final byte CMD_FAST_READ = (byte) 0x3A;
    private static final byte CMD_FAST_WRITE = (byte) 0xA6;
    private static final byte SESSION_PAGE = (byte) 0xEC;
    private static final byte SRAM_BEGIN = (byte) 0xF0;
    private static final byte SRAM_END = (byte) 0xFF;
    private static final int SRAM_SIZE = 64;
    /** NS_REG 位：I2C 侧尚未读走 SRAM 数据 */
    private static final int SRAM_I2C_READY = 0x10;
    /** NS_REG 位：I2C 侧已写好 SRAM 数据，可由 RF 侧读取 */
    private static final int SRAM_RF_READY = 0x08;
    private static final long WAIT_TIMEOUT_MS = 5000;

    private final NfcA nfca;

    private I2C_Enabled_Commands(NfcA nfca) {
        this.nfca = nfca;
    }

    /**
     * 连接标签；不是 NfcA 标签时返回 null。
     */
    public static I2C_Enabled_Commands get(Tag tag) throws IOException {
        NfcA nfca = NfcA.get(tag);
        if (nfca == null) {
            return null;
        }
        if (!nfca.isConnected()) {
            nfca.connect();
        }
        return new I2C_Enabled_Commands(nfca);
    }

    public boolean isConnected() {
        return nfca.isConnected();
    }

    public byte getSessionRegister(SR_Offset offset) throws IOException {
        byte[] data = nfca.transceive(new byte[]{CMD_READ, SESSION_PAGE});
        return data[offset.index];
    }

    /**
     * 等锁的 I2C 侧读走上一次写入 SRAM 的数据。
     */
    public void waitforI2Cread() throws IOException {
        long deadline = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
        while ((getSessionRegister(SR_Offset.NS_REG) & SRAM_I2C_READY) == SRAM_I2C_READY) {
            pause(deadline);
        }
    }

    /**
     * 等锁的 I2C 侧把应答写入 SRAM。
     */
    public void waitforI2Cwrite() throws IOException {
        long deadline = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
        while ((getSessionRegister(SR_Offset.NS_REG) & SRAM_RF_READY) == 0) {
            pause(deadline);
        }
    }

    /**
     * 写入 SRAM；不足 64 字节的补 0。
     */
    public void writeSRAMBlock(byte[] data) throws IOException {
        byte[] command = new byte[3 + SRAM_SIZE];
        command[0] = CMD_FAST_WRITE;
        command[1] = SRAM_BEGIN;
        command[2] = SRAM_END;
        System.arraycopy(data, 0, command, 3, Math.min(data.length, SRAM_SIZE));
        nfca.transceive(command);
    }

    public byte[] readSRAMBlock() throws IOException {
        return nfca.transceive(new byte[]{CMD_FAST_READ, SRAM_BEGIN, SRAM_END});
    }

    private static void pause(long deadline) throws IOException {
        if (System.currentTimeMillis() > deadline) {
            throw new IOException("NTAG I2C wait timeout");
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
