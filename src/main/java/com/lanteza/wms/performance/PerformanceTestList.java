/*
 * A HashMap of PerformanceTest values keyed by String that adds nothing but a serialVersionUID.
 */
package com.lanteza.wms.performance;

import java.util.HashMap;

public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
