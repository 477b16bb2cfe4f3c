package unnamed

import java.util.concurrent.Executor

/** The text that an editor writes to; its edits run on [context]. */
class TextSinkImpl(text: String, @JvmField val context: Executor) {
    // Volatile: written by an edit on context, read by the editor's caller on its own thread.
    @Volatile
    @JvmField
    var text: String = text
}

/** An editor: the pending text that waits to be applied, and the sink that its edits go to. */
class EditorState(
    private val pending: Pair<String, PackedRange>?,
    @JvmField val textSink: TextSinkImpl?
) {
    /** Set once the pending value has been dealt with. */
    @Volatile
    @JvmField
    var handled: Boolean = false

    /** Readies the editor for an apply, so the pending value is not handled yet; it never suspends. */
    fun prepare(completion: CoroutineContinuation): Any? {
        handled = false
        return UnitValue.INSTANCE
    }

    companion object {
        /** The pending text and its range, or null when nothing waits. */
        @JvmStatic
        fun pendingValue(editor: EditorState): Pair<String, PackedRange>? = editor.pending
    }
}

/**
 * A change to a sink's text: the text between the range's start and end becomes [text]. The body
 * answers the sink's text with the change made and leaves the sink as it is, so that the sink is
 * written once, by [ApplyTextChange]. It never suspends, so it has no labels.
 */
class TextChange(
    @JvmField val range: Long,
    completion: CoroutineContinuation?,
    @JvmField val sink: TextSinkImpl,
    @JvmField val text: String
) : SuspendLambdaBase(1, completion), Invokable1 {
    override fun create(completion: CoroutineContinuation): CoroutineContinuation {
        return TextChange(range, completion, sink, text)
    }

    override fun invoke(value: Any?): Any? {
        return (create(value as CoroutineContinuation) as TextChange).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        ResultHelper.throwOnFailure(result)
        return sink.text.replaceRange(PackedRange.start(range), PackedRange.end(range), text)
    }
}

/**
 * Applies [change] to [sink]; CoroutineRunner.runIn runs it on the sink's context. Label 1 follows
 * the change, whose result is the sink's new text.
 */
class ApplyTextChange(
    @JvmField val sink: TextSinkImpl,
    @JvmField val change: TextChange,
    completion: CoroutineContinuation?
) : SuspendLambdaBase(2, completion), Invokable2 {
    @JvmField
    var label: Int = 0

    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        return ApplyTextChange(sink, change, completion)
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        return (create(value, completion as CoroutineContinuation) as ApplyTextChange).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome = result
        when (label) {
            0 -> {
                ResultHelper.throwOnFailure(result)
                label = 1
                outcome = change.invoke(this)
                if (outcome === CoroutineMarker.COROUTINE_SUSPENDED) {
                    return outcome
                }
            }
            1 -> ResultHelper.throwOnFailure(result)
            else -> {
                ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        sink.text = outcome as String
        return UnitValue.INSTANCE
    }
}
