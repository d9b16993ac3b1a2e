package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import base.Checks;
import base.StringHelpers;

/**
 * Holds the future and callback so the listener can read the result once the future has completed.
 */
public abstract class Futures extends c_2 {
    private static final class CallbackListener implements Runnable {

        final FutureCallback callback;

        final Future future;

        CallbackListener(Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Listeners run only after completion, so getDone's done-state check holds here.
            Future future = this.future;
            Object value;
            try {
                value = Futures.getDone(future);
            } catch (ExecutionException e) {
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                callback.onFailure(e);
                return;
            }
            // Success is reported outside the try so callback failures are not turned into onFailure
            callback.onSuccess(value);
        }

        @Override
        public String toString() {
            return StringHelpers.toStringHelper(this).addValue(this.callback).toString();
        }
    }

    public static void addCallback(ListenableFuture future, FutureCallback callback, Executor executor) {
        // A null callback is rejected now rather than failing later on the executor.
        Checks.checkNotNull(callback);
        future.addListener(new CallbackListener(future, callback), executor);
    }

    public static Object getDone(Future future) throws ExecutionException {
        // Precondition: the future must already be done, so this never blocks.
        Checks.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return e_2.a(future);
    }
}
