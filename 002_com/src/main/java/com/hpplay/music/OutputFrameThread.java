/*
 * Consumer side of AacAudioPlayer: it takes queued frames from the player's ring, feeds them to
 * the player's MediaCodec decoder and writes the decoded PCM to the player's AudioTrack. It waits
 * on frameLock while fewer than 5 frames are pending and depends on the receiver's notify to
 * resume. It reads and updates the player's fields directly and runs until the player's stopped
 * flag is set.
 */
package com.hpplay.music;

import android.media.MediaCodec;

import com.hpplay.happyplay.Logger;

import java.nio.ByteBuffer;

final class OutputFrameThread extends Thread {
	private AacAudioPlayer player;

	OutputFrameThread(AacAudioPlayer player) {
		super();
		this.player = player;
	}

	public final void run() {
		Logger.debug(this.player.tag,"start outputFrame...");
		MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
		// Holds one decoded output buffer, sized for 4096 bytes of PCM.
		byte[] daBytes = new byte[4096];

		while (!this.player.stopped) {
			try {
				synchronized (this.player.frameLock) {
					// Waits only when fewer than 5 frames are pending, e.g. writeIndex 4 with
					// readIndex 0; an interrupt just prints, and decoding goes on.
					if (this.player.writeIndex - this.player.readIndex < 5) {
						this.player.waitingForData = true;

						try {
							this.player.frameLock.wait();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}

				int inputIndex;
				// Waits up to 10 seconds, since the timeout is in microseconds; if no buffer
				// comes, readIndex stays put and the same frame is tried on the next pass.
				if ((inputIndex = this.player.decoder.dequeueInputBuffer(10000000L)) >= 0) {
					this.player.inputBuffers[inputIndex].clear();
					this.player.inputBuffers[inputIndex].put(this.player.frames[this.player.readIndex % 512].raw, 0,
							this.player.frames[this.player.readIndex % 512].size);
					// The presentation time is the current monotonic clock in microseconds, not a
					// timestamp from the stream.
					this.player.decoder.queueInputBuffer(inputIndex, 0, this.player.frames[this.player.readIndex
							% 512].size, System.nanoTime() / 1000L, 0);
					this.player.readIndex++;
				} else {
					Logger.error(this.player.tag,"dequeueInputBuffer Error");
				}

				int bufferIndex;
				/*
				 *  bufferIndex
				 *  1.如果 bufferIndex >= 0, 即对应的索引所在的 output buffer 可用；
				 *  2.如果 INFO_TRY_AGAIN_LATER (= -1) 则超时；
				 *  3.如果 INFO_OUTPUT_FORMAT_CHANGED (= -2)，即输出format变动；
			 	 *  4.如果 INFO_OUTPUT_BUFFERS_CHANGED (= -3)，则原先获得的缓冲信息无效，需要再次调用 getOutputBuffers()
			 	 */
				if ((bufferIndex = this.player.decoder.dequeueOutputBuffer(mBufferInfo, 5000L)) >= 0) {
					// Only the range from offset to offset plus size holds valid PCM, so position
					// and limit are set before copying.
					ByteBuffer outBuffer = this.player.outputBuffers[bufferIndex];
					outBuffer.position(mBufferInfo.offset);
					outBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
					outBuffer.get(daBytes, 0, mBufferInfo.size);
					this.player.audioTrack.write(daBytes, 0, mBufferInfo.size);
					// The buffer returns to the codec once its bytes are copied out, and continue
					// skips the status checks below.
					this.player.decoder.releaseOutputBuffer(bufferIndex, false);
					continue;
				}

				if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// Earlier output buffer references are invalid after this status, so the array
					// is fetched again.
					this.player.outputBuffers = this.player.decoder.getOutputBuffers();
					Logger.debug(this.player.tag,new StringBuilder("MediaCodec outputBuffers Changed  ").append(bufferIndex).toString());
				} else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Logger.debug(this.player.tag,new StringBuilder("MediaCodec outputformat Changed  ").append(this.player.decoder.getOutputFormat()).toString());
				}
			} catch (NullPointerException ex) {
				// Errors such as a null decoder after failed creation are printed, and the loop
				// keeps polling.
				ex.printStackTrace();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}

		Logger.debug(this.player.tag,"exit outputFrame...");
	}
}
