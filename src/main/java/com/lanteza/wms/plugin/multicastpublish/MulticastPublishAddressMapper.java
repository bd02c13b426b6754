/*
 * Declares an empty class with no fields or methods.
 */
package com.lanteza.wms.plugin.multicastpublish;

public class MulticastPublishAddressMapper
{
}
