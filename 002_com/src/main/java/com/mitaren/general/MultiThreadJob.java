package com.mitaren.general;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the submitted tasks on a fixed pool with one thread per available CPU core.
 */
public class MultiThreadJob {

	private ThreadPoolExecutor taskExecutor;
	private List<Future<?>> futureList = new ArrayList<Future<?>>();
	private List<Runnable> taskObjects = new ArrayList<Runnable>();
	
	public MultiThreadJob(){
		BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		int cpuCores = Utils.getNrAvailableCPUCores();

		taskExecutor = new ThreadPoolExecutor(cpuCores, cpuCores, 30,
				TimeUnit.SECONDS, queue);
	}

	public void submitTask(Runnable task){
		// The futures and the tasks are kept in the same order, so results line up with the order
		// of submission.
		futureList.add(taskExecutor.submit(task));
		taskObjects.add(task);
	}
	
	/**
	 * Wait for jobs to finish and return Runnable objects
	 * that were executed. Note that they can be cast to their implementation
	 * class to retrieve results. This command is blocking the thread until all
	 * jobs are done (or have failed/been cancelled).<br>
	 * <b>Note</b> Call with caution as jobs can be very time consuming and will
	 * always wait until all jobs are done (or an exception has been thrown during execution).
	 * @return executed task objects
	 * @throws InterruptedException 
	 * @throws ExecutionException 
	 */
	public List<Runnable> getResults() throws InterruptedException, ExecutionException {

		try{
			for (Future<?> future : futureList) {
				// Rethrows the first task failure as an ExecutionException, without waiting for
				// the tasks after it.
				future.get();
			}
		}finally {
			// The pool is shut down here in every case, so no tasks can be submitted after
			// getResults.
			taskExecutor.shutdown();
		}
		
		return taskObjects;
	}	
	
}
