/*
 * Binds the transcoder's Java side to native code through JNI. A static initializer, guarded by a
 * lock and a one-shot flag, reads a list file under the bootstrap's native library path and hands
 * each accepted entry to System.load. It then calls nativeInitialize on a throwaway instance.
 * Every other method is a native entry point returning a long, with further results passed back
 * through TranscoderLongByReference arguments or caller-supplied lists, and the static constants
 * name numeric codes used with those calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Has no instance fields, so an instance only serves as the receiver for native calls; the objects
 * each call acts on are identified by the long handle and id arguments it passes.
 */
public class TranscoderSessionNative 
{

	// Sample buffer sizes
	static public final long AAC_SAMPLEBUFFER_SIZE 						= 1024;
	/**
	 * AAC uses half the size of the other four formats, 1024 against 2048; all are longs, matching
	 * the long parameters of the native methods.
	 */
	static public final long MP3_SAMPLEBUFFER_SIZE 						= 2048;
	static public final long G711_SAMPLEBUFFER_SIZE						= 2048;
	static public final long SPEEX_SAMPLEBUFFER_SIZE					= 2048;
	static public final long AC3_SAMPLEBUFFER_SIZE 						= 2048;

	/**
	 * Zero serves as the default value for the long implementation arguments such as decoderImpl
	 * and encoderImpl.
	 */
	static public final long CODEC_IMPL_DEFAULT 						= 0;

	// VideoDecoderDecode return values
	static public final long DECODERESULT_FRAMEDONE 					= 0x1;
	/**
	 * Each code is a distinct bit, so codes can be combined with OR and tested with AND; for
	 * example 0x6 has FRAMEREADY and FRAMEVALID set, and 0x6 & DECODERESULT_FRAMEERROR is 0.
	 */
	static public final long DECODERESULT_FRAMEREADY 					= 0x2;
	static public final long DECODERESULT_FRAMEVALID 					= 0x4;
	static public final long DECODERESULT_FRAMESKIP 					= 0x8;
	static public final long DECODERESULT_FRAMEERROR 					= 0x10;
	static public final long DECODERESULT_SEQHEADER 					= 0x20;
	static public final long DECODERESULT_ERROR 						= 0x40;

	// H264 type values
	static public final long H264_BASELINE 								= 0;
	/**
	 * The type codes run consecutively from 0 to 26, and H264_LAST_H264_TYPE at 27 is one past the
	 * final one, so a value v is in the regular range when 0 <= v < 27.
	 */
	static public final long H264_CIF 									= 1;
	static public final long H264_MAIN 									= 2;
	static public final long H264_SVCD									= 3;
	static public final long H264_D1 									= 4;
	static public final long H264_HIGH  								= 5;
	static public final long H264_DVD 									= 6;
	static public final long H264_HD_DVD 								= 7;
	static public final long H264_BD 									= 8;
	static public final long H264_BD_HDMV 								= 9;
	static public final long H264_PSP 									= 10;
	static public final long H264_HDTV_720p 							= 11;
	static public final long H264_HDTV_1080i 							= 12;
	static public final long H264_iPOD 									= 13;
	static public final long H264_AVCHD 								= 14;
	static public final long H264_iPOD_640x480 							= 15;
	static public final long H264_1SEG 									= 16;
	static public final long H264_INTRA_HIGH_10							= 17;
	static public final long H264_INTRA_CLASS_50						= 18;
	static public final long H264_INTRA_CLASS_100						= 19;
	static public final long H264_PSP_480x270							= 20;
	static public final long H264_PSP_640x480							= 21;
	static public final long H264_DIVX 									= 22;
	static public final long H264_FLASH_LOWRES 							= 23;
	static public final long H264_FLASH_HIGHRES 						= 24;
	static public final long H264_3GP									= 25;
	static public final long H264_SILVERLIGHT							= 26;
	static public final long H264_LAST_H264_TYPE 						= 27;

	/**
	 * 64 lies outside the 0 to 27 run, so a range check against H264_LAST_H264_TYPE never mistakes
	 * it for a regular type code.
	 */
	static public final long H264_HD_DVD_BD_MV							= 64;

	/**
	 * Cleared on the first pass through the initializer, so library loading and native
	 * initialization run at most once even if the block were reached again.
	 */
	private static boolean nativeLoadPending = true;

	/**
	 * The JVM already runs a static initializer once per class loader; this lock and the flag add
	 * an explicit guard around that.
	 */
	private static Object initLock = new Object();

