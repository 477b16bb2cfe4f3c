/*
 * Checks how HomeRefreshCoroutine restores focus on the home screen: it scrolls both rows back,
 * picks the row from the key remembered for HOME, retries until a row is attached, fails on a
 * cancelled scroll, and ends early when it should. The rows start at 3 and 4 so that a scroll back
 * to 0 can be seen.
 */
package unnamed

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CancellationException

/** A home screen with its rows scrolled to 3 and 4 and every focus target attached. */
class Home(resume: List<String>, forYou: List<String>, cine: List<String>) {
    val model = HomeScreenModel()
    val blocked = MutableValueState(false)
    val enabled = MutableValueState(true)
    val rows = listOf(ListScrollState(3), ListScrollState(4))
    val targets = listOf(FocusTarget(true), FocusTarget(true), FocusTarget(true))
    val coroutine = HomeRefreshCoroutine(
        model, blocked, enabled, rows[0], rows[1], MutableValueState(resume), MutableValueState(forYou),
        targets[0], targets[1], MutableValueState(cine), targets[2], null
    )

    /**
     * The coroutine starts with a null value and runToEnd's completion, which waits up to ten
     * seconds.
     */
    fun start(): Any? = runToEnd { coroutine.invoke(null, it) }
    fun firstIndices() = rows.map { it.scrollPosition.index.getIntValue() }
    fun focused() = targets.map { it.hasFocus }
}

class HomeRefreshCoroutineTest {
    private val all = listOf("item")

    @AfterEach
    fun forget() {
        // ScreenFocusMemory is one shared object, so entries left here would steer the next test.
        ScreenFocusMemory.indices.clear()
        ScreenFocusMemory.keys.clear()
    }

    @Test
    fun scrollsBothRowsBackAndFocusesResumeWhenNothingIsRemembered() {
        // An index of -1 counts as nothing remembered, the same as a missing entry.
        ScreenFocusMemory.indices["HOME"] = -1
        val home = Home(all, all, all)
        assertSame(UnitValue.INSTANCE, home.start())
        assertEquals(listOf(0, 0), home.firstIndices())
        assertEquals(listOf(true, false, false), home.focused())
        assertEquals(false, home.model.restoreFocus.value)
    }

    @Test
    fun aRememberedSectionWithItemsGetsTheFocus() {
        // The section before the colon picks the target: for_you gives the second target, cine the
        // third.
        for ((key, expected) in listOf("for_you:7" to listOf(false, true, false), "cine:2" to listOf(false, false, true))) {
            ScreenFocusMemory.keys["HOME"] = key
            val home = Home(all, all, all)
            home.start()
            assertEquals(expected, home.focused(), key)
        }
        // A remembered row with no items falls back to the default order.
        ScreenFocusMemory.keys["HOME"] = "cine:2"
        val home = Home(all, all, listOf())
        home.start()
        assertEquals(listOf(true, false, false), home.focused())
    }

    @Test
    fun anEmptyResumeRowFocusesForYouAfterThePause() {
        val home = Home(listOf(), all, all)
        val started = System.nanoTime()
        home.start()
        // With the resume row empty, focus goes to for_you only after a pause, so the run takes at
        // least 30 ms.
        assertTrue(System.nanoTime() - started >= 30_000_000L)
        assertEquals(listOf(false, true, false), home.focused())
        assertEquals(false, home.model.restoreFocus.value)
    }

    @Test
    fun retriesUntilARowIsAttachedAndGivesUpAfterFifteenTries() {
        val late = Home(all, all, all)
        late.targets[0].attached = false
        // The resume target is attached only once the first call has suspended, so only a later
        // try can give it focus.
        runToEnd { late.coroutine.invoke(null, it).also { late.targets[0].attached = true } }
        assertEquals(listOf(true, false, false), late.focused())

        val empty = Home(listOf(), listOf(), listOf())
        val started = System.nanoTime()
        assertSame(UnitValue.INSTANCE, empty.start())
        // With every row empty, all fifteen tries fail and together take at least 750 ms, yet the
        // run still ends with Unit and restoreFocus cleared.
        assertTrue(System.nanoTime() - started >= 750_000_000L)
        assertEquals(listOf(false, false, false), empty.focused())
        assertEquals(false, empty.model.restoreFocus.value)
    }

    @Test
    fun aScrollCancelledWhileSuspendedEndsTheCoroutineWithTheCancellation() {
        val home = Home(all, all, all)
        var outcome: Any? = null
        // As a suspended scroll to index 0 of the resume row is resumed when it is cancelled.
        with(home.coroutine.create(null) { outcome = it } as HomeRefreshCoroutine) {
            spilledResumeListState = resumeListState; spilledForYouListState = forYouListState; spilledModel = model
            spilledResumeItems = resumeItems; spilledForYouItems = forYouItems; spilledResumeFocus = resumeFocus
            spilledForYouFocus = forYouFocus; spilledCineItems = cineItems; spilledCineFocus = cineFocus
            spilledMaxAttempts = 15
            label = 1
            resumeWith(FailureResult(CancellationException()))
        }
        assertTrue((outcome as FailureResult).exception is CancellationException)
        // The cancellation reaches the completion, no row takes focus, and restoreFocus stays set.
        assertEquals(listOf(false, false, false), home.focused())
        assertEquals(true, home.model.restoreFocus.value)
    }

    @Test
    fun endsAtOnceWhenHomeHasAPositionOrTheScreenIsBlockedOrDisabled() {
        val blocked = Home(all, all, all).apply { blocked.value = true }
        val disabled = Home(all, all, all).apply { enabled.value = false }
        for (home in listOf(blocked, disabled)) {
            assertSame(UnitValue.INSTANCE, home.start())
            // A blocked or disabled screen ends at once and leaves restoreFocus set.
            assertEquals(true, home.model.restoreFocus.value)
        }
        ScreenFocusMemory.indices["HOME"] = 4
        val remembered = Home(all, all, all)
        remembered.start()
        // A remembered index ends the run without scrolling or focusing, yet it clears
        // restoreFocus.
        assertEquals(false, remembered.model.restoreFocus.value)
        for (home in listOf(blocked, disabled, remembered)) {
            assertEquals(listOf(3, 4), home.firstIndices())
            assertEquals(listOf(false, false, false), home.focused())
        }
    }
}
