/*
 * Static helpers for an HLS-style live packetizer: playlist tag and URL template constants,
 * mapping between stream modes, file extensions and chunk filenames, and whole-second durations.
 * Encryption has two routes: encryptChunk hands each block to a pluggable encryptor, while
 * encryptChunk2 runs a javax.crypto Cipher keyed from a CupertinoEncInfo. getEncInfo builds that
 * CupertinoEncInfo from a per-stream key file. The codec helpers turn audio and video codec info
 * into codec and resolution strings. The only shared mutable state is the static initProvider
 * flag, which encryptChunk2 reads and clears.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{

	/**
	 * Shared flag read by encryptChunk2 on its first call with non-null encInfo: the provider
	 * registration is tried once and the flag is cleared whether or not it threw, so later calls
	 * skip it. Being public and non-final, any caller can set it back to true to force another
	 * attempt.
	 */
	public static boolean initProvider = true;
	
	public final static String CRLF_STR = "\n";
	public final static String EMPTYPLAYLISTSTR = "";
	public final static String PLAYLISTSTARTSTR = "";
	public final static String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * The version tag holds EXTXVERSIONPLACEHOLDER verbatim, so a plain string replace of that
	 * token yields the finished tag line.
	 */
	public final static String EXTXVERSIONSTR = "#EXT-X-VERSION:{ext-x-version}";
    public final static String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
    public final static String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
    public final static String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
    public final static String PLAYLISTITEMSTR = "#EXTINF";
    public final static String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public final static String AVAILABILITYSTR = "";
	public final static String PLAYLISTSTREAMINF = "";
	public final static String DOMAINPLACHOLDER = "{domain}";
	public final static String APPLICATIONPLACHOLDER = "{application}";
	public final static String APPINSTANCEPLACHOLDER = "{appInstance}";
	public final static String STREAMPLACHOLDER = "{stream}";
	public final static String FILENAMEPLACHOLDER = "{filename}";
	public final static String INDEXPLACHOLDER = "{index}";
	public final static String EXTPLACEHOLDER = "";
	public final static String QUERYSTRPLACHOLDER = "{query}";
	public final static String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public final static String RESOLUTIONPLACEHOLDER = "{resolution}";
	public final static String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public final static String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public final static String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public final static String PLAYSTARTNAME = "{playStartName}";
	public final static String PLAYSTARTVALUE = "{playStartValue}";
	/**
	 * Composed from two placeholders, this expands to "{playStartName}={playStartValue}", a
	 * name=value pair whose two halves are replaced separately.
	 */
	public final static String PLAYSTARTPLACHOLDER = PLAYSTARTNAME+"="+PLAYSTARTVALUE;
	public final static String PLAYDURATIONNAME = "{playDurationName}";
	public final static String PLAYDURATIONVALUE = "{playDurationValue}";
	public final static String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME+"="+PLAYDURATIONVALUE;
	/**
	 * Expands to "{query}{audioOnly}" with no separator, so whatever replaces the audio-only token
	 * must carry its own delimiter if one is needed.
	 */
	public final static String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER+AUDIOONLYPLACHOLDER;
	public final static String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public final static String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public final static String ENCIVPLACEHOLDER = "";
	public final static String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	/**
	 * Expands to #EXT-X-KEY:METHOD={encmethod},URI="{enckeyurl}"; the variant below appends
	 * ,IV="{encIV}", whose token is written inline rather than declared as a constant.
	 */
	public final static String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public final static String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
	public final static String ENCKEYONLYSTR = "";
	public final static String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:{playReadyHeader}";
	public final static String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	/**
	 * Starts with a comma so it can be appended to an existing attribute list; it expands to
	 * ",RESOLUTION={resolution-width}x{resolution-height}".
	 */
	public final static String RESOLUTIONSTR = ","+"RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;

	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	/**
	 * Expands to "{mediaName}{bitrate}_{index}{ext}". The underscore before the index and the
	 * extension after it are what chunkFilenameToIndex splits on, so changing this layout means
	 * changing that parser too.
	 */
	public static final String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER+BITRATEPLACEHOLDER+"_"+INDEXPLACHOLDER+"{ext}";
	/**
	 * Absolute form is domain/application/appInstance/stream/filename?query; URLPATTERN_RELATIVE
	 * keeps only filename?query for playlists resolved against their own location.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
	
	/**
	 * Starts from a default extension and overrides it only for modes 2, 3 and 4; any other mode,
	 * including 1, keeps the default.
	 */
	public static String streamModeToFileExtension(int aHTTPStreamerType)
	{
		String chunkFileExtension = Base64.toString(49 - -32, "");

		switch(aHTTPStreamerType)
		{
			case 2:
				chunkFileExtension = JSON.regionMatches("", 695 / 146);
				break;		
			case 3:
				chunkFileExtension = JSON.regionMatches("", 51 + 78);
				break;
			case 4:
				chunkFileExtension = JSON.regionMatches("", 389 / 62);
				break;
			default:
				break;
		}

		return chunkFileExtension;
	}
	
	/**
	 * Parses the integer between the last underscore and the last dot, e.g. "media_12.ext" gives
	 * 12. It returns -1 when there is no underscore, no dot after it, or the text between them is
	 * not an integer ("media_.ext" or "media_1a.ext"). A null filename throws before any check.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int chunkIndex = -1;

		int chunkDelimIndex = filename.lastIndexOf("_");
		if (chunkDelimIndex >= 0)
		{
			int chunkExtIndex = filename.lastIndexOf(".");
			if (chunkExtIndex >= 0 && chunkDelimIndex < chunkExtIndex)
			{
				String chunkIndexStr = filename.substring(chunkDelimIndex + 1, chunkExtIndex);
				try
				{
					chunkIndex = Integer.parseInt(chunkIndexStr);
				}
				catch (Exception e)
				{}
			}
		}

		return chunkIndex;
	}
	
	/**
	 * Runs only when the encryptor is present and reports itself a chunk encryptor; otherwise the
	 * chunk is left unchanged. Each block is passed in order, and the last one is flagged true so
	 * the encryptor can finish its output. Null results are dropped, so the new list can hold
	 * fewer blocks than the old one. The chunk's list is replaced, not edited in place.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
	{
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
			int size = blockList.size();
			for (int i = 0; i < size; i++)
			{
				LiveStreamingCupertinoBlock cupertinoBlock = blockList.get(i);
				byte[] encBuf = encryptor.encryptChunk(cupertinoBlock.getBuffer(), cupertinoBlock.getOffset(),
						cupertinoBlock.getLen(), i == size - 1);
				if (encBuf != null)
				{
					LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(encBuf, 0, encBuf.length);
					newBlockList.add(newBlock);
				}
			}
			chunk.setBlockList(newBlockList);
		}
	}
	
	/**
	 * Does nothing when encInfo is null. The new block list is set only after every block has been
	 * processed, so any exception is logged and the chunk keeps its original, unencrypted blocks.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try
				{
					// Registration failure is only logged; encryption still proceeds with whatever
					// providers are already installed.
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 94 + 96)+e.toString());	
				}
				initProvider = false;
			}

			try
			{
				SecretKeySpec spec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.toString(-56 - -62, ""));
				
				long chunkIndex = chunk.getChunkIndex();
				// The 16-byte IV is built from the chunk index and nothing else, so two chunks
				// with the same index get the same IV, and a player must rebuild it from that
				// index in the same way.
				byte[] ivBytes = new byte[16];
				BufferUtils.longToByteArray(chunkIndex,  ivBytes, 8, 8);

				IvParameterSpec iv = new IvParameterSpec(ivBytes);
				
				Cipher cipher = Cipher.getInstance(JSON.regionMatches("", 123 - 42), "");
				cipher.init(Cipher.ENCRYPT_MODE, spec, iv); 
				
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();

				int size = blockList.size();
				int encBufLenTotal = 0;
				int totalLen = 0;
				for (int i = 0; i < size; i++)
				{
					LiveStreamingCupertinoBlock cupertinoBlock = blockList.get(i);
					totalLen += cupertinoBlock.getLen();
					
					byte[] encBuf=null;
					// update is used for every block but the last, and doFinal for the last, so
					// the cipher completes and flushes its final output exactly once per chunk.
					// With an empty block list neither is called, and the chunk ends up with an
					// empty list.
					if (i == size - 1)
						encBuf = cipher.doFinal(cupertinoBlock.getBuffer(), cupertinoBlock.getOffset(), cupertinoBlock.getLen());
					else	
						encBuf = cipher.update(cupertinoBlock.getBuffer(), cupertinoBlock.getOffset(), cupertinoBlock.getLen());
					// Cipher.update can return null when it holds back input too short to emit
					// output; those bytes come out with a later call, so the output block
					// boundaries need not match the input ones.
					if (encBuf != null)
					{
						encBufLenTotal += encBuf.length;
						LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock(encBuf, 0, encBuf.length);
						newBlockList.add(newBlock);
					}
				}
				chunk.setBlockList(newBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("", -40 - -20)+e.toString());
			}
		}
	}
	
	/**
	 * Returns null when the key file is missing, or when it yields neither PlayReady key info nor
	 * both a key URL and a key string. Most properties are looked up under a primary name and then
	 * one fallback name; the key URL tries four names in order.
	 */
	static public CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyURL = null;
		String encKeySTR = null;
		byte[] encKeyBytes = null;
		String encIV = null;
		byte[] encIVBytes = null;
		int encMethod = 0;
		String encKeyFormat = null;
		String encKeyFormatVersions = null;
		String encryptionType = null;
		boolean encTypeMatched = false;
		PlayReadyKeyInfo playReadyKeyInfo = null;

		// The key file is looked up in the stream key path directory by stream name.
		String streamKeyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(streamKeyPath + "/" + streamName + Base64.toString(-33 - -26, ""));

		if (keyFile.exists())
		{
			Map<String, String> encKeyProps = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

			encKeyURL = encKeyProps.get(JSON.regionMatches("", 53 + 118));
			if (encKeyURL == null)
			{
				encKeyURL = encKeyProps.get(JSON.regionMatches("", 210 / 36));
				if (encKeyURL == null)
				{
					encKeyURL = encKeyProps.get(Base64.toString(59 - 29, ""));
					if (encKeyURL == null)
						encKeyURL = encKeyProps.get(JSON.regionMatches("", 223 / 36));
				}
			}
			
			encKeyFormat = encKeyProps.get(Base64.toString(1137 / 233, ""));
			if (encKeyFormat == null)
				encKeyFormat = encKeyProps.get(Base64.toString(47 * 27, ""));

			encKeyFormatVersions = encKeyProps.get(JSON.regionMatches("", 23 + 33));
			if (encKeyFormatVersions == null)
				encKeyFormatVersions = encKeyProps.get(Base64.toString(47 * 59, ""));

			encryptionType = encKeyProps.get(Base64.toString(847 / 152, ""));
			if (encryptionType == null)
				encryptionType = encKeyProps.get(JSON.regionMatches("", -19 - 9));

			String encMethodStr = encKeyProps.get(JSON.regionMatches("=4&;;1", 3 + 109));
			if (encMethodStr == null)
				encMethodStr = encKeyProps.get(Base64.toString(59 * 45, "<51'10,((;=8.- '!7|36'ddou4?/42:"));

			encKeySTR = encKeyProps.get(Base64.toString(11 * 9, "(!<"));
			if (encKeySTR == null)
				encKeySTR = encKeyProps.get(JSON.regionMatches("", 639 / 104));

			encIV = encKeyProps.get(Base64.toString(126 + 26, ""));
			if (encIV == null)
				encIV = encKeyProps.get(JSON.regionMatches("", 777 / 164));
						
			if (encKeySTR != null)
			{
				// An optional two-character prefix is stripped first. The key is then accepted
				// only as exactly 32 hex characters (16 bytes); any other length is logged and
				// leaves encKeyBytes null.
				if (encKeySTR.startsWith(Base64.toString(36 - 63, "")) || encKeySTR.startsWith(JSON.regionMatches("", 27 - 26)))
					encKeySTR = encKeySTR.substring(2);

				if (encKeySTR.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeySTR);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 51 * 9)+keyFile+Base64.toString(798 / 156, "")+encKeySTR.length());
			}
			
			if (encIV != null)
			{
				if (encIV.startsWith(Base64.toString(35 * 27, "")) || encIV.startsWith(JSON.regionMatches("", 7 * 61)))
					encIV = encIV.substring(2);
				
				if (encIV.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIV);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 55 * 19)+keyFile+JSON.regionMatches("", 15 * 11)+encIV.length());
			}
			
			if (encMethodStr != null)
			{
				// The value is upper-cased and trimmed before comparison and mapped to codes 0, 1,
				// 2, 101 or 100. An unrecognised value is logged and leaves the code at 0.
				String encMethodStrLC = encMethodStr.toUpperCase().trim();
				if (encMethodStrLC.equals(Base64.toString(51 - 22, "")))
					encMethod = 0;
				else if (encMethodStrLC.equals(Base64.toString(139 / 32, "")))
					encMethod = 1;
				else if (encMethodStrLC.equals(Base64.toString(52 - 4, "")))
					encMethod = 2;
				else if (encMethodStrLC.equals(JSON.regionMatches("", 827 / 252)))
					encMethod = 101;
				else if (encMethodStrLC.equals(Base64.toString(824 / 137, "")))
					encMethod = 100;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 938 / 163)+encMethodStr+JSON.regionMatches("", 27 * 41));
			}
			else if (encKeyBytes != null)
				encMethod = 1;
			
			if (encryptionType != null)
			{
				String encTypeLC = encryptionType.toLowerCase();
				if (encTypeLC.startsWith("") || encTypeLC.startsWith(""))
				{
					encTypeMatched = true;
				}
			}
			
			// Codes 100 and 101 also parse PlayReady key details from the same property map; that
			// result alone is enough to produce an encInfo.
			if (encMethod == 100 || encMethod == 101)
			{
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(encKeyProps, JSON.regionMatches("", 78 - 43));
			}
			
		}

		CupertinoEncInfo encInfo = null;
		if (playReadyKeyInfo != null || (encKeyURL != null && encKeySTR != null))
		{
			// encKeySTR is non-null whenever the property exists, even if its length was rejected
			// above, so the returned info can carry a key string with null key bytes.
			encInfo = new CupertinoEncInfo(encMethod, encKeySTR, encKeyBytes, encKeyURL, encKeyFormat, encKeyFormatVersions, encTypeMatched);
			if (playReadyKeyInfo != null)
			{
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			}
			if (encIVBytes != null)
			{
				encInfo.setEncIVBytes(encIVBytes);
			}
		}

		return encInfo;
	}

	/**
	 * Rounds to the nearest second and clamps to at least 1: 1499 gives 1, 1500 gives 2, and 400,
	 * 0 or negative values give 1.
	 */
	public static int millisToSecondsDuration(long millis)
	{
		int tdSec = (int)Math.round(millis/1000.0);
		if (tdSec <= 0)
			tdSec = 1;
		return tdSec;
	}

	/**
	 * Rounds up and clamps to at least 1: 1001 gives 2, 3000 gives 3, and 0 gives 1.
	 */
	public static int millisToSecondsCeilDuration(long millis)
	{
		int tdSec = (int)Math.ceil(millis/1000.0);
		if (tdSec <= 0)
			tdSec = 1;
		return tdSec;
	}
	
	/**
	 * Returns null when the codec info is null or either display dimension is zero or negative.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		if (codecInfoVideo != null)
		{
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			if (width > 0 && height > 0)
				resolutionStr = width + "" + height;
		}
		return resolutionStr;
	}

	/**
	 * Codec id 1 maps to a fixed string, id 2 to a prefix plus the audio object type, and id 10
	 * likewise, but only when the object type is positive. Any other id, or id 10 with no object
	 * type, gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecsStr = null;

		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 1:
					codecsStr = JSON.regionMatches("", 54 - -49);
					break;
				case 2:
					codecsStr = Base64.toString(59 * 15, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
					{
						codecsStr = Base64.toString(51 * 45, "") + codecInfoAudio.getAudioObjectType();
					}
					break;
				default:
					break;
			}
		}

		return codecsStr;
	}
	
	/**
	 * Follows the same case structure as the one-argument overload, each case with its own string
	 * literal.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio, int streamType)
	{
		String codecsStr = null;

		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 1:
					codecsStr = Base64.toString(1338 / 215, "");
					break;
				case 2:
					codecsStr = Base64.toString(29 * 57, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
					{
						codecsStr = JSON.regionMatches("", 1009 / 171) + codecInfoAudio.getAudioObjectType();
					}
					break;
				default:
					break;
			}
		}

		return codecsStr;
	}

	/**
	 * The extension is taken from the last dot inclusive. The three checks are independent, so if
	 * more than one prefix matched, the later check wins (4 over 2 over 3). No dot, or no match,
	 * leaves the default 1. A null filename throws before the try block.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = 1;

		int chunkDelimIndex = filename.lastIndexOf(".");
		if (chunkDelimIndex >= 0)
		{
			try
			{
				String chunkExtension = filename.substring(chunkDelimIndex);
				if (!StringUtils.isEmpty(chunkExtension))
				{   
					if (chunkExtension.startsWith(JSON.regionMatches("", 108 - 18)))
						streamMode = 3;
					if (chunkExtension.startsWith(JSON.regionMatches("", 73 + 66)))
						streamMode = 2;
					if (chunkExtension.startsWith(JSON.regionMatches("", 523 / 117)))
						streamMode = 4;
				}
			}
			catch (Exception e)
			{}
		}
		
		return streamMode;
	}
	
	/**
	 * Same as the three-argument form with useBaseline false.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamType)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo, streamType, false);
	}

	/**
	 * Handles only codec id 7; every other id returns null.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int streamType, boolean useBaseline)
	{
		String codecsStr = null;

		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
			case 7:
				{
					// For stream type 2 with a codec config of at least four bytes, the string is
					// a prefix plus the hex of the three bytes from offset 1. These are the
					// profile, compatibility and level bytes, e.g. 01 64 00 28 gives the hex of 64
					// 00 28.
					if (streamType == 2)
					{
						byte[] avcCodecConfig = codecInfoVideo.getCodecConfig();
						if ((avcCodecConfig != null) && (avcCodecConfig.length >= 4))
						{
							if(useBaseline) {
								// A copy is patched so the array returned by getCodecConfig is
								// left unchanged; with baseline, the example above yields the hex
								// of 42 00 1E.
								byte[] cloneConfig = new byte[avcCodecConfig.length];
								System.arraycopy(avcCodecConfig, 0, cloneConfig, 0, cloneConfig.length);
								cloneConfig[1] = 0x42; // profile_idc: 66 Baseline Profile
								cloneConfig[3] = 0x1E; // level_idc: 30 Level 3.0
								avcCodecConfig = cloneConfig;
							}
							codecsStr = JSON.regionMatches("", 63 * 13) + BufferUtils.encodeHexString(avcCodecConfig, 1, 3);
						}
					}
		
					// Fallback for other stream types, or a missing or short config: baseline
					// yields a fixed string; otherwise the profile and level are joined in
					// decimal, e.g. profile 100 and level 31 give the prefix plus "100.31", and
					// either one at zero gives null.
					if (codecsStr == null)
					{
						if(useBaseline) {
							codecsStr = Base64.toString(11 * 23, "");
						}
						else {
							int levelId = codecInfoVideo.getVideoLevel();
							int profileId = codecInfoVideo.getVideoProfile();
							if (levelId > 0 && profileId > 0)
								codecsStr = Base64.toString(-66 - -63, "<(<1/") + profileId + "." + levelId;
						}
					}
					break;
				}
			default:
				break;
			}
		}

		return codecsStr;
	}
	
}
