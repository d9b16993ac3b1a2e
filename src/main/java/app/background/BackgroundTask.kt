/*
 * Runs a subclass's doInBackground on a worker dispatcher and passes its value to onPostExecute on
 * the main thread, guarded by a PENDING, RUNNING, FINISHED state. Callers start it through
 * execute, which uses Dispatchers.Default, or through executeSerially, which uses one
 * single-thread dispatcher shared by all instances. A second start throws.
 */
package app.background

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

/**
 * Coroutine-based replacement for AsyncTask: runs [doInBackground] on a dispatcher
 * and delivers its result to [onPostExecute] on the main thread. A task runs only once.
 */
abstract class BackgroundTask {
    private var job: Job? = null
    private var result: Deferred<Any?>? = null
    private var cancelled = false
    private var state = State.PENDING

    private fun executeOn(executor: CoroutineDispatcher, vararg params: Any?) {
        // The state is checked and changed on the caller's thread before any coroutine starts, so
        // a repeated call throws at once.
        state = when (state) {
            State.PENDING -> State.RUNNING
            State.RUNNING -> throw IllegalStateException(
                "Cannot execute task:" +
                    " the task is already running."
            )
            State.FINISHED -> throw IllegalStateException(
                "Cannot execute task:" +
                    " the task has already been executed (a task can be executed only once)"
            )
        }
        GlobalScope.launch(Dispatchers.Main) {
            job = launch(Dispatchers.Main) {
                onPreExecute()
                result = async(executor) { doInBackground(*params) }
            }
            // The async is a child of this job, so join returns only after doInBackground has
            // finished.
            job!!.join()
            if (!isCancelled()) {
                // FINISHED is set only after onPostExecute returns; when isCancelled is true the
                // state stays RUNNING.
                withContext(Dispatchers.Main) {
                    onPostExecute(result!!.await())
                    setState(State.FINISHED)
                }
            }
        }
    }

    fun execute(vararg params: Any?) {
        executeOn(Dispatchers.Default, *params)
    }

    fun executeSerially(vararg params: Any?) {
        // All instances share this dispatcher, so doInBackground calls from serial tasks run one
        // at a time.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor()
                .asCoroutineDispatcher()
        }
        executeOn(executor!!, *params)
    }

    abstract fun doInBackground(vararg params: Any?): Any?

    open fun onPreExecute() {}

    open fun onPostExecute(result: Any?) {}

    protected fun isCancelled(): Boolean {
        return cancelled
    }

    fun setState(newState: State) {
        state = newState
    }

    companion object {
        // Shared single-thread dispatcher for serial execution, created on first use
        private var executor: CoroutineDispatcher? = null
    }
}
