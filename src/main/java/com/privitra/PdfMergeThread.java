/*
 * Runs a background thread that gathers PDF jobs and merges them into one destination file.
 * Callers queue jobs with addJob or nudge the thread with signal. Both set the dirty flag and
 * notify waiters on the shared sources list, which is also the lock for all job access. Each round
 * of run waits for a quiet period of one waitTimeout, waits for queued jobs to become ready, and
 * then handles the queue. A lone first job is renamed to the destination; otherwise the existing
 * destination and the jobs are merged into a temporary file, which then replaces it. Results go to
 * the callback, and cancel stops the loop.
 */
package com.privitra;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

public final class PdfMergeThread extends Thread {

	/**
	 * Serves as both the job queue and the monitor for every wait and notify, so each access
	 * happens inside synchronized(sources).
	 */
	private List<PdfJob> sources =  new ArrayList<>();
	private File destFile ;
	/**
	 * Set by addJob and signal; the waiting loops in run keep waiting while it is set, so merging
	 * starts only after one waitTimeout with no new activity.
	 */
	private volatile boolean dirty;
	private volatile boolean running;
	/**
	 * Milliseconds per wait; the constructor sets it to 3000.
	 */
	private int waitTimeout; 
	private PdfMergeCallback callback;
	
	public String driver;
	public String printer;
	
	public PdfMergeThread(String destFilePath, PdfMergeCallback callback) {
		setName("PDFMerger");
		waitTimeout = 3000;
		destFile =  new File(destFilePath);
		this.callback = callback;
	}
	
	
	/**
	 * A job already in the queue (by equals) is rejected with false; otherwise it is queued, dirty
	 * is set and the waiting thread is woken.
	 */
	public final boolean addJob(PdfJob job) {
		
		synchronized (sources) {
			if(!sources.contains(job)) {
				sources.add(job);
				dirty = true;
				sources.notifyAll();
				return true;
			}
		}
		
		return false;
	}
	
