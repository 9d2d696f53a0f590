/*
 * Reports the JVM's maximum heap in bytes and the processor count, read from Runtime on each call.
 */
package com.melrotra.dmexpress.generic;

public class SystemResourceInformation
{
	public long getMaxJVMMemoryInBytes()
	{
		return (Runtime.getRuntime().maxMemory());
	}
	
	public int getAvailableProcessors()
	{
		return (Runtime.getRuntime().availableProcessors());
	}
}
