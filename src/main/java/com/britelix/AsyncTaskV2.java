/*
 * Wraps the ways of starting an AsyncTask so that each one returns whether the executor accepted
 * the task, instead of throwing RejectedExecutionException. Two extra thread pools, PARALLEL and
 * SIMULTANEOUS, are sized the same but have separate bounded queues and thread factories, so a
 * backlog in one does not fill the other. executeOnPreferredExecutor picks an executor from the
 * runtime subclass of the task. If the chosen executor rejects the task, a wrapping executor falls
 * back to SIMULTANEOUS. Subclasses supply their own cancelAsyncTask.
 */
package com.britelix;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTaskV2 <Params, Progress, Result> extends AsyncTask<Params, Progress, Result>{
	/*
	 * Helper functions for executing an AsyncTask on different kinds of executors.
	 * Each returns whether the task was accepted by the executor.
	 * */
	public static class EXECUTORS{
		/**
		 * Example: on 4 cores the pools keep 5 core threads and grow to 9, and threads above the
		 * core count stop after 1 second idle.
		 */
		private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	    private static final int KEEP_ALIVE = 1;

	    public static final Executor PARALLEL;
	    public static final Executor SIMULTANEOUS;
	    
		private static final ThreadFactory sThreadFactory = new ThreadFactory() {
	        private final AtomicInteger mCount = new AtomicInteger(1);

	        public Thread newThread(final Runnable r) {
	            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
	        }
	    };
	    
		/**
		 * Bounded at 128 waiting tasks: ThreadPoolExecutor adds threads beyond the core count only
		 * when this queue is full, and rejects a task once the queue is full with the maximum
		 * thread count busy.
		 */
		private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
	    static {
	        // Static blocks and field initializers run in textual order, so the queue and factory
	        // declared above already exist here.
	        PARALLEL = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
	                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
	    }
	    
		/**
		 * Same naming as sThreadFactory but with its own counter from 1, so both pools produce a
		 * thread named "AsyncTask #1".
		 */
		private static final ThreadFactory sThreadFactory2 = new ThreadFactory() {
	        private final AtomicInteger mCount = new AtomicInteger(1);

	        public Thread newThread(final Runnable r) {
	            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
	        }
	    };
	    
		private static final BlockingQueue<Runnable> sPoolWorkQueue2 = new LinkedBlockingQueue<Runnable>(128);
	    static {
	    	SIMULTANEOUS = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
	                TimeUnit.SECONDS, sPoolWorkQueue2, sThreadFactory2);
	    }
	}
	
	
	
	 public abstract void cancelAsyncTask(boolean mayInterruptIfRunning);

	/**
	 * Only rejection is caught; the IllegalStateException that AsyncTask throws for a task that
	 * was already started still propagates.
	 */
	public boolean executeOnParallelExecutor(Params... params){
		 boolean result = false;
		 try{
		 this.executeOnExecutor(EXECUTORS.PARALLEL, params);
		 result = true;
		 }
		 catch(RejectedExecutionException e){
		}
		 return result;
	}

	public boolean executeOnSerialExecutor(Params... params){
		 boolean result = false;
		 try{
		 // SERIAL_EXECUTOR runs tasks one at a time in submission order across the whole process.
		 this.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
		 result = true;
		 }
		 catch(RejectedExecutionException e){
		}
		 return result;
	}
	
	public boolean executeOnThreadPoolExecutor(Params... params){
		 boolean result = false;
		 try{
		 this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		 result = true;
		 }
		 catch(RejectedExecutionException e){
		}
		 return result;
	}
	public boolean executeOnDefaultExecutor(Params... params){
		 boolean result = false;
		 try{
		 execute(params);
		 result = true;
		 }
		 catch(RejectedExecutionException e){
		}
		 return result;
	}
	
	
	/* Executes on the executor preferred for this task's type; if that executor rejects the task,
	 * falls back to the SIMULTANEOUS executor and returns false. */
	
	public boolean executeOnPreferredExecutor(Params... params){
		 // A one-element array is used because the anonymous executor may only capture final
		 // locals. executeOnExecutor calls execute on this thread before returning, so the value
		 // is set by the time it is read.
		 final boolean[] result = {false};
		 final Executor executor= getPreferredExecutorForType();
		 try{
		 // A task counts as running once executeOnExecutor has been called, so it can't be
		 // handed over a second time; the fallback is made inside the executor it is given.
		 this.executeOnExecutor(new Executor() {
			 public void execute(Runnable task) {
				 try{
				 executor.execute(task);
				 result[0] = true;
				 }
				 catch(RejectedExecutionException e){
					 e.printStackTrace();
					 // If SIMULTANEOUS also rejects, that exception leaves execute and
					 // executeOnExecutor and is caught below; in both cases a fallback leaves the
					 // result false.
					 EXECUTORS.SIMULTANEOUS.execute(task);
				 }
			 }
		 }, params);
		 }catch(RejectedExecutionException e2){
			e2.printStackTrace();
		 }
		 return result[0];
	}
	
	 public static Executor getPreferredExecutorForAnyonymusUsages(){
			 return EXECUTORS.PARALLEL;
	 }
	private Executor getPreferredExecutorForType(){

			// Checks run in order and the first matching type wins; types not listed keep
			// THREAD_POOL_EXECUTOR.
			Executor executor= AsyncTask.THREAD_POOL_EXECUTOR;
		if(this instanceof NetworkImageLoaderOld){
			executor= AsyncTask.THREAD_POOL_EXECUTOR;
		}else if(this instanceof ShareItemManager.GetSharedItemDetailsFromUniqueId){
			executor= EXECUTORS.SIMULTANEOUS;
		}else if(this instanceof FileIconLoader){
			executor= AsyncTask.THREAD_POOL_EXECUTOR;
		}else if(this instanceof ListAppsFragment.LoadAppsAsyncTask){
			executor= EXECUTORS.PARALLEL;
		}else if(this instanceof ListItemTypeFragment.ListItemTypeMainAsyncTask){
			executor= EXECUTORS.PARALLEL;
		}else if(this instanceof DeleteSharedItemTask){
			executor= EXECUTORS.PARALLEL;
		}else if(this instanceof ListStorageFragment.ListFilesAsyncTask){
			executor= EXECUTORS.PARALLEL;
		}else if(this instanceof DownloaderService.DownloadCountIncrementer){
			executor= EXECUTORS.PARALLEL;
		}else if(this instanceof UploadItem.InitiateUploadingToServerTask){
			executor= EXECUTORS.SIMULTANEOUS;
		}else if(this instanceof GoogleDriveUploader.GoogleDriveUploaderAsyncTask){
			executor= EXECUTORS.SIMULTANEOUS;
		}
		 
		 return executor;
	}

}
