/*
 * Tracks received RTP packets from one source and fills a 24-byte RTCP receiver report block from
 * them. handleRTPPacket updates the sequence range, the packet count and the jitter estimate.
 * fillInRTCP turns those into cumulative and per-interval loss and writes the block. Both methods
 * take this object's lock, so packets and report building may run on different threads.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPReceiverReportHandler
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * The SSRC read from the most recent packet; the report block names this source.
	 */
	private long ssrc = 0;
	/**
	 * The extended sequence numbers from RTPSequence; -1 until the first packet.
	 */
	private long baseSequence = -1;
	private long maxSequence = -1;
	private long received = 0;
	/**
	 * The expected and received totals at the previous report, used to compute loss since then.
	 */
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	/**
	 * Long.MIN_VALUE marks that no transit time has been measured yet, so the first packet adds no
	 * jitter.
	 */
	private long lastTransit = Long.MIN_VALUE;
	/**
	 * The smoothed jitter, in track timescale units.
	 */
	private double jitter = 0;

	public synchronized void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		// 12 bytes is the fixed RTP header; shorter packets are ignored entirely and not counted.
		if (length < 12)
			return;
		ssrc = BufferUtils.byteArrayToLong(buffer, offset+8, 4);
		sequence.handleRTPPacket(track, buffer, offset, length);
		long seq = sequence.longValue();
		if (baseSequence < 0)
			baseSequence = seq;
		if (seq > maxSequence)
			maxSequence = seq;
		received++;

		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Converts wall-clock milliseconds to timescale ticks so transit can be compared with
			// the packet's timestamp at bytes 4 to 7. For example, 90000 ticks per second turns
			// 1000 ms into 90000.
			long arrival = System.currentTimeMillis() * timescale / 1000L;
			long transit = arrival - BufferUtils.byteArrayToLong(buffer, offset+4, 4);
			if (lastTransit != Long.MIN_VALUE)
				jitter += (Math.abs(transit - lastTransit) - jitter) / 16.0;
			lastTransit = transit;
		}
	}

	/**
	 * Writes 24 bytes starting at offset, so the buffer must have room. It returns false and
	 * writes nothing before any packet has arrived. Each successful call also resets the interval
	 * baseline.
	 */
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSenderReport)
	{
		if (received == 0)
			return false;

		// Duplicate packets can push received above expected. In that case cumulative loss is
		// clamped to 0, and the upper clamp keeps it within the 3-byte field.
		long expected = maxSequence - baseSequence + 1;
		long lost = Math.max(0, Math.min(expected - received, 0x7FFFFF));
		long expectedInterval = expected - expectedPrior;
		long lostInterval = expectedInterval - (received - receivedPrior);
		expectedPrior = expected;
		receivedPrior = received;
		// Fraction lost is a fixed-point value over 256. For example, 5 lost out of 100 expected
		// gives (5 << 8) / 100 = 12. No loss or a surplus gives 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, buffer, offset, 4);
		buffer[offset+4] = (byte)Math.min(fraction, 255);
		BufferUtils.longToByteArray(lost, buffer, offset+5, 3);
		// Only the low 32 bits of the extended highest sequence number are written.
		BufferUtils.longToByteArray(maxSequence & 0xFFFFFFFFL, buffer, offset+8, 4);
		BufferUtils.longToByteArray((long)jitter, buffer, offset+12, 4);
		// A negative last sender report value is written as 0; the final 4 bytes are always
		// written as 0.
		BufferUtils.longToByteArray(lastSenderReport < 0 ? 0 : lastSenderReport, buffer, offset+16, 4);
		BufferUtils.longToByteArray(0, buffer, offset+20, 4);
		return true;
	}
}
