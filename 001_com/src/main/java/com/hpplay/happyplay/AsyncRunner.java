/*
 * Starts each submitted Runnable on a new daemon thread, numbering the thread names with a
 * per-instance counter.
 */
package com.hpplay.happyplay;

public class AsyncRunner
{
	private long requestCount;

	public void exec(Runnable code)
	{
		++requestCount;
		Thread t = new Thread(code);
		t.setDaemon(true);
		t.setName("NanoHttpd Request Processor (#" + requestCount + ")");
		t.start();
	}

	AsyncRunner(HttpServer server)
	{
	}
}
