package unnamed

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Starts a job with a completion that waits for its end, and answers what came back. */
fun runToEnd(start: (CoroutineContinuation) -> Any?): Any? {
    val done = CompletableFuture<Any?>()
    val outcome = start(CoroutineContinuation { done.complete(it) })
    // A job that did not suspend answers at once and leaves its completion alone.
    if (outcome !== CoroutineMarker.COROUTINE_SUSPENDED) {
        done.complete(outcome)
    }
    return done.get(10, TimeUnit.SECONDS)
}

fun main() {
    // An action that pauses for 20 ms and then answers 42.
    val action = SuspendAction { completion ->
        Delays.pause(20L, CoroutineContinuation { completion.resumeWith(42) })
    }
    println("suspend action: " + runToEnd { SuspendBranchCoroutine(action, null, 0).invoke(it) })

    // Nothing is remembered for HOME; both rows are scrolled away from their first item.
    val model = HomeScreenModel()
    val resumeRow = ListScrollState(3)
    val forYouRow = ListScrollState(5)
    val targets = listOf(FocusTarget(true), FocusTarget(true), FocusTarget(true))
    val home = runToEnd {
        HomeRefreshCoroutine(
            model, MutableValueState(false), MutableValueState(true), resumeRow, forYouRow,
            MutableValueState(listOf("episode 4")), MutableValueState(listOf("film", "series")),
            targets[0], targets[1], MutableValueState(listOf("trailer")), targets[2], null
        ).invoke(null, it)
    }
    val focused = listOf("resume", "for_you", "cine").filterIndexed { i, _ -> targets[i].hasFocus }
    println(
        "home focus restore: $home; first index resume=${resumeRow.scrollPosition.index.getIntValue()}" +
            " for_you=${forYouRow.scrollPosition.index.getIntValue()}; focus=$focused;" +
            " restoreFocus=${model.restoreFocus.value}"
    )

    val sinkContext = Executors.newSingleThreadExecutor()
    val sink = TextSinkImpl("Hello wrld", sinkContext)
    val editor = EditorState(Pair("world", PackedRange((6L shl 32) or 10L)), sink)
    val edit = runToEnd { SuspendBranchCoroutine(editor, null, 1).invoke(it) }
    println("editor pending text: $edit; text=\"${sink.text}\"; handled=${editor.handled}")
    sinkContext.shutdown()
}