	// Loads the native libraries listed in the library list file once, then initializes the native layer
	static
	{
		synchronized(initLock)
		{
			if(nativeLoadPending)
			{
				nativeLoadPending = false;

				// Declared outside the try so the close step below can reach it whether reading
				// succeeded, failed midway, or the file was never opened.
				BufferedReader br = null;

				// The list file path and relative entries are both built by string concatenation
				// onto this value.
				String libPath = Bootstrap.getNativeLibPath();

				try
				{
					// The list file's name is appended to the library path; when the file is
					// missing only a warning is logged, no library is loaded, and nativeInitialize
					// below still runs.
					File fo = new File(libPath + com.lanteza.util.Base64.toString(13*3, ""));
					if (!fo.exists())
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(com.lanteza.util.JSON.regionMatches("", 17*63) + libPath);
					else
					{
						// Logged before reading, so the chosen directory appears in the log even
						// if reading then fails.
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(com.lanteza.util.Base64.toString(38 + 9, "") + libPath + com.lanteza.util.JSON.regionMatches("", 439 / 144));

						br = new BufferedReader(new FileReader(fo));
						String line;

						// Reads to end of file; each line is trimmed first so surrounding
						// whitespace never reaches the file name, and the length check drops blank
						// lines.
						while ((line = br.readLine()) != null)
						{
							line = line.trim();
							if (!line.startsWith("") && line.length() > 0)
							{
								// Accepted entries are loaded in file order, so a library listed
								// earlier is loaded before the ones after it.
								String nativeLibFileName = line;
								// Depending on this prefix test, the entry is used as given or
								// prefixed with libPath.
								if (!line.startsWith(""))
									nativeLibFileName = libPath + "" + line;

								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(com.lanteza.util.Base64.toString(29*5, "") + nativeLibFileName);

								// An exception from one load is logged with its path and the loop
								// continues with the next line instead of stopping.
								try
								{
									System.load(nativeLibFileName);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(com.lanteza.util.Base64.toString(-65 - 18, "") + libPath + "" + line);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// An exception while opening or reading the list ends the loop early;
					// libraries loaded so far stay loaded, and control still reaches the close
					// step and nativeInitialize.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(com.lanteza.util.JSON.regionMatches("", -51 - 61) + libPath);
				}

				// Closing sits outside the main try so the reader is released after normal
				// completion and after a read failure; br stays null when the file was never
				// opened, which the null check handles.
				try
				{
					if (br != null)
						br.close();
					br = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(com.lanteza.util.Base64.toString(-16 - -63, "") + e.toString());
				}

				// Runs after the loading step so the native call resolves against whatever was
				// loaded; creating an instance here is allowed because this same thread is
				// initializing the class.
				TranscoderSessionNative nativeObj = new TranscoderSessionNative();
				nativeObj.nativeInitialize();

			}
		}
	}

	/**
	 * Called by the static initializer, which ignores its long return value.
	 */
	public native long nativeInitialize();

	// Instance lifecycle
	public native long createInstance();
	public native long destroyInstance(long threadNum);

	// License handlers
	public native long getLicenseChallenge(long threadNum, TranscoderLongByReference licenseChallengeSize);
	/**
	 * getLicenseChallenge above reports a size through its TranscoderLongByReference argument in
	 * addition to the long it returns.
	 */
	public native long setLicenseResponse(long threadNum, long dongleNum);
	
	// JNI configuration
	public native long setNativeLibPath(long threadNum, String nativeLibPath);

	// Session handlers
	public native long initInstance(long threadNum);

	// VOD transcode handler
	public native long vodTranscodeFrames(long instanceHandle, 
										  TranscoderNativeVODTranscoderSettings transcoderSession, 
										  TranscoderPacket[] inPackets, 
										  List<TranscoderPacket> outPackets);

	// Video Decoding handlers
	public native long videoDecoderCreate(long instanceHandle, long decoderImpl, long decoderType, long videoBuffers);
	/**
	 * Overload without the videoBuffers argument; callers choose by whether they supply that
	 * fourth value.
	 */
	public native long videoDecoderCreate(long instanceHandle, long decoderImpl, long decoderType);
	public native long videoDecoderBuffersCreate(long instanceHandle, long decoderId);
	public native long videoDecoderBufferGetVideoFrame(long instanceHandle, long decoderId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceHandle, long decoderId, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderSetGPUID(long instanceHandle, long gpuId);
	/**
	 * Unlike the encoder parameter methods, the decoder parameter methods take no decoder id, only
	 * the instance handle.
	 */
	public native long videoDecoderSetParameterValues(long instanceHandle, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderGetParameterValues(long instanceHandle, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderInitialize(long instanceHandle);
	public native long videoDecoderDecodeCodecConfig(long instanceHandle, byte[] data, long offset, long size);
	public native long videoDecoderAddFrame(long instanceHandle, byte[] data, long offset, long size, long timecode, long isKeyFrame);
	/**
	 * Reports through its result argument as well as its return value; the DECODERESULT_ bits
	 * above are the named decode result codes.
	 */
	public native long videoDecoderDecode(long instanceHandle, long decoderId, TranscoderLongByReference result);
	public native long videoDecoderTransferFrame(long instanceHandle, long decoderId, long pictureId);

	// Video Encoding handlers
	public native long videoEncoderBufferSetsCreate(long instanceHandle, long encoderId);
	/**
	 * The two overloads differ only by the interlace argument; both report a buffer id through
	 * bufferId.
	 */
	public native long videoEncoderBufferAdd(long instanceHandle, long encoderId, long bufferSize, long pictureId, long interlace, TranscoderLongByReference bufferId);
	public native long videoEncoderBufferAdd(long instanceHandle, long encoderId, long bufferSize, long pictureId, TranscoderLongByReference bufferId);
	public native long videoEncoderBufferGetVideoFrame(long instanceHandle, long encoderId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long instanceHandle, long encoderId, long bufferId, TranscoderNativeVideoFrame videoFrame);
	/**
	 * Crop, source rectangle, padding and destination rectangle are passed as long arrays; their
	 * length and element order are not checked on the Java side.
	 */
	public native long videoEncoderBufferSetCrop(long instanceHandle, long encoderId, long crop[]);
	public native long videoEncoderBufferSetSourceRect(long instanceHandle, long encoderId, long sourceRect[]);
	public native long videoEncoderBufferSetPadding(long instanceHandle, long encoderId, long padding[]);
	public native long videoEncoderBufferSetDestinationRect(long instanceHandle, long encoderId, long destinationRect[]);
	/**
	 * Reports the new encoder id through encoderId; the other video encoder calls take that id as
	 * their second argument.
	 */
	public native long videoEncoderAdd(long instanceHandle, long encoderType, long encoderImpl, TranscoderLongByReference encoderId);
	public native long videoEncoderSetDefaults(long instanceHandle, long encoderId, long width, long height);
	public native long videoEncoderSetBitrate(long instanceHandle, long encoderId, long bitrate);
	public native long videoEncoderSetFrameSize(long instanceHandle, long encoderId, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long instanceHandle, long encoderId, long keyFrameFollow);
	/**
	 * Frame rate is the only double among the video encoder setters; audioEncoderSetQuality is the
	 * other double-valued setting.
	 */
	public native long videoEncoderSetFrameRate(long instanceHandle, long encoderId, double frameRate);
	public native long videoEncoderSetGPUID(long instanceHandle, long encoderId, long gpuDeviceId);
	public native long videoEncoderGetParameterValues(long instanceHandle, long encoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderSetParameterValues(long instanceHandle, long encoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderInitialize(long instanceHandle, long encoderId);
	public native long videoEncoderAddFrame(long instanceHandle, long encoderId, long bufferId, long frameTimecode, long forceLog);
	/**
	 * Takes a caller-supplied List<TranscoderPacket>, as vodTranscodeFrames,
	 * audioEncoderGetHeaders and audioEncoderAddSampleBuffer also do.
	 */
	public native long videoEncoderGetEncodedFrames(long instanceHandle, long encoderId, List<TranscoderPacket> packets);

	// Audio Decoding handlers
	public native long audioDecoderCreate(long instanceHandle, long decoderLibrary, long decoderType, long inputDecoderId);
	/**
	 * Three-argument overload; the four-argument form also takes inputDecoderId and names its
	 * second argument decoderLibrary.
	 */
	public native long audioDecoderCreate(long instanceHandle, long decoderImpl, long decoderType);
	public native long audioDecoderSetParameterValues(long instanceHandle, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderGetParameterValues(long instanceHandle, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderInitialize(long instanceHandle);
	public native long audioDecoderDecodeCodecConfig(long instanceHandle, byte[] data, long offset, long size);
	public native long audioDecoderIsFirstFrameDecoded(long instanceHandle);
	public native long audioDecoderDecodeFirstFrame(long instanceHandle, byte[] data, long offset, long size);
	public native long audioDecoderDecodeFrame(long instanceHandle, byte[] data, long offset, long size, long timecode, long isFirstFrame);
	public native long audioDecoderResetDecodedFrameState(long instanceHandle);
	/**
	 * Sample rate here and the channel count below come back through TranscoderLongByReference
	 * arguments.
	 */
	public native long audioDecoderGetSampleRate(long instanceHandle, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long instanceHandle, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long instanceHandle, long audioDecoderId);
	public native long audioDecoderBuffersAllocate(long instanceHandle, long decoderId, long bufferId, long candidateBufferSize);
	
	// Audio Encoding 
	public native long audioEncoderAdd(long instanceHandle, long encoderType, long encoderImpl, TranscoderLongByReference encoderId);
	/**
	 * The audio encoder setters and initialize take the encoderId reported by audioEncoderAdd.
	 */
	public native long audioEncoderSetSampleRate(long instanceHandle, long encoderId, long sampleRate);
	public native long audioEncoderSetChannels(long instanceHandle, long encoderId, long channels);
	public native long audioEncoderSetQuality(long instanceHandle, long encoderId, double quality);
	public native long audioEncoderSetBitrate(long instanceHandle, long encoderId, long bitrate);
	public native long audioEncoderSetParameterValues(long instanceHandle, long encoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderGetParameterValues(long instanceHandle, long encoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderInitialize(long instanceHandle, long encoderId);
	public native long audioEncoderGetHeaders(long instanceHandle, long encoderId, List<TranscoderPacket> packets);
	/**
	 * Like audioEncoderGetHeaders, this takes a caller-supplied packet list, here next to the
	 * timecode.
	 */
	public native long audioEncoderAddSampleBuffer(long instanceHandle, long encoderId, long timecode, List<TranscoderPacket> packets);
	
	// Logging
	public native long getLogStatements(long instanceHandle, List<TranscoderLogStatement> logStatements);

}
