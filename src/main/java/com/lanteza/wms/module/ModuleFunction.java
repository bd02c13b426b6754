/*
 * Wraps one reflected Method, the object to call it on and a name, so that event hooks of several
 * shapes can be fired through one type. Each invoke overload packs its own arguments, in declared
 * order, into an Object array and passes it to Method.invoke. The caller must therefore pick the
 * overload whose argument list matches the stored method's parameters. Nothing is returned:
 * results are dropped, and any failure is caught, unwrapped by one level, logged with the top
 * stack frame and the function name, and printed to standard error. Fields are set once in the
 * constructor and only read after that.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * Every overload follows the same try, invoke, catch and log shape and differs only in the size
 * and order of its argument array. Supporting a new event shape means adding an overload whose
 * array order matches the target method's parameter order.
 */
public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * Called reflectively by every overload. If it is null, each call throws a
	 * NullPointerException inside the try block, which is caught and logged like any other
	 * failure.
	 */
	Method targetMethod = null;
	/**
	 * Read only to label error log entries, so a wrong name affects diagnostics but not which
	 * method runs.
	 */
	String functionName = null;
	/**
	 * Receiver for every overload except the four-parameter client overload, which takes its
	 * receiver as a parameter. Method.invoke ignores it when the method is static.
	 */
	Object target = null;
	
	/**
	 * Stores the references as given, with no checks. A mismatch between targetMethod and target
	 * only surfaces when an invoke overload runs and logs the resulting exception.
	 */
	public ModuleFunction(Class targetClass, Method targetMethod, String functionName, Object target)
	{
		super();
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
		this.functionName = functionName;
		this.target = target;
	}
	
	/**
	 * Differs from the three-parameter client overload only in its receiver. The target parameter
	 * shadows the field, so the method runs on the object passed here, not the one given at
	 * construction.
	 */
	public void invoke(IClient client, RequestFunction function,AMFDataList params,Object target)
	{
		try
		{
			// Element i is handed to parameter i of the target method, so this order is the
			// contract with it.
			Object args[] = new Object[3];
			args[0] = client;
			args[1] = function;
			args[2] = params;
			// Method.invoke checks the array length and element types against the parameters. Too
			// few, too many or wrongly typed elements raise IllegalArgumentException, which the
			// catch below logs.
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			// A failure inside the target arrives wrapped in InvocationTargetException, so taking
			// the cause reports the real error. Exceptions raised by Method.invoke itself, such as
			// IllegalArgumentException, usually have no cause and are logged as they are. Only one
			// level is unwrapped.
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			// Fallback text from a helper call, kept when the throwable carries no stack frames.
			String stackLine = Base64.toString(41*37, "8 $>>%=");
			
			// The array can be empty when the JVM omits stack traces, so the length is checked
			// before reading frame zero.
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				// Formats the innermost frame as Class.method(File:line). The file name prints as
				// null and the line number can be negative when that information is unavailable.
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			// The message joins helper-built separators with the function name, the throwable's
			// text and the frame, in that order.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.toString(72+66, "cezbej8") + functionName + JSON.regionMatches("xhs",39*39) + e.toString() + JSON.regionMatches(";\"",47*47) + stackLine);
			// Also prints the full trace to standard error. The exception is never rethrown, so
			// the caller carries on as if the call succeeded.
			e.printStackTrace();
		}
	}

	/**
	 * Passes the event name first so one target method can serve several named calls; the target's
	 * first parameter must accept a String.
	 */
	public void invoke(String inFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object args[] = new Object[4];
			args[0] = inFunctionName;
			args[1] = client;
			args[2] = function;
			args[3] = params;
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = Base64.toString(106+80, "ouwsqh.");
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.toString(3135, "v.7-(!m") + functionName + JSON.regionMatches("/=(", 235/36) + e.toString()+ Base64.toString(80+52, ">%") + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * For packetizer callbacks, pts and encID are primitives autoboxed here to Long and Integer.
	 * Method.invoke unboxes them again when the target declares long and int parameters.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String inFunctionName, CupertinoEncInfo encInfo, long pts, int encID)
	{
		try
		{
			Object args[] = new Object[5];
			args[0] = liveStreamPacketizer;
			args[1] = inFunctionName;
			args[2] = encInfo;
			args[3] = pts;
			args[4] = encID;
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = JSON.regionMatches("='!%#: ", -56);
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.toString(46, "gaf~yv<") + functionName + Base64.toString(108, "ewn") + e.toString()+ JSON.regionMatches("ov",39*35) + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * The media bytes go last, after request and response. A target written for the two-argument
	 * session-and-bytes form cannot be reached through this overload.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp, byte[] pMediaData)
	{
		try
		{
			Object args[] = new Object[4];
			args[0] = cupertinoSession;
			args[1] = req;
			args[2] = resp;
			args[3] = pMediaData;
			
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = JSON.regionMatches("a{}ywnt",71+77);
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches(" $=#&+g",-55) + functionName + Base64.toString(-14, "{it") + e.toString()+ JSON.regionMatches("!<",3*9) + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same session, request and response order as the San Jose overload below. Java
	 * chooses between the two by the session's static type.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = cupertinoSession;
			args[1] = req;
			args[2] = resp;
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = Base64.toString(4, "qkmig~d");
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("?9.61>t",-42) + functionName + JSON.regionMatches("nri", -25) + e.toString()+ Base64.toString(5, "?&") + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * Passes the byte array reference itself, so any change the target makes to its contents is
	 * visible to the caller afterwards.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoSession, byte[] pMediaData)
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = cupertinoSession;
			args[1] = pMediaData;
			
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = Base64.toString(5, "phlff}e");
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("zzcy|}1",19) + functionName + Base64.toString(4, "-?&") + e.toString()+ JSON.regionMatches("=(",51*61) + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * Timecode and discontinuity count are boxed like pts and encID above. A null index or encInfo
	 * is passed through unchecked.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long timecode, int discontinuityCount)
	{
		try
		{
			Object args[] = new Object[5];
			args[0] = cupertinoSession;
			args[1] = index;
			args[2] = encInfo;
			args[3] = timecode;
			args[4] = discontinuityCount;
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = JSON.regionMatches("`x|vvmu",-75);
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.toString(189, "tpi/*'k") + functionName + Base64.toString(4, "-?&") + e.toString()+ JSON.regionMatches("<'",726/112) + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * The overload is chosen at compile time from the declared session type. The same stored
	 * method is therefore reached only through whichever overload the calling site compiles
	 * against.
	 */
	public void invoke(HTTPStreamerSessionSanJose sanJoseSession, byte[] pMediaData)
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = sanJoseSession;
			args[1] = pMediaData;
			
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = Base64.toString(5, "phlff}e");
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.toString(3481, "ptmsv{7") + functionName + Base64.toString(4, "-?&") + e.toString() + JSON.regionMatches("a|",51*25) + stackLine);
			e.printStackTrace();
		}
	
	}

	/**
	 * Takes a San Jose session, request and response, in the same order as the Cupertino
	 * three-argument overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose sanJoseSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = sanJoseSession;
			args[1] = req;
			args[2] = resp;
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = JSON.regionMatches("-7153*0",31+57);
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.toString(315, "rrkqt%i") + functionName + Base64.toString(3, "*>%") + e.toString()+ Base64.toString(93, "g~") + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * Hands a smooth streaming session and its PlayReady key data to the target. Only the
	 * reference is passed, so any change the target makes to keyInfo lands on the caller's own
	 * object.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSmoothSessoin, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = httpSmoothSessoin;
			args[1] = keyInfo;
			
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = Base64.toString(-62, "7-/+)0&");
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("(,5+.#o",97) + functionName + Base64.toString(109, "dto") + e.toString()+ Base64.toString(5, "?&") + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * Keyed by application instance and content ID rather than a session. It shares its argument
	 * shape with the next overload except for the third element.
	 */
	public void invoke(IApplicationInstance appInstance, String contentID, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = appInstance;
			args[1] = contentID;
			args[2] = keyInfo;
			
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = JSON.regionMatches("6*.((?'",67);
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("53(0+$j",92) + functionName + JSON.regionMatches("hxc",15*15) + e.toString()+ JSON.regionMatches("ri", 104) + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * Differs from the previous overload only in the third argument's type. A call passing a null
	 * literal there is ambiguous at compile time and needs a cast.
	 */
	public void invoke(IApplicationInstance appInstance, String contentID, byte[] pMediaData)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = appInstance;
			args[1] = contentID;
			args[2] = pMediaData;
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = JSON.regionMatches("wmokipf",92+-58);
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.toString(92, "53(0+$j") + functionName + Base64.toString(18, ";)4") + e.toString()+ JSON.regionMatches(">%",905/208) + stackLine);
			e.printStackTrace();
		}
	
	}

	/**
	 * Builds the same array as the four-parameter client overload above but calls the method on
	 * the stored target field.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = client;
			args[1] = function;
			args[2] = params;
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = Base64.toString(51*61, "rfbdd{c");
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.toString(-90, "oi~fan$") + functionName + JSON.regionMatches("&*1",15) + e.toString()+ JSON.regionMatches("?&",37) + stackLine);
			e.printStackTrace();
		}
	}

	/**
	 * The only one-argument overload, so every one-argument call compiles to it whatever the
	 * argument's type. The target method's own parameter type then decides whether the argument
	 * fits, and a wrong type is logged as an IllegalArgumentException.
	 */
	public void invoke(Object httpStreamingSession)
	{
		try
		{
			Object args[] = new Object[1];
			args[0] = httpStreamingSession;
			targetMethod.invoke(target, args);
		}
		catch (Exception ex)
		{
			Throwable e = ex;
			if(e.getCause() != null)
				e = e.getCause();

			String stackLine = Base64.toString(6, "sicge|b");
			
			StackTraceElement stackElements[] = e.getStackTrace();
			if (stackElements != null && stackElements.length > 0)
			{
				StackTraceElement stackElement = stackElements[0];
				stackLine = stackElement.getClassName() + "." + stackElement.getMethodName() + "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")";
			}

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.regionMatches("vnwmha-",31) + functionName + JSON.regionMatches("$4/",45) + e.toString()+ JSON.regionMatches(">%", 4) + stackLine);
			e.printStackTrace();
		}

	}
}
