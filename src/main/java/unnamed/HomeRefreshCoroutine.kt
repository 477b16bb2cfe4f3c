/*
 * Tries to put keyboard focus back on one of the home screen's rows, then clears the model's
 * restoreFocus flag. It does nothing while blocked is true or enabled is false. If a HOME index is
 * already saved, it only clears the flag. Otherwise each attempt scrolls the resume and for-you
 * rows back to item 0 and picks a row from the remembered HOME section, or from which lists have
 * items, and requests its focus. A failed attempt waits 50 ms and tries again, up to 15 attempts.
 * The label field and the spilled fields carry the loop's state across each suspension.
 */
package unnamed

import java.util.concurrent.CancellationException

/**
 * Takes two arguments, a scope and a completion. The captured states and focus targets stay fixed
 * for each instance, and create copies them into every new instance.
 */
class HomeRefreshCoroutine(
    @JvmField val model: HomeScreenModel,
    @JvmField val blocked: MutableValueState,
    @JvmField val enabled: MutableValueState,
    @JvmField val resumeListState: ListScrollState,
    @JvmField val forYouListState: ListScrollState,
    @JvmField val resumeItems: ValueState,
    @JvmField val forYouItems: ValueState,
    @JvmField val resumeFocus: FocusTarget,
    @JvmField val forYouFocus: FocusTarget,
    @JvmField val cineItems: MutableValueState,
    @JvmField val cineFocus: FocusTarget,
    completion: CoroutineContinuation?
) : SuspendLambdaBase(2, completion), Invokable2 {
    // Values kept across suspension points.
    lateinit var spilledResumeListState: ListScrollState
    lateinit var spilledForYouListState: ListScrollState
    lateinit var spilledModel: HomeScreenModel
    lateinit var spilledResumeItems: ValueState
    lateinit var spilledForYouItems: ValueState
    lateinit var spilledResumeFocus: FocusTarget
    lateinit var spilledForYouFocus: FocusTarget
    lateinit var spilledCineItems: ValueState
    lateinit var spilledCineFocus: FocusTarget

    @JvmField
    var spilledHomeFound: Int = 0

    @JvmField
    var spilledMaxAttempts: Int = 0

    @JvmField
    var spilledAttempt: Int = 0

    @JvmField
    var spilledFocused: Int = 0

    @JvmField
    var label: Int = 0

    @JvmField
    var scope: Any? = null

    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        // A new instance is built on each call, so a running one keeps its own label and saved
        // fields.
        val coroutine = HomeRefreshCoroutine(
            model, blocked, enabled, resumeListState, forYouListState, resumeItems, forYouItems,
            resumeFocus, forYouFocus, cineItems, cineFocus, completion
        )
        coroutine.scope = value
        return coroutine
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        // The completion must be a CoroutineContinuation or the cast throws. The new instance
        // starts at label 0 with a unit result.
        return (create(value, completion as CoroutineContinuation) as HomeRefreshCoroutine).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val owner = model
        // Both exits that clear the flag reach this same object, because currentModel is model or
        // its saved copy.
        val restoreFlag = owner.restoreFocus
        val scope = this.scope
        val unit = UnitValue.INSTANCE
        val suspended = CoroutineMarker.COROUTINE_SUSPENDED
        val resumeState: ListScrollState
        val forYouState: ListScrollState
        val currentModel: HomeScreenModel
        val resumeList: ValueState
        val forYouList: ValueState
        val resumeTarget: FocusTarget
        val forYouTarget: FocusTarget
        val cineList: ValueState
        val cineTarget: FocusTarget
        val homeFound: Int
        val maxAttempts: Int
        var attempt: Int
        var focused = 0
        // A local copy of label that the loop rewrites (4 becomes 0). The label field changes only
        // at the next suspension.
        var resumePoint = label
        if (resumePoint == 0) {
            ResultHelper.throwOnFailure(result)
            // Returning here leaves restoreFocus untouched, unlike the other exits.
            if (blocked.value as Boolean || !(enabled.value as Boolean)) {
                return unit
            }
            val savedIndex = ScreenFocusMemory.indices.get("HOME")
            // For example, a saved index of 3 gives homeFound 1, while a missing entry or -1 gives
            // 0.
            homeFound = if ((savedIndex ?: -1) != -1) 1 else 0
            // A remembered position on the home screen is restored elsewhere.
            if (homeFound != 0) {
                restoreFlag.updateState(null, false)
                return unit
            }
            resumeState = resumeListState
            forYouState = forYouListState
            resumeList = resumeItems
            forYouList = forYouItems
            resumeTarget = resumeFocus
            forYouTarget = forYouFocus
            cineList = cineItems
            cineTarget = cineFocus
            currentModel = owner
            attempt = 0
            // With 15 attempts and a 50 ms wait after each failure, the loop gives up after 750 ms
            // of retry waits plus any 30 ms pauses.
            maxAttempts = 15
        } else {
            if (resumePoint !in 1..4) {
                ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            // Restores every local from the fields saved just before the suspension.
            resumeState = spilledResumeListState
            forYouState = spilledForYouListState
            currentModel = spilledModel
            resumeList = spilledResumeItems
            forYouList = spilledForYouItems
            resumeTarget = spilledResumeFocus
            forYouTarget = spilledForYouFocus
            cineList = spilledCineItems
            cineTarget = spilledCineFocus
            homeFound = spilledHomeFound
            maxAttempts = spilledMaxAttempts
            attempt = spilledAttempt
            focused = spilledFocused
            // Scroll results (labels 1 and 2) are checked inside the try below, so a failed scroll
            // is swallowed unless it was cancelled. Pause results (labels 3 and 4) are thrown here.
            if (resumePoint >= 3) {
                ResultHelper.throwOnFailure(result)
            }
        }
        while (true) {
            if (resumePoint == 4) {
                // Returning from the 50 ms pause counts one failed attempt. After the 15th
                // failure, attempt reaches 15 and the check below ends the loop.
                attempt++
                resumePoint = 0
            }
            if (resumePoint == 0 && attempt >= maxAttempts) {
                break
            }
            if (resumePoint <= 2) {
                // Bring the rows back to their first item; a failure only skips the scrolling, but a
                // cancellation ends the coroutine.
                try {
                    if (resumePoint == 0) {
                        // Scrolls only when the list has items and its first visible index is not
                        // already 0; otherwise it goes straight to the for-you row.
                        if (!(resumeList.value as List<*>).isEmpty() && resumeState.scrollPosition.index.getIntValue() != 0) {
                            this.scope = scope
                            spilledResumeListState = resumeState
                            spilledForYouListState = forYouState
                            spilledModel = currentModel
                            spilledResumeItems = resumeList
                            spilledForYouItems = forYouList
                            spilledResumeFocus = resumeTarget
                            spilledForYouFocus = forYouTarget
                            spilledCineItems = cineList
                            spilledCineFocus = cineTarget
                            spilledHomeFound = homeFound
                            spilledMaxAttempts = maxAttempts
                            spilledAttempt = attempt
                            spilledFocused = focused
                            // The label is set before scrollTo, so a suspended scroll resumes at
                            // the for-you step.
                            label = 1
                            // If scrollTo finishes without suspending, resumePoint stays 0 and the
                            // same pass goes on to the for-you row.
                            if (resumeState.scrollTo(0, 0, this) === suspended) {
                                return suspended
                            }
                        }
                    } else if (resumePoint == 1) {
                        // A resumed scroll that failed throws here, and the catch below swallows
                        // it, so focus is still tried.
                        ResultHelper.throwOnFailure(result)
                    }
                    // After the for-you scroll resumes there is nothing left to scroll.
                    if (resumePoint == 2) {
                        ResultHelper.throwOnFailure(result)
                    } else if (!(forYouList.value as List<*>).isEmpty() && forYouState.scrollPosition.index.getIntValue() != 0) {
                        this.scope = scope
                        spilledResumeListState = resumeState
                        spilledForYouListState = forYouState
                        spilledModel = currentModel
                        spilledResumeItems = resumeList
                        spilledForYouItems = forYouList
                        spilledResumeFocus = resumeTarget
                        spilledForYouFocus = forYouTarget
                        spilledCineItems = cineList
                        spilledCineFocus = cineTarget
                        spilledHomeFound = homeFound
                        spilledMaxAttempts = maxAttempts
                        spilledAttempt = attempt
                        spilledFocused = focused
                        label = 2
                        if (forYouState.scrollTo(0, 0, this) === suspended) {
                            return suspended
                        }
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }
            // Label 3 means the 30 ms pause on the fallback path has ended, so focus goes to the
            // for-you row without reading the section again.
            if (resumePoint == 3) {
                val outcome: Any? = try {
                    // A throw from requestFocus is wrapped instead of propagated. This leaves
                    // focused at 0, so the attempt counts as failed.
                    forYouTarget.requestFocus()
                } catch (e: Throwable) {
                    FailureResult(e)
                }
                if (outcome !is FailureResult) {
                    focused = 1
                }
            } else {
                // The remembered section decides which row gets the focus first.
                val entry = ScreenFocusMemory.keys.get("HOME")
                // The section is the HOME key split on ':'. With no key, section is null and the
                // list-based fallback below applies.
                val section = if (entry == null) null else StringHelpers.segment(entry, ":")
                if (section == "resume" && !(resumeList.value as List<*>).isEmpty()) {
                    val outcome: Any? = try {
                        resumeTarget.requestFocus()
                    } catch (e: Throwable) {
                        FailureResult(e)
                    }
                    if (outcome !is FailureResult) {
                        focused = 1
                    }
                } else if (section == "for_you" && !(forYouList.value as List<*>).isEmpty()) {
                    val outcome: Any? = try {
                        forYouTarget.requestFocus()
                    } catch (e: Throwable) {
                        FailureResult(e)
                    }
                    if (outcome !is FailureResult) {
                        focused = 1
                    }
                } else if (section == "cine" && !(cineList.value as List<*>).isEmpty()) {
                    val outcome: Any? = try {
                        cineTarget.requestFocus()
                    } catch (e: Throwable) {
                        FailureResult(e)
                    }
                    if (outcome !is FailureResult) {
                        focused = 1
                    }
                } else if ((resumeList.value as List<*>).isEmpty()) {
                    if (!(forYouList.value as List<*>).isEmpty()) {
                        this.scope = scope
                        spilledResumeListState = resumeState
                        spilledForYouListState = forYouState
                        spilledModel = currentModel
                        spilledResumeItems = resumeList
                        spilledForYouItems = forYouList
                        spilledResumeFocus = resumeTarget
                        spilledForYouFocus = forYouTarget
                        spilledCineItems = cineList
                        spilledCineFocus = cineTarget
                        spilledHomeFound = homeFound
                        spilledMaxAttempts = maxAttempts
                        spilledAttempt = attempt
                        spilledFocused = focused
                        label = 3
                        // If the pause suspends, the resume lands at label 3 above. If it does
                        // not, focus is requested right below.
                        if (Delays.pause(30L, this) === suspended) {
                            return suspended
                        }
                        val outcome: Any? = try {
                            forYouTarget.requestFocus()
                        } catch (e: Throwable) {
                            FailureResult(e)
                        }
                        if (outcome !is FailureResult) {
                            focused = 1
                        }
                    } else if (!(cineList.value as List<*>).isEmpty()) {
                        val outcome: Any? = try {
                            cineTarget.requestFocus()
                        } catch (e: Throwable) {
                            FailureResult(e)
                        }
                        if (outcome !is FailureResult) {
                            focused = 1
                        }
                    } else {
                        // No row has items, so this attempt fails and the loop waits and retries.
                        focused = 0
                    }
                } else {
                    val outcome: Any? = try {
                        resumeTarget.requestFocus()
                    } catch (e: Throwable) {
                        FailureResult(e)
                    }
                    if (outcome !is FailureResult) {
                        focused = 1
                    }
                }
            }
            if (focused != 0) {
                // On success the coroutine clears restoreFocus and ends without any more attempts.
                currentModel.restoreFocus.updateState(null, false)
                return unit
            }
            this.scope = scope
            spilledResumeListState = resumeState
            spilledForYouListState = forYouState
            spilledModel = currentModel
            spilledResumeItems = resumeList
            spilledForYouItems = forYouList
            spilledResumeFocus = resumeTarget
            spilledForYouFocus = forYouTarget
            spilledCineItems = cineList
            spilledCineFocus = cineTarget
            spilledHomeFound = homeFound
            spilledMaxAttempts = maxAttempts
            spilledAttempt = attempt
            spilledFocused = focused
            // Label 4 makes the resume add one to attempt before the next pass.
            label = 4
            if (Delays.pause(50L, this) === suspended) {
                return suspended
            }
            // Reached only when the pause completes without suspending; it is then handled like a
            // resume from label 4.
            resumePoint = 4
        }
        // All 15 attempts failed, and the flag is cleared here as well.
        restoreFlag.updateState(null, false)
        return unit
    }
}
