/*
 * Runs suppliers on a fixed pool of daemon threads and returns one CompletableFuture per call.
 * submit registers each future in a shared set before dispatch, and a completion hook removes it,
 * so the set holds only futures not yet completed. stop shuts the pool down and fails whatever is
 * still registered.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/// Tiny bounded executor/future adapter with daemon worker threads and a
/// fixed-size queue that rejects work once it is full.
public final class ResourcePackExecutor {

    private final ThreadPoolExecutor executor;
    private final Set<CompletableFuture<?>> tasks = new HashSet<>();

    public ResourcePackExecutor(final int workerCap, final int queueCapacity, final String name) {
        // The pool size is workerCap clamped to 1 through the processor count: a cap of 8 on 4
        // processors gives 4 threads, and a cap of 0 gives 1.
        final int workers = Math.max(1, Math.min(workerCap, Runtime.getRuntime().availableProcessors()));
        // queueCapacity must be at least 1 for ArrayBlockingQueue. With every worker busy and the
        // queue full, or after shutdown, execute throws RejectedExecutionException.
        this.executor = new ThreadPoolExecutor(
                workers, workers, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queueCapacity),
                task -> {
                    final Thread thread = new Thread(task, name);
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /// The caller does not perform the work itself. It only registers the
    /// future and dispatches it to a worker.
    public synchronized <T> CompletableFuture<T> submit(final Supplier<T> work) {
        final CompletableFuture<T> future = new CompletableFuture<>();
        this.tasks.add(future);
        // The hook is registered before dispatch, so it also runs when the work is rejected or
        // finishes at once.
        future.whenComplete((ignored, ignoredError) -> {
            synchronized (this) {
                this.tasks.remove(future);
            }
        });
        try {
            this.executor.execute(() -> {
                // If the future was already completed, for example cancelled by the caller, the
                // supplier is skipped.
                if (future.isDone()) {
                    return;
                }
                try {
                    future.complete(work.get());
                } catch (Throwable throwable) {
                    future.completeExceptionally(throwable);
                }
            });
        } catch (final RejectedExecutionException e) {
            // A rejection fails the future instead of throwing to the caller.
            future.completeExceptionally(e);
        }
        return future;
    }

    /// Prevents a queued task from publishing after the executor stopped.
    public void stop() {
        final Set<CompletableFuture<?>> waiting;
        synchronized (this) {
            this.executor.shutdownNow();
            // The copy is required because completing each task fires the removal hook, which
            // edits tasks during iteration.
            waiting = Set.copyOf(this.tasks);
        }
        for (final CompletableFuture<?> task : waiting) {
            // A worker that is still running and finishes later gets false from complete, so this
            // cancellation stands.
            task.completeExceptionally(new CancellationException("Resource pack executor stopped"));
        }
    }

}
