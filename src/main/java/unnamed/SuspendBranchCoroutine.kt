/*
 * Runs one of two suspendable bodies chosen by variant. Variant 0 calls a SuspendAction with
 * itself as continuation and hands back its result. Any other variant prepares an EditorState,
 * applies its pending text change to the editor's text sink if there is one, and marks the editor
 * handled. Both bodies use label to know where to resume, and create copies target and variant
 * into a new instance for each call.
 */
package unnamed

class SuspendBranchCoroutine(
    @JvmField val target: Any?,
    completion: CoroutineContinuation?,
    @JvmField val variant: Int
) : SuspendLambdaBase(1, completion), Invokable1 {
    @JvmField
    var label: Int = 0

    override fun create(completion: CoroutineContinuation): CoroutineContinuation {
        return when (variant) {
            // Any variant other than 0 builds a variant 1 instance, so target must then be an
            // EditorState.
            0 -> SuspendBranchCoroutine(target as SuspendAction, completion, 0)
            else -> SuspendBranchCoroutine(target as EditorState, completion, 1)
        }
    }

    override fun invoke(value: Any?): Any? {
        val completion = value as CoroutineContinuation
        return (create(completion) as SuspendBranchCoroutine).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineMarker.COROUTINE_SUSPENDED
        when (variant) {
            0 -> {
                var outcome = result
                val state = this.label
                if (state != 0) {
                    if (state == 1) {
                        ResultHelper.throwOnFailure(outcome)
                    } else {
                        ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultHelper.throwOnFailure(outcome)
                    val action = target as SuspendAction
                    // The label becomes 1 before the call, so if the action suspends, the resume
                    // passes its result straight back.
                    this.label = 1
                    outcome = action.invoke(this)
                }
                return outcome
            }
            else -> {
                val editor = target as EditorState
                val state = this.label
                val unit = UnitValue.INSTANCE
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            ResultHelper.throwOnFailure(result)
                            editor.handled = true
                            return unit
                        }
                        ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultHelper.throwOnFailure(result)
                } else {
                    ResultHelper.throwOnFailure(result)
                    this.label = 1
                    // Whether prepare suspends or not, execution then goes on to the pending-value
                    // step.
                    if (editor.prepare(this) === suspended) {
                        return suspended
                    }
                }
                val pending = EditorState.pendingValue(editor)
                if (pending != null) {
                    val text = pending.first
                    val range = pending.second.packed
                    val sink = editor.textSink
                    if (sink != null) {
                        // With label 2, a resume only marks the editor handled and skips this
                        // step.
                        this.label = 2
                        // Nothing to apply for empty text or an empty range.
                        val outcome: Any? = if (text.length == 0 || PackedRange.isEmpty(range)) {
                            unit
                        } else {
                            val change = TextChange(range, null, sink, text)
                            // The change is applied in the sink's context. The result is ignored
                            // unless it is the suspension marker.
                            CoroutineRunner.runIn(sink.context, ApplyTextChange(sink, change, null), this)
                        }
                        if (outcome === suspended) {
                            return suspended
                        }
                    }
                }
                // Also reached when there is no pending value or no sink, so every completion
                // without an error marks the editor handled.
                editor.handled = true
                return unit
            }
        }
    }
}
