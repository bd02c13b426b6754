/*
 * Abstract base with no members; subclasses share only the type.
 */
package com.lanteza.wms.client;

public abstract class ConnectionCounterBase
{
}
