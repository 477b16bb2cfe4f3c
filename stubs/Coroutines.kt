// Stand-in for the coroutine machinery that compiled suspend code runs on (continuations, results,
// suspend bodies, delay and running on another context), written from how this project calls it.
package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Receives the result of a suspended call: a value, or a [FailureResult]. */
fun interface CoroutineContinuation {
    fun resumeWith(result: Any?)
}

/** A failed result; [exception] is what was thrown. */
class FailureResult(@JvmField val exception: Throwable)

/** The check that a body makes on the result that it is resumed with. */
object ResultHelper {
    /** Throws the Throwable of a [FailureResult]; any other value passes. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is FailureResult) throw result.exception
    }
}

/** The error that a body raises when it is resumed at a label that it does not have. */
object ErrorHelper {
    @JvmStatic
    fun illegalState(message: String) {
        throw IllegalStateException(message)
    }
}

/** The result of a body that returns nothing: Kotlin's own Unit. */
class UnitValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE: Unit = Unit
    }
}

/** What a call returns when it will resume its continuation later: the standard library's marker. */
object CoroutineMarker {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

/** A body started with its completion alone. */
interface Invokable1 {
    fun invoke(value: Any?): Any?
}

/** A body started with a value and its completion. */
interface Invokable2 {
    fun invoke(value: Any?, completion: Any?): Any?
}

/** A suspendable call that a caller hands in: it answers its result, or suspends and resumes [completion]. */
fun interface SuspendAction {
    fun invoke(completion: CoroutineContinuation): Any?
}

/**
 * The base of a suspend body taking [arity] values to start, itself the continuation that its
 * callees resume: resuming it runs [invokeSuspend] again at the label that it saved.
 */
abstract class SuspendLambdaBase(
    private val arity: Int,
    @JvmField val completion: CoroutineContinuation?
) : CoroutineContinuation {
    /** A fresh body for a start with no value; a body started that way overrides it. */
    open fun create(completion: CoroutineContinuation): CoroutineContinuation =
        throw UnsupportedOperationException("a body of arity $arity is not created from a completion alone")

    /** A fresh body for a start with a value; a body started that way overrides it. */
    open fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation =
        throw UnsupportedOperationException("a body of arity $arity is not created from a value")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Any?) {
        handOn(completion) { invokeSuspend(result) }
    }
}

/**
 * Runs [body] and hands its outcome on to [completion] unless it suspended; a body that suspended
 * resumes completion itself when it ends. A throw ends the body, so it is handed on as a FailureResult.
 */
private inline fun handOn(completion: CoroutineContinuation?, body: () -> Any?) {
    val outcome = try {
        body()
    } catch (e: Throwable) {
        FailureResult(e)
    }
    if (outcome !== CoroutineMarker.COROUTINE_SUSPENDED) {
        completion?.resumeWith(outcome)
    }
}

/** Pauses that resume their continuation later, all from one shared timer thread. */
object Delays {
    // A daemon thread, so that a pending pause never keeps the JVM alive.
    private val timer = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "Delays").apply { isDaemon = true }
    }

    /** Resumes [completion] with UnitValue.INSTANCE after [millis]; the caller always suspends. */
    @JvmStatic
    fun pause(millis: Long, completion: CoroutineContinuation): Any? {
        timer.schedule({ completion.resumeWith(UnitValue.INSTANCE) }, millis, TimeUnit.MILLISECONDS)
        return CoroutineMarker.COROUTINE_SUSPENDED
    }
}

/** Runs a body on another context. */
object CoroutineRunner {
    /** Runs [block] on [context] and hands its outcome on to [completion]; the caller always suspends. */
    @JvmStatic
    fun runIn(context: Executor, block: Invokable2, completion: CoroutineContinuation): Any? {
        context.execute { handOn(completion) { block.invoke(context, completion) } }
        return CoroutineMarker.COROUTINE_SUSPENDED
    }
}
