/*
 * Runs a SuspendAction through SuspendBranchCoroutine with branch 0, and checks the error that
 * each suspend body raises when it is resumed at a label it lacks.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SuspendActionTest {
    /**
     * The action pauses 10 ms on the Delays timer thread and then resumes its completion with
     * result, so the body suspends before it answers.
     */
    private fun pauseThenResume(result: Any?) = SuspendAction { completion ->
        Delays.pause(10L, CoroutineContinuation { completion.resumeWith(result) })
    }

    @Test
    fun runsAnActionThatAnswersAtOnceOrAfterSuspending() {
        assertEquals(7, runToEnd { SuspendBranchCoroutine(SuspendAction { 7 }, null, 0).invoke(it) })
        assertEquals(42, runToEnd { SuspendBranchCoroutine(pauseThenResume(42), null, 0).invoke(it) })
    }

    @Test
    fun aFailedActionReachesCompletionAsAFailureResult() {
        val failure = IllegalArgumentException("no")
        // The failure comes back into the body as its resume value and reaches runToEnd still as a
        // FailureResult that holds the same exception.
        val outcome = runToEnd { SuspendBranchCoroutine(pauseThenResume(FailureResult(failure)), null, 0).invoke(it) }
        assertEquals(failure, (outcome as FailureResult).exception)
    }

    @Test
    fun aBodyResumedBeforeItWasInvokedFails() {
        val seen = mutableListOf<Any?>()
        val done = CoroutineContinuation { seen += it }
        val sink = TextSinkImpl("", Runnable::run)
        // Each body is set to a label it has no case for, so resuming it throws
        // IllegalStateException, which handOn wraps and hands to done.
        val bodies = listOf(
            SuspendBranchCoroutine(SuspendAction { 1 }, done, 0).apply { label = 2 },
            SuspendBranchCoroutine(EditorState(null, null), done, 1).apply { label = 3 },
            (Home(listOf("a"), listOf(), listOf()).coroutine.create(null, done) as HomeRefreshCoroutine).apply { label = 5 },
            ApplyTextChange(sink, TextChange(0L, null, sink, "a"), done).apply { label = 2 }
        )
        bodies.forEach { it.resumeWith(UnitValue.INSTANCE) }
        assertEquals(4, seen.size)
        seen.forEach {
            val error = (it as FailureResult).exception
            assertEquals(IllegalStateException::class.java, error.javaClass)
            assertEquals("call to 'resume' before 'invoke' with coroutine", error.message)
        }
    }
}