	public final PdfJob findJob(String path) {
		
		synchronized (sources) {
			
			for(PdfJob job : sources) {
				if(job.path.equals(path)) {
					return job;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Restarts the quiet-period wait without adding a job, so run rechecks readiness after changes
	 * made elsewhere.
	 */
	public final void signal() {
		synchronized (sources) {
			dirty = true;
			sources.notifyAll();
		}
	}
	
	@Override
	public final void run() {
		
		dirty = true;
		running = true;
		
		// A destination left from before would otherwise look like the result of an earlier round
		// in cases 0 and 1 below.
		if(destFile.exists()) {
			if(!destFile.delete()) {
				callback.onError("Can not delete dest file: "+destFile.getAbsolutePath());
				return;
			}
		}
		
		for(;running;)
		{
			int size ;
		
			synchronized (sources) 
			{
				// Each pass clears dirty and then waits; the loop ends only after a wait in which
				// nobody set dirty again.
				while(dirty && running) {
					dirty = false;
					try
					{
						sources.wait(waitTimeout);
					}catch(InterruptedException e) {}
				}
				
				
				int usedTime = 0;
				for(;running;) 
				{
					// Walks backwards so that sources.remove(i) only shifts entries that have
					// already been visited.
					for(int i = sources.size() - 1; i >=0 ; i-- ) {
						
						while( !sources.get(i).ready && running) {
							
							try
							{
								sources.wait(waitTimeout);
							}
							catch(InterruptedException e) {}
							
							// usedTime adds the nominal wait for every wait in this round and is
							// never reset inside it; after 600000 ms (200 waits of 3000 ms), each
							// job still not ready is dropped after its first wait.
							usedTime += waitTimeout;
							
							if(usedTime > 10*60*1000) {
								//remove pdf job on timeout
								sources.remove(i);
								break;
							}							
						}
					}
					
					// One more wait after all jobs are ready; if a job or signal arrived during
					// it, the readiness scan repeats, otherwise the round proceeds to merging.
					try
					{
						sources.wait(waitTimeout);
					}
					catch(InterruptedException e) {}
					
					if(dirty) {
						dirty = false;
					}else {
						break;
					}
				}
				
				
				size = sources.size();
				switch(size) 
				{
				case 0:
					// no job came after the merged file was delivered: the thread ends
					if(destFile.exists()) {
						running = false;
						break;
					}
					// With no jobs and no destination, the error is reported and running stays
					// true, so the outer loop starts another round.
					callback.onError("Input is null");
					break;
				case 1:
					// a single job becomes the destination only if no earlier round made one; else it is merged into it
					if(!destFile.exists()) {
						String sourcePath = sources.remove(0).path;
						if(new File(sourcePath).renameTo(destFile)) {
							callback.onSuccess(destFile.getAbsolutePath());
						}
						else {
							callback.onError("Can not change file name to "+sourcePath+" from "+destFile.getAbsolutePath());
						}
						break;
					}
				// Reached with two or more jobs, or by fall-through from case 1 when a destination
				// already exists and the single job must be appended to it.
				default:
					PDFMergerUtility ut = new PDFMergerUtility();
					
		           File inputFile = new File(sources.remove(0).path);
		           
		           File inputDir = inputFile.getParentFile();
		           // The merge writes to a random name beside the first input, because the
		           // destination itself may be one of the merge sources.
		           File targetFile = new File(inputDir, UUID.randomUUID().toString()+".pdf");
		           
		           ut.setDestinationFileName(targetFile.getAbsolutePath());
		           
		           List<File> filesToDelete = new ArrayList<>();
		           try
		           {
		        	   if(destFile.exists()) {
		        		   ut.addSource(destFile);   
		        	   }
		        	   
		        	   
		        	   ut.addSource(inputFile);
		        	   filesToDelete.add(inputFile);
		        	   
		        	   // The count is fixed first because each remove(0) shrinks the list; jobs
		        	   // are appended in queue order.
		        	   size = sources.size();
		        	   
		        	   for(int i = 0 ; i < size; i++) {
		        		   File f = new File(sources.remove(0).path);
		        		   filesToDelete.add(f);
		        		   ut.addSource(f);
		        	   }
		        	   
		        	   // Allows PDFBox 12000000 bytes of main memory and uses temporary files
		        	   // beyond that.
		        	   ut.mergeDocuments(MemoryUsageSetting.setupMixed(12000000L));
		        	   
		        	   // Only the job inputs are deleted here; the old destination is removed next
		        	   // and replaced by the merged file.
		        	   for(File f : filesToDelete) {
		        		   f.delete();
		        	   }
		        	   
		        	   filesToDelete.clear();
		        	   
		        	   if(destFile.exists()) {
		        		   if(!destFile.delete()) {
		        			   callback.onError("Can not dealte ".concat(destFile.getAbsolutePath()));
		        			   // Returning here ends run, and with it the thread.
		        			   return;
		        		   }
		        	   }
		        	   
		        	   if(targetFile.renameTo(destFile)) {
		        	   }
		        	   else {
		        		   callback.onError("Can not rename to ".concat(destFile.getAbsolutePath())
		        				   .concat(" from ").concat(targetFile.getAbsolutePath()));
		        		   return ;
		        	   }
		        	   
		        	   try
					   {
						   // The short wait lets late jobs arrive; success is reported only if
						   // none came, otherwise the next round merges them into the destination.
						   sources.wait(1000);
					   }catch(InterruptedException e) {}
		        	   
		        	   if(!dirty && sources.size() <= 0) {
		        		   callback.onSuccess(destFile.getAbsolutePath());
		        	   }
		           }
		           catch(Exception e)  {callback.onError(e.getMessage());}
				}
			}
		}
	}
	
	/**
	 * Clears the queue and wakes every wait so the loops in run end; if no destination exists yet,
	 * the waking round still reaches case 0 and reports its error before the thread ends.
	 */
	public final void cancel() {
		
		synchronized (sources) {
			running = false;
			dirty = false;
			sources.clear();
			sources.notifyAll();
		}
	}
}
