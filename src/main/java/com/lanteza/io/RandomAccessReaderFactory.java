/*
 * Builds readers and read optimizers by class name through reflection, using each class's
 * no-argument constructor. createInstance() also initialises the reader for a stream and, for
 * readers that track performance, attaches the stream's and the client's I/O counters.
 * createInstanceOptimizer() binds the new optimizer to the given reader. Both methods log and
 * print any exception rather than throwing it.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String randomAccessReaderClass, String streamType, String streamPath, String streamName, IMediaStream stream)
	{
		IRandomAccessReader randomAccessReader = null;
		try
		{
			randomAccessReader = (IRandomAccessReader) Class.forName(randomAccessReaderClass).newInstance();
			if (randomAccessReader != null)
			{
				// If init() throws, the exception is logged and the already created reader is
				// still returned; null comes back only when creation itself fails.
				randomAccessReader.init(appInstance, stream, streamType, streamPath, streamName);
				
				if (randomAccessReader instanceof ITrackRandomAccessReaderPerformance)
				{
					// Without a stream no trackers are attached, and without a client only the
					// stream tracker is set.
					if (stream != null)
					{
						((ITrackRandomAccessReaderPerformance)randomAccessReader).setStreamIOTracker(stream.getMediaIOPerformance());
						IClient client = stream.getClient();
						if (client != null)
							((ITrackRandomAccessReaderPerformance)randomAccessReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.toString(10+87, "") + e.toString());
			e.printStackTrace();
		}
		return randomAccessReader;
	}
	
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String randomAccessReadOptimizerClass, IRandomAccessReader randomAccessReader)
	{
		IRandomAccessReadOptimizer randomAccessReadOptimizer = null;
		try
		{
			randomAccessReadOptimizer = (IRandomAccessReadOptimizer) Class.forName(randomAccessReadOptimizerClass).newInstance();
			if (randomAccessReadOptimizer != null)
				randomAccessReadOptimizer.setReader(randomAccessReader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.toString(23-12, "") + e.toString());
			e.printStackTrace();
		}
		return randomAccessReadOptimizer;
	}
}
