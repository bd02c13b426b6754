/*
 * Declares an empty class with no fields or methods.
 */
package com.lanteza.wms.plugin.test.serverlistener;

public class ServerListenerWebMDemoPublisher
{
}
