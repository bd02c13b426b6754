package com.lanteza.wms.media.speex;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReaderFast;
import com.lanteza.util.IBitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class SpeexUtils 
{
	public static final int SPEEX_MODES_NARROWBAND = 0;
	public static final int SPEEX_MODES_WIDEBAND = 1;
	public static final int SPEEX_MODES_ULTRAWIDEBAND = 2;
	
	public static final int SPEEX_SAMPLESPERFRAME_WIDEBAND = 320;
	public static final int SPEEX_SAMPLEFREQUENCY_WIDEBAND = 16000;
	public static final int SPEEX_CHANNELS_MONO = 1;
	
	
	public static final int NB_SUBMODES = 16;
	public static final int NB_SUBMODE_BITS = 4;

	public static final int SB_SUBMODES = 8;
	public static final int SB_SUBMODE_BITS = 3;
	
	public static final int[] INBAND_SKIP_TABLE = {};
	
	public static final int[] WB_SKIP_TABLE = {};
	
	public static final int[] NB_SKIP_TABLE = {};
	
	public static final int VALIDFRAMERESULT_ERROR = -1;
	public static final int VALIDFRAMERESULT_OK = 0;
	public static final int VALIDFRAMERESULT_GOODFRAME = 1;
	public static final int VALIDFRAMERESULT_ENDSEQUENCE = 2;
	
	public static int validateFrame(IBitReader bits) 
	{
		if (bits.remaining() < 4+1) 
		{			
			return VALIDFRAMERESULT_ERROR;
		}
		
		int nb_frame_count = 0;
		
		while (bits.remaining() >= 4+1)
		{
			// skip over any wideband frames
			
			int wb_subframe_count = 0;
			
			int wb_subframe_size_bits=0;
			int wb_subframe_submode=0;
			
			while (bits.remaining() >= 4)
			{
				
				if (bits.getInt(1) != 0)
				{
					// this bit indicates a wideband subframe
					
					wb_subframe_submode = bits.getInt(3);
					
					wb_subframe_size_bits = WB_SKIP_TABLE[wb_subframe_submode];
					
					if (wb_subframe_size_bits < 0)
					{
						return VALIDFRAMERESULT_ERROR;
					}
					else
					{
						// 4 bits already accounted for
						wb_subframe_size_bits -= 4; 
					}
										
					// validate remaining length for subframe just before skipping
					if (bits.remaining() < wb_subframe_size_bits)
					{
						return VALIDFRAMERESULT_ERROR;
					}
					
					// skip the subframe
					 bits.skip(wb_subframe_size_bits);
					
					
				    wb_subframe_count++;
				    
				    if (wb_subframe_count > 2)
				    {
				    	return VALIDFRAMERESULT_ERROR;
				    }
					
					if (bits.remaining() < 1 ) break; // can't peek ahead out of bounds 
					if (bits.peekInt(1) == 0)break; // next subframe isn't wideband
				 }
				else
				{
					break;
				}
			}
			
			if (nb_frame_count > 0)
			{
				return VALIDFRAMERESULT_GOODFRAME;
			}
			
			// validate reading the narrow band mode 									
			if (bits.remaining() < 4) {			
				return VALIDFRAMERESULT_ERROR;
			}
			
			int narrow_band_submode = bits.getInt(NB_SUBMODE_BITS);
			
			
			if (narrow_band_submode == 15) 
			{					
				// Reached the end of stream
				return VALIDFRAMERESULT_ENDSEQUENCE;					
			}
			else if (narrow_band_submode == 14)
			{
				
				// in band signal description
				
				if (bits.remaining() < 4) {			
					return VALIDFRAMERESULT_ERROR;
				}
				
				int inband_length_index = bits.getInt(4);
				
				int inband_length = INBAND_SKIP_TABLE[inband_length_index];
				
				// validate
				if (bits.remaining() < inband_length) 
				{			
					return VALIDFRAMERESULT_ERROR;
				}
				
				
				// jump
				bits.skip(inband_length);
				
				
				// continue the loop
			}
			else if (narrow_band_submode == 13)
			{
				
				// user in band signal 
				
				if (bits.remaining() < 5) {			
					return VALIDFRAMERESULT_ERROR;
				}
				
				int skip_bytes = bits.getInt(5);
				
				if (bits.remaining() < skip_bytes << 3) 
				{			
					return VALIDFRAMERESULT_ERROR;
				}
				
				
				// jump
				bits.skip(skip_bytes << 3);
								
			} 
			else if (narrow_band_submode > 8)
			{			
				// invalid mode
				return VALIDFRAMERESULT_ERROR;			
				
			} 
			else 
			{			
				
				int offset = NB_SKIP_TABLE[narrow_band_submode]; 
				
				offset -= 5; // 5th bit was read for control and the mode, so account for that
				
				
				if (bits.remaining() < offset) 
				{			
					return VALIDFRAMERESULT_ERROR;
				}
				
				// jump
				 bits.skip(offset);
				
				 nb_frame_count++;
				 
				 // a following wideband subframe is handled in the next pass
				 if (bits.remaining() < 1)
					 return VALIDFRAMERESULT_GOODFRAME;
				 if (bits.peekInt(1) == 0)
					 return VALIDFRAMERESULT_GOODFRAME;
				
			}
			
			
		}
		
		
		return VALIDFRAMERESULT_OK;
	}
	
	
	public static boolean validatePacket(byte[] audio, int offset, int length)
	{
		boolean valid = true;
		
		try
		{
			
			IBitReader bins = new BitReaderFast(audio, offset,  length);
			
			boolean foundEndSequence = false;
			int frameCount = 0;
			
			while (true)
			{
				
				if (bins.remaining() < 43) // too few bits left for another frame
				{
					if (bins.remaining() > 8) // more than a byte left over
					{
						valid = false; // invalid raw speex
					}
					
					break;
				}
				
				int validFrameResult = validateFrame(bins);
				
				if (validFrameResult == VALIDFRAMERESULT_ERROR)
				{
					valid = false;
					break;
				} 
				else if (validFrameResult == VALIDFRAMERESULT_ENDSEQUENCE )
				{
					foundEndSequence = true;
				}
				else if (validFrameResult == VALIDFRAMERESULT_GOODFRAME)
				{
					frameCount++;
				} 
				
			}
						
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SpeexUtils.class).error(Base64.toString(55*13, "") + ex.toString());
			ex.printStackTrace();
		}
		
		return valid;
	}
		
}
