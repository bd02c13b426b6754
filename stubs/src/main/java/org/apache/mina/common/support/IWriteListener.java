// stands in for the write listener interface of the MINA build the server was written against (mina-core 1.1.7 has none)
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest wrq);

	public void onWriteWriteRequest(IoFilter.WriteRequest wrq, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest wrq);
}
