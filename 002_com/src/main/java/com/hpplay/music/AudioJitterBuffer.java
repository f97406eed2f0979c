/*
 * Puts decrypted, decoded audio packets into a ring of 512 frame slots, addressed by 16-bit
 * sequence number modulo 512, and hands them out one frame at a time to a reader. Type 0 streams
 * go through pushPacket, which tracks gaps and asks lossListener to resend them, and are decoded
 * with alacDecode. Type 1 streams go through pushFrame and FdkDecodeAudio. readFrame consumes from
 * readIndex, blocking until enough frames are buffered and skipping ahead on overrun. Writers and
 * reader share the indices and ready flags under the monitor of the lock object, using wait and
 * notify rather than the Lock methods.
 */
package com.hpplay.music;

import android.os.Build;

import com.hpplay.happyplay.AirPlaySession;
import com.hpplay.happyplay.Logger;
import com.hpplay.happyplay.aaceld;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AudioJitterBuffer
{
    public AudioFrame[] frames = null;
    private final Lock lock = new ReentrantLock();
    /**
     * writeIndex and readIndex are sequence numbers in 0..65535, not slot numbers; the slot is the
     * value modulo SIZE. Because 65536 is a multiple of 512, wrapping keeps slots consecutive:
     * 65535 maps to slot 511 and 0 to slot 0.
     */
    private int writeIndex;
    private int readIndex;
    private boolean started = false;
    private int fillLevel;
    private int pending;
    /**
     * True only while readFrame is blocked in wait, and writers check it before notifying.
     */
    private boolean waiting = false;
    private AudioSession lossListener;
    private Cipher cipher;
    private SecretKeySpec keySpec;
    private byte[] decodeBuffer = new byte[2048];
    private AesKeyProvider source;
    private int SIZE = 512;
    private int RINGSIZE = 65536;
    private int type = 0;
    private boolean encrypted = true;
    /**
     * Counted in frames. Half of latency is the fill that wakes a waiting reader, and five times
     * latency triggers the overrun skip. frameThreshold is the fill below which readFrame waits.
     */
    private int latency = 282;
    private aaceld codec;
    private AirPlaySession airPlaySession = AirPlaySession.getInstance();
    private RandomAccessFile dumpFile;
    private ByteBuffer dumpBuffer;
    private int frameThreshold = 10;

    public AudioJitterBuffer(AesKeyProvider source, AudioSession lossListener, int type)
    {
        this.source = source;
        this.lossListener = lossListener;
        this.type = type;
        if (this.type == 0)
        {
            this.latency = 100;
            // Below API 14, readFrame waits for 50 buffered frames instead of 30.
            if (airPlaySession.apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                frameThreshold = 50;
            else 
                frameThreshold = 30;

            source.initDecoder();
            source.setBufferedFrames(1);
            codec = source.decoder;
            if (airPlaySession.pcmDump)
            {
                try
                {
                    // The dump file is recreated on each construction and made readable by all
                    // users.
                    File dump = new File(airPlaySession.dataPath + "/" + "alac.pcm");
                    if (dump.exists())
                    {
                        dump.delete();
                    }
                    dump.createNewFile();
                    dump.setReadable(true, false);
                    dumpFile = new RandomAccessFile(dump, "rw");
                    dumpBuffer = ByteBuffer.allocate(source.getFrameSize());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (this.type == 1)
        {
            // Type 1 uses smaller limits: a reader is woken above 10 frames, overrun starts at
            // 100, and the threshold is 10 or 5. Any other type keeps latency 282 and threshold
            // 10, and gets no decoder from source.
            this.latency = 20;
            if (airPlaySession.apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                frameThreshold = 10;
            else
                frameThreshold = 5;

            source.initDecoder();
            source.setBufferedFrames(1);
            codec = source.decoder;
        }
        // A missing key or IV turns decryption off, and packet bytes go to the decoder unchanged.
        if (source.getAesIv() == null || source.getAesKey() == null)
        {
            this.encrypted = false;
        }
        else
        {
            this.encrypted = true;
            try
            {
                keySpec = new SecretKeySpec(source.getAesKey(), "AES");
                // CBC without padding, because only whole 16-byte blocks are ever passed to the
                // cipher. The same cipher object serves every packet.
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(source.getAesIv()));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Every slot gets its own samples array of getFrameSize shorts, which the decoder fills in
        // place and readFrame copies out in full.
        frames = new AudioFrame[SIZE];
        int i;
        if (this.type == 0)
        {
            for (i = 0; i < SIZE; i++)
            {
                frames[i] = new AudioFrame();
                frames[i].samples = new short[source.getFrameSize()];
            }
        }
        else
        {
            for (i = 0; i < SIZE; i++)
            {
                frames[i] = new AudioFrame();
                frames[i].samples = new short[source.getFrameSize()];
            }
        }
    }

    /**
     * Clears every ready flag and started, so the next pushed packet re-seeds both indices to its
     * own sequence number.
     */
    public final void reset()
    {
        for (int i = 0; i < SIZE; i++)
        {
            frames[i].ready = false;
            started = false;
        }
    }

    public final void closeDump()
    {
        if (dumpFile != null)
        {
            try
            {
                dumpFile.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (dumpBuffer != null)
            {
                dumpBuffer.clear();
            }
        }
    }

    /**
     * Copies the next frame into pcm and returns true. It returns false, leaving pcm untouched,
     * for a missing or failed frame and when interrupted while waiting. readIndex advances by one
     * on every call except an interrupt. pcm must hold at least getFrameSize shorts.
     */
    public final boolean readFrame(short[] pcm)
    {
        int index;
        int writeSnapshot = writeIndex;
        synchronized (lock)
        {
            // pending is the distance from reader to writer across the 65536 wrap. With writeIndex
            // 3 and readIndex 65534 it is 65536 - 65534 + 3 = 5.
            pending = writeSnapshot - readIndex;
            if (pending < 0)
            {
                pending = RINGSIZE - readIndex + writeSnapshot;
            }

            // too few frames buffered: wait for the writer to fill up
            if (pending < frameThreshold || !started)
            {
                try
                {
                    waiting = true;
                    // Waits until a writer sees the fill exceed latency/2 and notifies, then reads
                    // one slot without re-checking pending.
                    lock.wait();
                    waiting = false;
                    index = readIndex;
                    readIndex++;
                    if (readIndex >= RINGSIZE)
                    {
                        readIndex = 0;
                    }
                    if (type == 1)
                    {
                        if (frames[index % SIZE].ready)
                        {
                            frames[index % SIZE].ready = false;
                            System.arraycopy(frames[index % SIZE].samples, 0, pcm, 0, frames[index
                                    % SIZE].samples.length);
                            return true;
                        }
                        else
                        {
                            Logger.warn("Music", "Frame Lost " + index);
                            return false;
                        }
                    }
                    if (frames[index % SIZE].ready)
                    {
                        frames[index % SIZE].ready = false;
                        System.arraycopy(frames[index % SIZE].samples, 0, pcm, 0, frames[index
                                % SIZE].samples.length);
                        return true;
                    }
                    Logger.warn("Music", "Frame Lost " + index);
                    return false;
                }
                catch (InterruptedException e)
                {
                    return false;
                }
            }

            // Overrun: at latency*5 pending frames (500 for type 0), the reader jumps ahead to
            // keep about latency*3 - 5 frames. For type 0 with writeIndex 1000, reading restarts
            // at 705.
            if (pending >= latency * 5)
            {
                Logger.info("Music", "overrunning uh-oh " + pending);
                readIndex = writeIndex - latency * 3 + 5;
                // Wraps a negative start back into the sequence space: -295 becomes 65241.
                if (readIndex < 0)
                {
                    readIndex += RINGSIZE;
                }
            }

            index = readIndex;
            readIndex++;
            if (readIndex >= RINGSIZE)
            {
                readIndex = 0;
            }
            // Passes source the backlog measured before this read.
            source.setBufferedFrames(pending);

            if (type == 1)
            {
                // Clearing ready when copying makes a slot play once, so a slot that has not been
                // refilled by the next lap of the ring reads as lost.
                if (frames[index % SIZE].ready)
                {
                    frames[index % SIZE].ready = false;
                    System.arraycopy(frames[index % SIZE].samples, 0, pcm, 0, frames[index % SIZE].samples.length);
                    return true;
                }
                else
                {
                    frames[index % SIZE].ready = false;
                    Logger.warn("Music", "Frame Lost " + index);
                    return false;
                }
            }

            if (!frames[index % SIZE].ready)
            {
                frames[index % SIZE].ready = false;
                Logger.warn("Music", "Frame Lost " + index);
                return false;
            }
            frames[index % SIZE].ready = false;
            System.arraycopy(frames[index % SIZE].samples, 0, pcm, 0, frames[index % SIZE].samples.length);
            return true;  
        }
    }

    public final void stop()
    {
        if (this.started)
        {
            this.started = false;
        }
    }

    /**
     * Handles type 0 packets. Each packet is decoded into slot seqno % SIZE, and writeIndex moves
     * according to where seqno falls relative to writeIndex and readIndex. Negative sequence
     * numbers are rejected before locking.
     */
    public final void pushPacket(int seqno, byte[] buffer, int length)
    {
        if (seqno < 0)
        {
            Logger.warn("Music", "Invalid seq. numb.: " + seqno);
            return;
        }
        synchronized (lock)
        {
            if (!started)
            {
                // The first packet after construction or reset seeds both indices, so it takes the
                // in-order branch.
                writeIndex = seqno;
                readIndex = seqno;
                started = true;
            }

            int decodeLen = 0;
            // In order: the slot is marked ready only if decoding returned a non-negative length.
            if (seqno == writeIndex)
            {
                decodeLen = decodeAlac(buffer, frames[seqno % SIZE].samples, length);
                if (decodeLen < 0)
                {
                    frames[seqno % SIZE].ready = false;
                }
                else
                {
                    frames[seqno % SIZE].ready = true;
                }
                writeIndex += 1;
            }
            else if ((short) (seqno - writeIndex) > 0)
            {
                // A packet ahead of the writer (in 16-bit serial-number order, so 1 is ahead of
                // 65535) asks for the gap writeIndex..seqno-1 to be resent, then moves writeIndex
                // past it. A packet arriving at 10 while writeIndex is 7 requests 7..9.
                lossListener.requestResend(writeIndex, writeIndex + ((seqno - writeIndex) & 0xFFFF) - 1);
                decodeLen = decodeAlac(buffer, frames[seqno % SIZE].samples, length);
                if (decodeLen < 0)
                {
                    frames[seqno % SIZE].ready = false;
                }
                else
                    frames[seqno % SIZE].ready = true;
                Logger.warn("Music", "Lost packet with seq. numb.: " + writeIndex);
                // seqno 65535 makes this 65536, which the wrap at the end of the method turns back
                // into 0.
                writeIndex = seqno + 1;
            }
            else if ((short) (seqno - readIndex) > 0)
            {
                // Behind the writer but ahead of the reader: a resent or reordered packet fills
                // its slot without moving either index.
                decodeLen = decodeAlac(buffer, frames[seqno % SIZE].samples, length);
                if (decodeLen < 0)
                {
                    frames[seqno % SIZE].ready = false;
                }
                else
                    frames[seqno % SIZE].ready = true;
            }
            else
            {
                // At or behind the reader: the packet is logged and still decoded into its slot.
                Logger.debug("Music", "Late packet with seq. numb.: " + seqno);
                decodeLen = decodeAlac(buffer, frames[seqno % SIZE].samples, length);
                if (decodeLen < 0)
                {
                    frames[seqno % SIZE].ready = false;
                }
                else
                    frames[seqno % SIZE].ready = true;
            }
            if (airPlaySession.pcmDump && dumpFile != null)
            {
                // Each sample is written as a 4-byte big-endian int, ByteBuffer's default order,
                // and then the whole backing array is written to the file.
                dumpBuffer.clear();
                for (int i = 0; i < source.getSampleCount(); i++)
                {
                    dumpBuffer.putInt(frames[seqno % SIZE].samples[i]);
                }
                dumpBuffer.position(0);
                try
                {
                    dumpFile.write(dumpBuffer.array());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // fillLevel uses the same wrap rule as pending in readFrame. Once it exceeds latency/2
            // (50 for type 0), a waiting reader is woken.
            this.fillLevel = (this.writeIndex - this.readIndex);
            if (this.fillLevel < 0)
            {
                fillLevel = RINGSIZE - readIndex + writeIndex;
            }
            if (this.waiting && this.fillLevel > this.latency / 2)
            {
                this.lock.notify();
            }
            // writeIndex can reach 65536 only through the in-order or gap branches, and it is
            // folded back to 0 before the lock is released.
            if (this.writeIndex == RINGSIZE)
                this.writeIndex = 0;
        }
    }

    public final long getTimestamp()
    {
        return frames[readIndex % SIZE].timestamp;
    }

    public final boolean isWaiting()
    {
        return this.waiting;
    }

    /**
     * Handles type 1 frames. writeIndex jumps straight to seqno with no gap detection or resend,
     * so here it names the newest written frame rather than the next expected one. A failed decode
     * is logged and leaves the slot's ready flag as it was.
     */
    public final void pushFrame(int seqno, byte[] buffer, int length)
    {
        if (seqno < 0)
        {
            Logger.warn("Music", "Invalid seq. numb.: " + seqno);
            return;
        }
        synchronized (lock)
        {
            if (!started)
            {
                writeIndex = seqno;
                readIndex = seqno;
                started = true;
            }
            int decodeLen = 0;
            writeIndex = seqno;
            if (writeIndex >= RINGSIZE)
            {
                writeIndex = 0;
            }
            decodeLen = decodeFdk(buffer, frames[writeIndex % SIZE].samples,
                    length);
            if (decodeLen < 0)
            {
                Logger.warn("Music", "Audio Decode Error " + decodeLen);
            }
            else
            {
                frames[writeIndex % SIZE].ready = true;
            }
            fillLevel = writeIndex - readIndex;
            if (fillLevel < 0)
            {
                fillLevel = RINGSIZE - readIndex + writeIndex;
            }
            if (waiting && fillLevel > latency / 2)
            {
                lock.notify();
            }
        }
    }

    /**
     * Stores a timestamp in the slot for seqno without taking the lock. getTimestamp reads the
     * slot at readIndex.
     */
    public final void setTimestamp(int seqno, long timestamp)
    {
        if (seqno < 0)
        {
            return;
        }
        frames[seqno % SIZE].timestamp = timestamp;
    }

    /**
     * Returns the decoder's length, or -1 for a length that fails isValidLength. If the decoder
     * throws ArrayIndexOutOfBoundsException, pcm is zero-filled and 0 is returned, so the caller
     * marks the silent slot ready.
     */
    private int decodeAlac(byte[] buffer, short[] pcm, int length)
    {
        if (!isValidLength(buffer, length))
        {
            Logger.warn("Music", "Invalid packet length " + length);
            return -1;
        }
        int index = 0;
        int len = 0;
        if (encrypted)
        {
            // only whole 16-byte blocks are encrypted, the tail is copied as is
            index = length / 16 << 4;
            // Length 1003 gives index 992: 62 blocks are decrypted, and the loop below copies the
            // last 11 bytes.
            if (index > 0)
            {
                try
                {
                    decryptAes(buffer, 0, index, decodeBuffer, 0);
                    // doFinal with no input resets the cipher to its state right after init. Every
                    // packet is therefore decrypted from the original IV rather than chained onto
                    // the previous packet's last block.
                    cipher.doFinal();
                }
                catch (IllegalBlockSizeException e1)
                {
                    e1.printStackTrace();
                }
                catch (BadPaddingException e3)
                {
                    e3.printStackTrace();
                }
            }
            for (int i = 0; i < length % 16; i++)
                decodeBuffer[index + i] = buffer[(index + i)];
        }
        else
        {
            System.arraycopy(buffer, 0, decodeBuffer, 0, length);
        }
        try
        {
            len = codec.alacDecode(pcm, 0, decodeBuffer, length);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
            Arrays.fill(pcm, (short) 0);
        }
        return len;
    }

    /**
     * Same decrypt-and-copy path as decodeAlac, but with FdkDecodeAudio and no exception guard
     * around the decoder. pushFrame logs a negative result.
     */
    private int decodeFdk(byte[] buffer, short[] pcm, int length) {
        if (!isValidLength(buffer, length))
        {
            Logger.warn("Music", "Invalid packet length " + length);
            return -1;
        }
        int index = 0;
        int len = 0;
        if (encrypted)
        {
            index = length / 16 << 4;
            if (index > 0)
            {
                try
                {
                    decryptAes(buffer, 0, index, decodeBuffer, 0);
                    cipher.doFinal();
                }
                catch (IllegalBlockSizeException e1)
                {
                    e1.printStackTrace();
                }
                catch (BadPaddingException e3)
                {
                    e3.printStackTrace();
                }
            }
            for (int i = 0; i < length % 16; i++)
            {
                decodeBuffer[index + i] = buffer[(index + i)];
            }
        }
        else
        {
            System.arraycopy(buffer, 0, decodeBuffer, 0, length);
        }
        len = codec.FdkDecodeAudio(pcm, 0, decodeBuffer, length);
        return len;
    }

    /**
     * The length must fit both the packet array and the 2048-byte decodeBuffer.
     */
    private boolean isValidLength(byte[] buffer, int length)
    {
        return buffer != null && length >= 0 && length <= buffer.length
                && length <= decodeBuffer.length;
    }

    /**
     * Runs cipher.update over the first length bytes into outdata and returns the count written,
     * or -1 if the cipher throws.
     */
    private int decryptAes(byte[] indata, int inoffset, int length, byte[] outdata, int outoffset)
    {
        try
        {
            return cipher.update(indata, 0, length, outdata, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }
}
