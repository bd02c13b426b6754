// Stands in for the native transcoder library (the JNI side of TranscoderSessionNative): frames pass through uncoded.
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderSessionNativeStandIn
{
	static class Frame
	{
		byte[] data;
		long timecode;
		long frameType;

		Frame(byte[] data, int offset, long size, long timecode, long frameType)
		{
			this.data = new byte[(int)size];
			System.arraycopy(data, offset, this.data, 0, this.data.length);
			this.timecode = timecode;
			this.frameType = frameType;
		}
	}

	static class Encoder
	{
		long type;
		long sampleRate;
		List<TranscoderPacket> output = new ArrayList<TranscoderPacket>();
	}

	static class Instance
	{
		boolean licensed = false;	// only a licence response the native library has checked would set it
		long videoDecoderType = -1;
		List<Frame> videoDecoderInput = new ArrayList<Frame>();
		Frame[] videoDecoderBuffers = null;
		Frame[] videoEncoderBuffers = null;
		int videoFrameSizes = 0;
		long audioDecoderType = -1;
		byte[] audioCodecConfig = null;
		long audioSampleRate = 0;
		long audioChannels = 0;
		boolean audioFirstFrameDecoded = false;
		Frame[] audioDecoderBuffers = null;
		Map<Long, Encoder> encoders = new HashMap<Long, Encoder>();
		long nextEncoderId = 0;
	}

	private Map<Long, Instance> instances = new HashMap<Long, Instance>();
	private long nextHandle = 1;

	private Instance get(long handle)
	{
		Instance instance = instances.get(new Long(handle));
		return (instance == null || !instance.licensed) ? null : instance;
	}

	private Encoder getEncoder(long handle, long encoderId)
	{
		Instance instance = get(handle);
		return instance == null ? null : instance.encoders.get(new Long(encoderId));
	}

	private long encoderResult(long handle, long encoderId)
	{
		return getEncoder(handle, encoderId) == null ? -1 : 0;
	}

	public synchronized long createInstance()
	{
		long handle = nextHandle++;
		instances.put(new Long(handle), new Instance());
		return handle;
	}

	public synchronized long destroyInstance(long threadNum)
	{
		return instances.remove(new Long(threadNum)) == null ? -1 : 0;
	}

	public synchronized long getLicenseChallenge(long threadNum, TranscoderLongByReference licenseChallengeSize)
	{
		Instance instance = instances.get(new Long(threadNum));
		if (instance == null)
			return -1;
		licenseChallengeSize.value = new SecureRandom().nextLong();
		return 0;
	}

	// the answer to the challenge can't be checked without the native library: the response is refused and the instance stays unlicensed
	public synchronized long setLicenseResponse(long threadNum, long dongleNum)
	{
		return -1;
	}

	public synchronized long setNativeLibPath(long threadNum, String nativeLibPath)
	{
		return instances.get(new Long(threadNum)) == null ? -1 : 0;
	}

	// an instance without a checked licence response does not run
	public synchronized long initInstance(long threadNum)
	{
		return get(threadNum) == null ? -1 : 0;
	}

	public synchronized long videoDecoderCreate(long instanceHandle, long decoderImpl, long decoderType, long videoBuffers)
	{
		Instance instance = get(instanceHandle);
		if (instance == null)
			return -1;
		instance.videoDecoderType = decoderImpl;
		return 0;
	}

	public synchronized long videoDecoderBuffersCreate(long instanceHandle, long decoderId)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || decoderId <= 0)
			return -1;
		instance.videoDecoderBuffers = new Frame[(int)decoderId];
		return 0;
	}

	public synchronized long videoDecoderBufferGetVideoFrame(long instanceHandle, long decoderId, TranscoderNativeVideoFrame videoFrame)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || instance.videoDecoderBuffers == null || instance.videoDecoderBuffers[(int)decoderId] == null)
			return -1;
		videoFrame.setBytes(instance.videoDecoderBuffers[(int)decoderId].data);
		return 0;
	}

	public synchronized long videoDecoderBufferSetOverlayVideoFrame(long instanceHandle, long decoderId, TranscoderNativeVideoFrame videoFrame)
	{
		return get(instanceHandle) == null ? -1 : 0;
	}

	public synchronized long videoDecoderSetGPUID(long instanceHandle, long gpuId)
	{
		return get(instanceHandle) == null ? -1 : 0;
	}

	public synchronized long videoDecoderSetParameterValues(long instanceHandle, TranscoderNativeParameterValue[] parameterValues)
	{
		return get(instanceHandle) == null ? -1 : 0;
	}

	public synchronized long videoDecoderGetParameterValues(long instanceHandle, TranscoderNativeParameterValue[] parameterValues)
	{
		return get(instanceHandle) == null ? -1 : 0;
	}

	public synchronized long videoDecoderInitialize(long instanceHandle)
	{
		Instance instance = get(instanceHandle);
		return (instance == null || instance.videoDecoderType < 0) ? -1 : 0;
	}

	public synchronized long videoDecoderDecodeCodecConfig(long instanceHandle, byte[] data, long offset, long size)
	{
		Instance instance = get(instanceHandle);
		return (instance == null || instance.videoDecoderType < 0) ? -1 : 0;
	}

	public synchronized long videoDecoderAddFrame(long instanceHandle, byte[] data, long offset, long size, long timecode, long isKeyFrame)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || instance.videoDecoderType < 0)
			return -1;
		instance.videoDecoderInput.add(new Frame(data, (int)offset, size, timecode, isKeyFrame));
		return 0;
	}

	// the decoded picture is the added frame's bytes; the result always says the frame is done so the caller's loop ends
	public synchronized long videoDecoderDecode(long instanceHandle, long decoderId, TranscoderLongByReference result)
	{
		result.value = TranscoderSessionNative.DECODERESULT_FRAMEDONE;
		Instance instance = get(instanceHandle);
		if (instance == null || instance.videoDecoderBuffers == null)
			return -1;
		if (instance.videoDecoderInput.size() > 0)
		{
			instance.videoDecoderBuffers[(int)decoderId] = instance.videoDecoderInput.remove(0);
			result.value |= TranscoderSessionNative.DECODERESULT_FRAMEREADY | TranscoderSessionNative.DECODERESULT_FRAMEVALID;
		}
		return 0;
	}

	public synchronized long videoDecoderTransferFrame(long instanceHandle, long decoderId, long pictureId)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || instance.videoDecoderBuffers == null || instance.videoEncoderBuffers == null)
			return -1;
		instance.videoEncoderBuffers[(int)pictureId] = instance.videoDecoderBuffers[(int)decoderId];
		return 0;
	}

	public synchronized long videoEncoderBufferSetsCreate(long instanceHandle, long encoderId)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || encoderId <= 0)
			return -1;
		instance.videoEncoderBuffers = new Frame[(int)encoderId];
		return 0;
	}

	public synchronized long videoEncoderBufferAdd(long instanceHandle, long encoderId, long bufferSize, long pictureId, long interlace, TranscoderLongByReference bufferId)
	{
		Instance instance = get(instanceHandle);
		if (instance == null)
			return -1;
		bufferId.value = instance.videoFrameSizes++;
		return 0;
	}

	public synchronized long videoEncoderBufferGetVideoFrame(long instanceHandle, long encoderId, long bufferId, TranscoderNativeVideoFrame videoFrame)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || instance.videoEncoderBuffers == null || instance.videoEncoderBuffers[(int)encoderId] == null)
			return -1;
		videoFrame.setBytes(instance.videoEncoderBuffers[(int)encoderId].data);
		return 0;
	}

	public synchronized long videoEncoderBufferSetOverlayVideoFrame(long instanceHandle, long encoderId, long bufferId, TranscoderNativeVideoFrame videoFrame)
	{
		return get(instanceHandle) == null ? -1 : 0;
	}

	public synchronized long videoEncoderBufferSetCrop(long instanceHandle, long encoderId, long crop[])
	{
		return get(instanceHandle) == null ? -1 : 0;
	}

	public synchronized long videoEncoderBufferSetSourceRect(long instanceHandle, long encoderId, long sourceRect[])
	{
		return get(instanceHandle) == null ? -1 : 0;
	}

	public synchronized long videoEncoderBufferSetPadding(long instanceHandle, long encoderId, long padding[])
	{
		return get(instanceHandle) == null ? -1 : 0;
	}

	public synchronized long videoEncoderBufferSetDestinationRect(long instanceHandle, long encoderId, long destinationRect[])
	{
		return get(instanceHandle) == null ? -1 : 0;
	}

	// encoders for H.264 (7), VP8 (8) and H.263 (9); any other type is refused
	public synchronized long videoEncoderAdd(long instanceHandle, long encoderType, long encoderImpl, TranscoderLongByReference encoderId)
	{
		return addEncoder(instanceHandle, encoderType, encoderType == 7 || encoderType == 8 || encoderType == 9, encoderId);
	}

	private long addEncoder(long instanceHandle, long encoderType, boolean known, TranscoderLongByReference encoderId)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || !known)
			return -1;
		Encoder encoder = new Encoder();
		encoder.type = encoderType;
		encoderId.value = instance.nextEncoderId++;
		instance.encoders.put(new Long(encoderId.value), encoder);
		return 0;
	}

	public synchronized long videoEncoderSetDefaults(long instanceHandle, long encoderId, long width, long height)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long videoEncoderSetBitrate(long instanceHandle, long encoderId, long bitrate)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long videoEncoderSetFrameSize(long instanceHandle, long encoderId, long width, long height)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long videoEncoderSetKeyFrameFollow(long instanceHandle, long encoderId, long keyFrameFollow)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long videoEncoderSetFrameRate(long instanceHandle, long encoderId, double frameRate)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long videoEncoderSetGPUID(long instanceHandle, long encoderId, long gpuDeviceId)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long videoEncoderGetParameterValues(long instanceHandle, long encoderId, TranscoderNativeParameterValue[] parameterValues)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long videoEncoderSetParameterValues(long instanceHandle, long encoderId, TranscoderNativeParameterValue[] parameterValues)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long videoEncoderInitialize(long instanceHandle, long encoderId)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	// the encoded frame is the picture in the encoder buffer, with its timecode and (unless forced) its frame type
	public synchronized long videoEncoderAddFrame(long instanceHandle, long encoderId, long bufferId, long frameTimecode, long forceLog)
	{
		Instance instance = get(instanceHandle);
		Encoder encoder = getEncoder(instanceHandle, encoderId);
		if (encoder == null || instance.videoEncoderBuffers == null || instance.videoEncoderBuffers[(int)bufferId] == null)
			return -1;
		Frame frame = instance.videoEncoderBuffers[(int)bufferId];
		TranscoderPacket packet = new TranscoderPacket();
		packet.buffer = frame.data;
		packet.len = frame.data.length;
		packet.timecode = frame.timecode;
		packet.frameType = forceLog > 0 ? forceLog : frame.frameType;
		encoder.output.add(packet);
		return 0;
	}

	public synchronized long videoEncoderGetEncodedFrames(long instanceHandle, long encoderId, List<TranscoderPacket> packets)
	{
		Encoder encoder = getEncoder(instanceHandle, encoderId);
		if (encoder == null)
			return -1;
		packets.addAll(encoder.output);
		encoder.output.clear();
		return 0;
	}

	public synchronized long audioDecoderCreate(long instanceHandle, long decoderImpl, long decoderType)
	{
		Instance instance = get(instanceHandle);
		if (instance == null)
			return -1;
		instance.audioDecoderType = decoderImpl;
		return 0;
	}

	public synchronized long audioDecoderInitialize(long instanceHandle)
	{
		Instance instance = get(instanceHandle);
		return (instance == null || instance.audioDecoderType < 0) ? -1 : 0;
	}

	// AAC: sample rate and channels from the AudioSpecificConfig
	public synchronized long audioDecoderDecodeCodecConfig(long instanceHandle, byte[] data, long offset, long size)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || instance.audioDecoderType < 0 || size < 2)
			return -1;
		instance.audioCodecConfig = new byte[(int)size];
		System.arraycopy(data, (int)offset, instance.audioCodecConfig, 0, (int)size);
		AACFrame config = AACUtils.decodeAACCodecConfig(instance.audioCodecConfig, 0);
		instance.audioSampleRate = config.getSampleRate();
		instance.audioChannels = config.getChannels();
		return 0;
	}

	public synchronized long audioDecoderIsFirstFrameDecoded(long instanceHandle)
	{
		Instance instance = get(instanceHandle);
		return (instance != null && instance.audioFirstFrameDecoded) ? 1 : 0;
	}

	// ADPCM gets a config block (flag byte, sample rate, channels) as its first frame
	public synchronized long audioDecoderDecodeFirstFrame(long instanceHandle, byte[] data, long offset, long size)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || instance.audioDecoderType < 0)
			return -1;
		if ((instance.audioDecoderType == 7 || instance.audioDecoderType == 8) && size >= 9 && data[(int)offset] == 1)
		{
			instance.audioSampleRate = BufferUtils.byteArrayToInt(data, (int)offset + 1, 4);
			instance.audioChannels = BufferUtils.byteArrayToInt(data, (int)offset + 5, 4);
		}
		instance.audioFirstFrameDecoded = true;
		return 0;
	}

	public synchronized long audioDecoderDecodeFrame(long instanceHandle, byte[] data, long offset, long size, long timecode, long isFirstFrame)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || instance.audioDecoderBuffers == null || !instance.audioFirstFrameDecoded)
			return -1;
		instance.audioDecoderBuffers[(int)isFirstFrame] = new Frame(data, (int)offset, size, timecode, 0);
		return 0;
	}

	public synchronized long audioDecoderGetSampleRate(long instanceHandle, TranscoderLongByReference sampleRate)
	{
		Instance instance = get(instanceHandle);
		if (instance == null)
			return -1;
		sampleRate.value = instance.audioSampleRate;
		return 0;
	}

	public synchronized long audioDecoderGetChannels(long instanceHandle, TranscoderLongByReference channels)
	{
		Instance instance = get(instanceHandle);
		if (instance == null)
			return -1;
		channels.value = instance.audioChannels;
		return 0;
	}

	public synchronized long audioDecoderBuffersCreate(long instanceHandle, long audioDecoderId)
	{
		Instance instance = get(instanceHandle);
		if (instance == null || audioDecoderId <= 0)
			return -1;
		instance.audioDecoderBuffers = new Frame[(int)audioDecoderId];
		return 0;
	}

	public synchronized long audioDecoderBuffersAllocate(long instanceHandle, long decoderId, long bufferId, long candidateBufferSize)
	{
		Instance instance = get(instanceHandle);
		return (instance == null || instance.audioDecoderBuffers == null) ? -1 : 0;
	}

	// encoders for AAC (10) and Vorbis (9); any other type is refused
	public synchronized long audioEncoderAdd(long instanceHandle, long encoderType, long encoderImpl, TranscoderLongByReference encoderId)
	{
		return addEncoder(instanceHandle, encoderType, encoderType == 10 || encoderType == 9, encoderId);
	}

	public synchronized long audioEncoderSetSampleRate(long instanceHandle, long encoderId, long sampleRate)
	{
		Encoder encoder = getEncoder(instanceHandle, encoderId);
		if (encoder == null)
			return -1;
		encoder.sampleRate = sampleRate;
		return 0;
	}

	public synchronized long audioEncoderSetChannels(long instanceHandle, long encoderId, long channels)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long audioEncoderSetQuality(long instanceHandle, long encoderId, double quality)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long audioEncoderSetBitrate(long instanceHandle, long encoderId, long bitrate)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long audioEncoderSetParameterValues(long instanceHandle, long encoderId, TranscoderNativeParameterValue[] parameterValues)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long audioEncoderGetParameterValues(long instanceHandle, long encoderId, TranscoderNativeParameterValue[] parameterValues)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	public synchronized long audioEncoderInitialize(long instanceHandle, long encoderId)
	{
		Encoder encoder = getEncoder(instanceHandle, encoderId);
		return (encoder == null || encoder.sampleRate <= 0) ? -1 : 0;
	}

	public synchronized long audioEncoderGetHeaders(long instanceHandle, long encoderId, List<TranscoderPacket> packets)
	{
		return encoderResult(instanceHandle, encoderId);
	}

	// the encoded frame is the decoded buffer; AAC comes out ADTS framed, timecodes count samples
	public synchronized long audioEncoderAddSampleBuffer(long instanceHandle, long encoderId, long timecode, List<TranscoderPacket> packets)
	{
		Instance instance = get(instanceHandle);
		Encoder encoder = getEncoder(instanceHandle, encoderId);
		if (encoder == null || encoder.sampleRate <= 0 || instance.audioDecoderBuffers == null || instance.audioDecoderBuffers[(int)timecode] == null)
			return -1;
		Frame frame = instance.audioDecoderBuffers[(int)timecode];
		TranscoderPacket packet = new TranscoderPacket();
		packet.buffer = frame.data;
		if (encoder.type == 10 && instance.audioCodecConfig != null)
		{
			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(instance.audioCodecConfig, 0);
			aacFrame.setSize(frame.data.length + AACUtils.AAC_HEADER_SIZE);
			aacFrame.setErrorBitsAbsent(true);
			packet.buffer = new byte[aacFrame.getSize()];
			AACUtils.frameToDTSBuffer(aacFrame, packet.buffer, 0);
			System.arraycopy(frame.data, 0, packet.buffer, AACUtils.AAC_HEADER_SIZE, frame.data.length);
		}
		packet.len = packet.buffer.length;
		packet.timecode = (frame.timecode * encoder.sampleRate + 999) / 1000;
		packets.add(packet);
		return 0;
	}

	public synchronized long getLogStatements(long instanceHandle, List<TranscoderLogStatement> logStatements)
	{
		return get(instanceHandle) == null ? -1 : 0;
	}
}
