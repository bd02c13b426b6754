package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaReaderItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class TimedTextReaderBaseTest
{
	@Test
	public void initTakesTheGivenReaderName()
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IApplicationInstance.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return null;
			}
		});
		TimedTextReaderBase reader = new TimedTextReaderBase()
		{
			public void setProperties(WMSProperties properties)
			{
			}

			public boolean hasValidContents()
			{
				return false;
			}

			public TimedTextRepresentation getTimedText()
			{
				return null;
			}
		};
		reader.setMediaReaderItem(new MediaReaderItem("srt", "none"));
		reader.init(appInstance, null, "SRT", "content", "movie.srt");
		assertEquals("srt", reader.mediaReaderType);
		assertEquals("srt", reader.mediaReaderExt);
	}
}
