/*
 * Drains a blocking queue in groups of up to batchSize and hands each group to the subclass's
 * processBatch. The queue is either filled up front by the list constructor or left empty to be
 * fed. run() loops until the volatile running flag is cleared by stop() or stopWhenEmpty(), and
 * that flag is only checked between batches.
 */
package com.example.contactmanager;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class BatchProcessor<T> implements Runnable {
    public static final String logTag = BatchProcessor.class.getSimpleName();

    // entries to process
    private BlockingQueue<T> queue = new LinkedBlockingQueue<T>();
    // whether to continue working
    private volatile boolean running = true;

    enum ProcessMode {
        CONTINUOUS, NONCONTINUOUS
    }

    private ProcessMode mode;

    private final int batchSize;

    public BatchProcessor(int batchSize, ProcessMode mode) {
        this.batchSize = batchSize;
        this.mode = mode;
    }

    public BatchProcessor(List<T> input, int batchSize, ProcessMode mode) {
        this(batchSize, mode);
        // Replaces the field's empty queue with one holding the input entries in list order.
        queue = new LinkedBlockingQueue<T>(input);
    }

    // collects up to batchSize entries, starting with the given one
    private List<T> takeBatch(T startingWith) throws InterruptedException {
        List<T> batch = new LinkedList<T>();
        batch.add(startingWith);
        // The first entry is already in hand, so a batch ends early when the queue runs dry. With
        // batchSize 3 and five queued entries, run() gets batches of 3 and then 2. A batchSize of
        // 0 or 1 still yields one-entry batches.
        while (!queue.isEmpty() && batch.size() < batchSize) {
            // blocks if queue is empty
            batch.add(queue.take());
        }
        return batch;
    }

    public void stop() {
        running = false;
    }

    protected abstract void processBatch(List<T> batch, boolean isLastBatch);

    //Stops the BatchProcessor if the provided queue is empty
    protected void stopWhenEmpty() {
        if (queue.isEmpty()) {
            stop();
        }
    }

    @Override
    public void run() {
        Log.d(logTag, "Starting process partitioner");
        try {
            // can only enter `noncontinuous` mode with programmatically filled
            // queue
            if (mode == ProcessMode.CONTINUOUS || !queue.isEmpty()) {
                while (running) {
                    // Arguments are evaluated left to right, so isLastBatch reflects the queue
                    // after this batch was removed. take() waits for the next entry until one
                    // arrives or the thread is interrupted.
                    processBatch(takeBatch(queue.take()), queue.isEmpty());
                }
            } else {
                Log.d(logTag, "Noncontinuous process partitioner started with "
                        + "no arguments");
            }
        } catch (InterruptedException e) {
            Log.d(logTag, "Process partitioner interrupted");
        }
        Log.d(logTag, "Stopping process partitioner");

        if (!queue.isEmpty()) {
            Log.w(logTag, "Not all partitions were processed");
        }
    }
}
