/*
 * Reads and writes video picture headers bit by bit. decodeH263Header parses a standard H.263
 * picture header, including the extended picture type form, and decodeSorensonSparkHeader parses
 * the Sorenson Spark layout; each fills a new H263Frame from a BitReader. The two encoders go the
 * other way through a BitWriter and map width and height back to a 3-bit format code. The static
 * tables turn format codes into picture sizes and aspect codes into pixel ratios, and pick the bit
 * width of the macroblock number from the picture size. Both decoders catch any exception and
 * return whatever fields were set before it.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.JSON;

/**
 * H.263 decoding utility functions.
 *
 */
public class H263Utils
{
	/** H.263 frame size table.  */
	public static final int[][] H263FRAMESIZES = 
	{
		{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}
	};
	/** H.263 pixel aspect table. */
	public static final int[][] PIXELASPECT = 
	{
		{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {0, 1}, {0, 1},
		{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}
	};
	/** H.263 maximum macroblock address. */
	public static final int[] MBAMAX = 
	{
		47, 98, 395, 1583, 6335, 9215
	};
	/** H.263 maximum macroblock address bit length. */	
	public static final int[] MBAMAXLEN = 
	{
		6, 7, 9, 11, 13, 14
	};

	/**
	 * Decodes an H.263 frame header into an {@link H263Frame}.
	 * 
	 * @param buff
	 * 		{@link byte}[] buffer containing the header
	 * @param off
	 * 		{@link int} offset of the frame header
	 * @param size
	 * 		{@link int} size of the frame
	 * @return {@link H263Frame}
	 */
	public static H263Frame decodeH263Header(byte[] buff, int off, int size)
	{
		H263Frame frame = null;
		// Wraps buff from off with length size in a reader and hands all parsing to the BitReader
		// overload.
		BitReader br = new BitReader(buff, off, size);
		frame = decodeH263Header(br);
		return frame;
	}
	
	/**
	 * Encodes the {@link H263Frame} object into a Sorenson Spark frame header.
	 * 
	 * @param output
	 * 		{@link BitWriter} object to write data into
	 * @param frame
	 * 		{@link H263Frame} object with frame header data
	 */
	public static void encodeSorensonSparkHeader(BitWriter output, H263Frame frame)
	{
		// Writes a 17-bit value of 1 and then a 5-bit 0, which decodeSorensonSparkHeader skips as
		// the start code and reads as escape_code_type.
		output.putInt(17, 0x01);

		output.putInt(5, 0);

		output.putInt(8, frame.timeStamp);

		// Picks the format code. The five fixed sizes get codes 2 to 6, any other size up to 255
		// by 255 gets 0 with 8-bit dimensions, and anything larger gets 1 with 16-bit dimensions;
		// for example 200x150 gives 0 and 640x480 gives 1.
		int format = -1;
		if (frame.width == 352 && frame.height == 288)
		{
			format = 2;
		}
		else if (frame.width == 176 && frame.height == 144)
		{
			format = 3;
		}
		else if (frame.width == 128 && frame.height == 96)
		{
			format = 4;
		}
		else if (frame.width == 320 && frame.height == 240)
		{
			format = 5;
		}
		else if (frame.width == 160 && frame.height == 120)
		{
			format = 6;
		}
		else if (frame.width <= 255 && frame.height <= 255)
		{
			format = 0;
		}
		else
		{
			format = 1;
		}

		output.putInt(3, format);

		// Only codes 0 and 1 carry explicit dimensions, because the decoder gets the fixed sizes
		// from the code itself.
		if (format == 0)
		{
			output.putInt(8, frame.width);
			output.putInt(8, frame.height);
		}
		else if (format == 1)
		{
			output.putInt(16, frame.width);
			output.putInt(16, frame.height);
		}

		// Frame type in 2 bits, a deblocking bit set to 1, the 5-bit quantizer and a closing 0
		// bit, the same fields decodeSorensonSparkHeader reads after the size.
		output.putInt(2, frame.frameType);

		output.putInt(1, 1);

		output.putInt(5, frame.qscale);

		output.putInt(1, 0);
	
	}

	/**
	 * Decode the Sorenson Spark header.
	 * 
	 * @param input
	 * 		{@link BitReader} containing frame data
	 * @return {@link H263Frame} decoded object
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader input)
	{
		// If the header is cut short, the catch below swallows the read failure and the frame is
		// returned with only the fields read so far.
		H263Frame frame = new H263Frame();
		try
		{
			// The start code is skipped without checking its value.
			input.skip(17);

			frame.escape_code_type = input.getInt(5);
			// Each decoded field is printed to standard output as it is read.
			System.out.println(Base64.toString(489/111, "") + frame.escape_code_type);
		    
			frame.timeStamp = input.getInt(8);
			System.out.println(Base64.toString(971/166, "") + frame.timeStamp);
			frame.format = input.getInt(3);
			System.out.println(Base64.toString(102+100, "") + frame.format);
			// Codes 2 to 6 map to fixed sizes, the reverse of the choice in
			// encodeSorensonSparkHeader. Codes 0 and 1 read the size from 8-bit or 16-bit fields,
			// and code 7 leaves width and height unset.
			if (frame.format == 2)
			{
				frame.width = 352;
				frame.height = 288;
			}
			else if (frame.format == 3)
			{
				frame.width = 176;
				frame.height = 144;
			}
			else if (frame.format == 4)
			{
				frame.width = 128;
				frame.height = 96;
			}
			else if (frame.format == 5)
			{
				frame.width = 320;
				frame.height = 240;
			}
			else if (frame.format == 6)
			{
				frame.width = 160;
				frame.height = 120;
			}
			else if (frame.format == 0) // don't infer; just read length
			{
				frame.width = input.getInt(8);
				frame.height = input.getInt(8);
			}
			else if (frame.format == 1)
			{
				frame.width = input.getInt(16);
				frame.height = input.getInt(16);
			}

			frame.frameType = input.getInt(2);

			// Read and thrown away so that the quantizer after it comes from the right bit
			// position.
			@SuppressWarnings("unused")
			int deblocking = input.getInt(1); // deblocking

			frame.qscale = input.getInt(5);

			@SuppressWarnings("unused")
			int extraInfo = input.getInt(1);
		}
		catch (Exception e)
		{
		}
		
		return frame;
	}

	/**
	 * Encode the frame header into a byte buffer.
	 * 
	 * @param output
	 * 		{@link BitWriter} to encode frame into
	 * @param frame
	 * 		{@link H263Frame} object containing frame data
	 */
	public static void encodeH263Header(BitWriter output, H263Frame frame)
	{

		try
		{
			// Writes the 6-bit value that decodeH263Header reads as picture_start_code, the 8-bit
			// timeStamp, a marker bit of 1 and then zero bits for the zero, split screen, document
			// camera and freeze release flags.
			output.putInt(6, 0x20);

			output.putInt(8, frame.timeStamp);

			output.putInt(1, 0x01);

			output.putInt(1, 0x00);

			output.putInt(1, 0);

			output.putInt(1, 0);

			output.putInt(1, 0);

			// Prints the dimensions to standard output.
			System.out.println(Base64.toString(1072/189, "") + frame.width + "" + frame.height);

			// Maps the size to its index in H263FRAMESIZES, so 176x144 gives 2; a size not in that
			// table stays at 0, the table's 0x0 entry.
			int format = 0; // forbidden
			if (frame.width == 128 && frame.height == 96)
			{
				format = 1;
			}
			else if (frame.width == 176 && frame.height == 144)
			{
				format = 2;
			}
			else if (frame.width == 352 && frame.height == 288)
			{
				format = 3;
			}
			else if (frame.width == 704 && frame.height == 576)
			{
				format = 4;
			}
			else if (frame.width == 1408 && frame.height == 1152)
			{
				format = 5;
			}
			output.putInt(3, format);
			if (!(format == 7 || format == 6))
			{

				// The first bit is 1 when frameType is at least 1, and the fifth bit is 1 only
				// when frameType is above 1; the three bits between are written as 0.
				output.putInt(1, frame.frameType >= 1 ? 1 : 0);
				output.putInt(1, 0);
				output.putInt(1, 0);
				output.putInt(1, 0);
				output.putInt(1, frame.frameType > 1 ? 1 : 0);
				output.putInt(5, frame.qscale);
				output.putInt(1, 0);
			}
			else
			{

				System.out.println(JSON.regionMatches("", 724/213) + frame.width + "" + frame.height);

			}

			// This zero bit is what the extra-info loop in decodeH263Header stops on.
			output.putInt(1, 0);

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Parses an H.263 frame header into an {@link H263Frame} object
	 * 
	 * @param input
	 * 		{@link BitReader} containing frame data
	 * @return {@link H263Frame} object with parsed header data
	 */
	public static H263Frame decodeH263Header(BitReader input)
	{
		// Every read sits inside the try, so a read past the end ends the parse and the fields set
		// so far are returned.
		H263Frame frame = new H263Frame();

		try
		{
			// picture start code
			@SuppressWarnings("unused")
			int picture_start_code = input.getInt(6);

			frame.timeStamp = input.getInt(8);

			// marker bit
			@SuppressWarnings("unused")
			int marker_bit1 = input.getInt(1);
			// zero bit
			@SuppressWarnings("unused")
			int h263_zero1 = input.getInt(1);
			// split screen on/off
			@SuppressWarnings("unused")
			int split_screen_indicator = input.getInt(1);
			@SuppressWarnings("unused")
			int document_camera_indicator = input.getInt(1);
			@SuppressWarnings("unused")
			int frame_freeze_release = input.getInt(1);

			// format (source_format)
			frame.format = input.getInt(3);

			boolean sliceStructured = false;

			// leaving this block early still parses the trailing header fields
			header:
			{
				if (frame.format != 7 && frame.format != 6)
				{
					// For example format 2 gives 176x144 from the table.
					frame.width = H263FRAMESIZES[frame.format][0];
					frame.height = H263FRAMESIZES[frame.format][1];

					// One bit gives the frame type: 1 means p-frame (frameType 2) and 0 means
					// i-frame (frameType 1).
					if (input.getInt(1) == 1)
						frame.frameType = 2; // p-frame
					else
						frame.frameType = 1; // i-frame

					frame.unrestrictedMotionVector = input.getInt(1);
					// The option bits that are not kept are read only to move the reader past
					// them.
					input.getInt(1);
					int advancedPrediction = input.getInt(1);
					@SuppressWarnings("unused")
					int extendedMotion = (frame.unrestrictedMotionVector <= 0 && advancedPrediction <= 0) ? 0 : 1;
					input.getInt(1);
					frame.qscale = input.getInt(5);
					input.getInt(1);
				}
				else if (input.remaining() >= 3)
				{
					// extended pType
					int ufep = input.getInt(3);
					int customPcf = 0;
					int umvPlus = 0;
					// When ufep is 1 an 18-bit optional part follows. It carries the real format,
					// the custom clock flag, the UMV-plus flag and the slice-structured flag,
					// which the steps below use.
					if (ufep == 1)
					{
						if(input.remaining() < 18)
							break header;
						frame.format = input.getInt(3);
						customPcf = input.getInt(1);
						umvPlus = input.getInt(1);
						input.getInt(1);
						int obmc = input.getInt(1);
						input.getInt(1);
						int loopFilter = input.getInt(1);
						@SuppressWarnings("unused")
						int extendedModes = (umvPlus <= 0 && (obmc <= 0 && loopFilter <= 0)) ? 0 : 1;
						sliceStructured = input.getInt(1) > 0;
						input.getInt(1);
						input.getInt(1);
						input.getInt(1);
						input.getInt(1);
						input.getInt(1);
						input.getInt(3);
					}

					// The mandatory part needs 10 bits: 3 for the picture type, then 2, 1 and 4
					// bits that are skipped.
					if (input.remaining() >= 10)
					{
						// Codes 0 and 7 both give i-frame 1, code 1 gives p-frame 2 and code 3
						// gives 3; any other code leaves frameType as it was.
						switch (input.getInt(3))
						{
							case 0:
								frame.frameType = 1; // i-frame
								break;
							case 1:
								frame.frameType = 2; // p-frame
								break;
							case 3:
								frame.frameType = 3;
								break;
							case 7:
								frame.frameType = 1;
								break;
						}
						input.skip(2);
						input.getInt(1);
						input.skip(4);

						if (ufep > 0)
						{
							if (frame.format == 6)
							{
								if(input.remaining() < 22)
									break header;

								frame.aspect_ratio_info = input.getInt(4);

								// Width is stored as (n+1)*4 and height as n*4, so a width field
								// of 175 gives 704 and a height field of 144 gives 576.
								frame.width = (input.getInt(9) + 1) << 2;

								input.skip(1); // marker bit
								frame.height = input.getInt(9) << 2;

								// Aspect code 15 carries an explicit 8-bit numerator and
								// denominator, and any other code indexes PIXELASPECT, so code 2
								// gives 12:11.
								if (frame.aspect_ratio_info == 15)
								{
									if(input.remaining() < 16)
										break header;

									frame.aspect_ratio_num = input.getInt(8);
									frame.aspect_ratio_den = input.getInt(8);
								}
								else
								{
									frame.aspect_ratio_num = PIXELASPECT[frame.aspect_ratio_info][0];
									frame.aspect_ratio_den = PIXELASPECT[frame.aspect_ratio_info][1];
								}
							}
							else
							{
								// Standard formats take their size from the table and a fixed
								// 12:11 aspect.
								frame.width = H263FRAMESIZES[frame.format][0];
								frame.height = H263FRAMESIZES[frame.format][1];
								frame.aspect_ratio_num = 12;
								frame.aspect_ratio_den = 11;
							}

							if (customPcf > 0)
							{
								if(input.remaining() < 8)
									break header;

								// With a custom clock the numerator is (1000 + one bit) times a
								// 7-bit divisor over 1800000, so bits 0 and 60 give 60000/1800000;
								// without one the clock is 30000/1001.
								frame.time_base_den = 1800000;
								frame.time_base_num = 1000 + input.getInt(1);
								frame.time_base_num *= input.getInt(7);
							}
							else
							{
								frame.time_base_den = 1001;
								frame.time_base_num = 30000;
							}
						}

						if (customPcf > 0)
						{
							if(input.remaining() < 2)
								break header;

							input.skip(2);
						}

						// If the optional part was present, a set UMV-plus flag brings one bit,
						// which when set is followed by one more skipped bit, and slice-structured
						// mode brings two skipped bits.
						if (ufep > 0)
						{
							if (umvPlus > 0)
							{
								if(input.remaining() < 1)
									break header;

								if (input.getInt(1) > 0)
								{
									if(input.remaining() < 1)
										break header;

									input.skip(1);
								}
							}

							if (sliceStructured)
							{
								if(input.remaining() < 2)
									break header;

								input.skip(2);
							}
						}

						// The quantizer is read only if five bits are left; otherwise qscale keeps
						// its earlier value.
						if(input.remaining() >= 5)
							frame.qscale = input.getInt(5);
					}
				}
			}

			// Counts 16x16 macroblocks, rounding each dimension up, so 176x144 gives 11*9 = 99.
			int nmbs = ((frame.width + 15) / 16) * ((frame.height + 15) / 16);

			// Each set bit announces eight bits of extra information to skip. A zero bit ends the
			// loop, and so does having fewer than 8 bits left.
			while (input.getInt(1) != 0 && input.remaining() >= 8)
			{
				// extra info
				input.skip(8);
			}

			int mba;
			if (sliceStructured && input.remaining() >= 1)
			{
				input.skip(1); // marker bit
				
				// Finds the first MBAMAX entry that covers the highest macroblock index, nmbs-1,
				// and uses its MBAMAXLEN as the field width. For example 99 macroblocks give index
				// 98 and entry 1, so the number takes 7 bits; above 9215, mba reaches 6, the
				// lookup throws and the catch returns the frame as parsed.
				for (mba = 0; mba < 6; mba++)
				{
					if (nmbs - 1 <= MBAMAX[mba])
					{
						break;
					}
				}
				
				@SuppressWarnings("unused") int mb_num = input.getInt(MBAMAXLEN[mba]);
				if(input.remaining() >= 1)
					input.skip(1); // marker bit
			}
		}
		catch (Exception e)
		{
		}

		return frame;
	}


}
