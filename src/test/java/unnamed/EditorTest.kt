/*
 * Applies an editor's pending text through SuspendBranchCoroutine with branch 1 and checks the
 * sink's text, how many edits reached the sink's executor, and the editor's handled flag.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

class EditorTest {
    private val edits = AtomicInteger()
    /**
     * Each task sent to the sink's context is counted and then run on a new thread, so the edit
     * resumes off the test thread and runToEnd must wait for it.
     */
    private val sink = TextSinkImpl("Hello wrld", Executor { edits.incrementAndGet(); Thread(it).start() })

    /**
     * range(6, 10) covers "wrld", characters 6 to 9 of "Hello wrld", so replacing it with "world"
     * gives "Hello world".
     */
    private fun range(start: Int, end: Int) = PackedRange((start.toLong() shl 32) or end.toLong())

    private fun apply(editor: EditorState) = runToEnd { SuspendBranchCoroutine(editor, null, 1).invoke(it) }

    @Test
    fun replacesThePendingRangeOnTheSinksContext() {
        val editor = EditorState(Pair("world", range(6, 10)), sink)
        assertSame(UnitValue.INSTANCE, apply(editor))
        assertEquals("Hello world", sink.text)
        assertEquals(1, edits.get())
        assertTrue(editor.handled)
    }

    @Test
    fun nothingToApplyStillMarksTheEditorHandled() {
        val editors = listOf(
            EditorState(Pair("", range(6, 10)), sink),
            EditorState(Pair("world", range(6, 6)), sink),
            EditorState(null, sink),
            EditorState(Pair("world", range(6, 10)), null)
        )
        for (editor in editors) {
            assertSame(UnitValue.INSTANCE, apply(editor))
            assertTrue(editor.handled)
        }
        assertEquals("Hello wrld", sink.text)
        assertEquals(0, edits.get())
    }

    @Test
    fun aChangeThatFailsReachesCompletionAndLeavesTheEditorUnhandled() {
        // End 40 lies past the text's length of 10, so replaceRange throws; handled starts true to
        // show that it is cleared and not set again.
        val editor = EditorState(Pair("world", range(6, 40)), sink).apply { handled = true }
        val outcome = apply(editor)
        assertTrue((outcome as FailureResult).exception is IndexOutOfBoundsException)
        assertEquals("Hello wrld", sink.text)
        assertEquals(false, editor.handled)
    }
}
