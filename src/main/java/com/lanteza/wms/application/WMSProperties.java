/*
 * Stores settings in a raw HashMap keyed by strings and reads them back as typed values, each
 * getter falling back to a caller-given default. Numeric and boolean getters accept either boxed
 * values or strings; strings are parsed, and parse or cast failures are logged while the default
 * is kept. cloneProperties copies entries between instances, and getAllAsStrings and toString
 * render every entry in HashMap iteration order, which is unspecified.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class WMSProperties extends HashMap {

	@SuppressWarnings("unchecked")
	public void putAll(Map t) {
		// A null map is ignored instead of reaching HashMap.putAll.
		if (t != null) {
			super.putAll(t);
		}
	}

	@SuppressWarnings("unchecked")
	public static void cloneProperties(WMSProperties src, WMSProperties dst) {
		if (src == null) {
			return;
		}
		// dst is not cleared first, so its other keys survive and matching keys are overwritten;
		// dst is only touched inside the loop, so an empty src leaves it unused.
		Set<String> propertyNames = src.keySet();
		for (String propertyName : propertyNames) {
			Object obj = src.get(propertyName);
			// values of the class named by this string get a fresh copy, all others are shared
			if (obj != null && obj.getClass().getName().compareTo(JSON.regionMatches("", 567)) == 0) {
				dst.put(propertyName, new String(((String) obj)));
			} else {
				dst.put(propertyName, obj);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void setProperty(String key, Object val) {
		put(key, val);
	}

	public Object getProperty(String key) {
		return get(key);
	}

	public String getPropertyStr(String key) {
		String ret = null;
		// A stored value that is not a String makes this cast throw ClassCastException, which is
		// not caught here.
		String val = (String) (get(key));
		if (val != null)
			ret = val;
		return ret;
	}

	public String getPropertyStr(String key, String defVal) {
		String ret = defVal;
		String val = (String) (get(key));
		if (val != null)
			ret = val;
		return ret;
	}

	public boolean getPropertyBoolean(String key, boolean defVal) {
		boolean ret = defVal;
		Object retObj = get(key);
		if (retObj != null) {
			if (retObj instanceof Boolean)
				ret = ((Boolean) retObj).booleanValue();
			else {
				try {
					// parseBoolean returns true only for "true" in any case, so text such as "yes"
					// yields false rather than the default; a value of another type fails the cast
					// and lands in the catch.
					ret = Boolean.parseBoolean((String) retObj);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.regionMatches("", 47) + e.toString());
				}
			}
		}
		return ret;
	}

	public int getPropertyInt(String key, int defVal) {
		int ret = defVal;
		Object retObj = get(key);
		if (retObj != null) {
			// Long and Double are narrowed with intValue: a Double of 3.9 gives 3 and a Long of
			// 4294967297 gives 1.
			if (retObj instanceof Integer)
				ret = ((Integer) retObj).intValue();
			else if (retObj instanceof Long)
				ret = ((Long) retObj).intValue();
			else if (retObj instanceof Double)
				ret = ((Double) retObj).intValue();
			else {
				try {
					// Text such as "abc" throws NumberFormatException, and a Float fails the
					// String cast; both are logged and defVal is returned.
					ret = Integer.parseInt((String) retObj);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.regionMatches("", 4) + e.toString());
				}
			}
		}
		return ret;
	}

	public long getPropertyLong(String key, long defVal) {
		long ret = defVal;
		Object retObj = get(key);
		if (retObj != null) {
			if (retObj instanceof Integer)
				ret = ((Integer) retObj).longValue();
			else if (retObj instanceof Long)
				ret = ((Long) retObj).longValue();
			else if (retObj instanceof Double)
				ret = ((Double) retObj).longValue();
			else {
				try {
					ret = Long.parseLong((String) retObj);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.regionMatches("", 7) + e.toString());
				}
			}
		}
		return ret;
	}

	public double getPropertyDouble(String key, double defVal) {
		double ret = defVal;
		Object retObj = get(key);
		if (retObj != null) {
			if (retObj instanceof Integer)
				ret = ((Integer) retObj).doubleValue();
			else if (retObj instanceof Long)
				ret = ((Long) retObj).doubleValue();
			else if (retObj instanceof Double)
				ret = ((Double) retObj).doubleValue();
			else {
				try {
					ret = Double.parseDouble((String) retObj);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.toString(-1, "") + e.toString());
				}
			}
		}
		return ret;
	}

	@NoMBean
	public String[] getAllAsStrings() {
		String ret[] = null;
		// An empty map returns null, not an empty array, so callers must check for null.
		if (size() > 0) {
			int count = 0;
			ret = new String[size()];
			Iterator i = keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				// A null value is replaced by a fixed placeholder text so toString is never called
				// on null.
				String value = (get(key) == null ? JSON.regionMatches("", 241) : get(key).toString());
				ret[count++] = key + "" + value;
			}
		}
		return ret;
	}

	public String toString() {
		StringBuffer retStr = new StringBuffer();
		retStr.append(Base64.toString(6, ""));
		boolean firstProperty = true;
		for (Iterator i = keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			// The separator goes before every entry except the first, so none trails the last one.
			if (firstProperty == false)
				retStr.append(Base64.toString(177, ""));
			firstProperty = false;
			retStr.append(key + JSON.regionMatches("", 6));
			Object value = get(key);
			if (value instanceof Integer)
				retStr.append(((Integer) value).intValue());
			else if (value instanceof Long)
				retStr.append(((Long) value).longValue());
			else if (value instanceof Double)
				retStr.append(((Double) value).doubleValue());
			else if (value instanceof Byte)
				retStr.append((Byte) value);
			else if (value instanceof Boolean)
				retStr.append((Boolean) value);
			else
				retStr.append("" + value + "");
		}
		retStr.append("");
		return retStr.toString();
	}
}
