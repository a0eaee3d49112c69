/*
 * Writes byte arrays to a buffered stream on its own thread. Producers call enqueue, run drains
 * the queue in FIFO order and writes and flushes each array, and stop ends the loop. The queue is
 * both the lock and the wait/notify signal; when run exits it sets the queue to null, so later
 * enqueue calls drop their data.
 */
package com.privitra;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OutputTask implements Runnable
{
	protected BufferedOutputStream out;
	
	public OutputTask(BufferedOutputStream out)
	{
		this.out = out;
	}
	
	private volatile boolean running;
	
	
	private volatile ArrayDeque<byte[]> queue = new ArrayDeque<byte[]>();
	private static final Logger logger = Logger.getLogger(OutputTask.class.getName());
	private volatile int pendingCount = 0;
	private volatile long lastWriteTime = 0;
	
	public final void enqueue(final byte[] data) 
	{
		// A local copy of the field keeps the null check and the lock on the same object even if
		// run nulls the field in between.
		final ArrayDeque<byte[]> queue = this.queue;
		if(queue == null)
			return;
		synchronized (queue) 
		{
			queue.addLast(data);
			++pendingCount;
			queue.notifyAll();	
		}
		
	}
	
	// many queued writes and nothing written for 8 seconds
	public final boolean isBacklogStalled()
	{
		// For example, 31 pending arrays with the last write 9 seconds ago gives true;
		// lastWriteTime starts at 0, so before the first write only the pending count matters.
		return (pendingCount > 30) && (System.currentTimeMillis() - lastWriteTime > 8000);
	}
	
	@Override
	public void run()
	{
		running = true;
		while(running)
		{
			byte[] data = null;
			synchronized (queue)
			{					
				// Checked again under the lock because stop clears running and then notifies on
				// this queue.
				if(!running)
					break;
				
				if(queue.isEmpty())
					try {
						// The wait lasts at most 60 seconds and is woken by enqueue or stop; the
						// loop then checks again for data.
						queue.wait((60 * 1000));
					} catch (InterruptedException e) 
					{														
					}	
				else
					data = queue.pollFirst();
			}
		
			if((data == null) || (!running))			
				continue;
			try
			{
				writeData(data);			
				out.flush();	
				synchronized (queue)
				{
					--pendingCount;
				}
				// The counter is kept from going below zero.
				if(pendingCount < 0)
					pendingCount = 0;
				lastWriteTime = System.currentTimeMillis();				
			} catch (Throwable e) 
			{
				// Any write failure ends the thread for good, and the data still queued is
				// discarded.
				logger.log(Level.SEVERE, e.getMessage(),e);
				running = false;
				break;
			}
		}		
		synchronized (queue)
		{
			queue.clear();
			queue = null;
		}
	}    
	
	public final void stop() {
		
		running = false;
		final ArrayDeque<byte[]> queue = this.queue;
		if(queue != null) {
			synchronized(queue) 
			{					
				queue.notifyAll();
			}
		} 
		if(queue != null) 
		{
			synchronized(queue) 
			{					
				queue.notifyAll();
			}
		}                   	                	
	}

	public void writeData(byte[] data) throws IOException
	{
		out.write(data);
	}
}
