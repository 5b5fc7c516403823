/*
 * Adapts Volley's callbacks to the Future interface: the first of onResponse, onErrorResponse or
 * cancel records the outcome and opens a one-shot latch. Both get methods wait on that latch and
 * then report the outcome. Subclasses may override the callbacks and call super, as the ads loader
 * does.
 */
package net.dorrilin.common.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Receives one Volley response and hands it to a waiting thread. Volley delivers on the main
 * thread, so get() must be called from another one.
 */
public class VolleyFuture<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener {

    /**
     * A count of one means the first outcome releases every waiter; later countDown calls do
     * nothing.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private Request<?> request;
    private T result;
    private VolleyError error;
    private boolean cancelled;

    public void setRequest(Request<?> request) {
        this.request = request;
    }

    @Override
    public void onResponse(T response) {
        result = response;
        done.countDown();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        error = volleyError;
        done.countDown();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (isDone()) {
            return false;
        }
        // Set before counting down, so a waiter released by the latch sees the cancellation in
        // report.
        cancelled = true;
        // Without setRequest, cancel only releases the waiters; the Volley request still runs.
        if (request != null) {
            request.cancel();
        }
        done.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    /**
     * @throws ExecutionException with Volley's error as its cause when the request failed.
     */
    @Override
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        return report();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return report();
    }

    /**
     * @return the response, or null on any failure.
     */
    public T getOrNull() {
        try {
            return get();
        } catch (InterruptedException | ExecutionException e) {
            // An interrupt or a failure both become null, which a caller cannot tell from a null
            // response.
            return null;
        }
    }

    private T report() throws ExecutionException {
        // Checked first, so a response arriving after cancel is still reported as a cancellation.
        if (cancelled) {
            throw new ExecutionException(new VolleyError("cancelled"));
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }
}
