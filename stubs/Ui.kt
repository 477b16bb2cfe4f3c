// Stand-in for the UI toolkit's state holders, list scroll state, focus requests, packed text range
// and string helper: it keeps the state that the coroutines read and change, and draws nothing.
package unnamed

/** A value that a screen reads. */
interface ValueState {
    val value: Any?

    /** [value] as an Int, for a state that holds a position. */
    fun getIntValue(): Int = value as Int
}

/** A [ValueState] whose value can be set. */
class MutableValueState(initial: Any?) : ValueState {
    // Volatile: set on one thread, read on the timer thread that the coroutines resume on.
    @Volatile
    override var value: Any? = initial

    /** Sets [value] to [update] when [expected] is null or equals it, and answers whether it did. */
    @Synchronized
    fun updateState(expected: Any?, update: Any?): Boolean {
        if (expected != null && expected != value) {
            return false
        }
        value = update
        return true
    }
}

/** A row's scroll state; [scrollPosition] holds the index of its first visible item. */
class ListScrollState(firstIndex: Int) {
    @JvmField
    val scrollPosition = ScrollPosition(firstIndex)

    /** Makes [index] the first visible item; nothing is drawn, so the offset is not kept and it never suspends. */
    fun scrollTo(index: Int, offset: Int, completion: CoroutineContinuation): Any? {
        scrollPosition.index.value = index
        return UnitValue.INSTANCE
    }
}

/** Where a row is scrolled to. */
class ScrollPosition(firstIndex: Int) {
    @JvmField
    val index = MutableValueState(firstIndex)
}

/** Gives focus to the row that it is attached to. */
class FocusTarget(
    /** Whether a laid-out row is attached; a request fails until one is. */
    @Volatile @JvmField var attached: Boolean
) {
    @Volatile
    @JvmField
    var hasFocus: Boolean = false

    fun requestFocus() {
        check(attached) { "FocusTarget is not attached to a row" }
        hasFocus = true
    }
}

/** A text range packed in one Long: its start in the high 32 bits, its end in the low 32 bits. */
class PackedRange(@JvmField val packed: Long) {
    companion object {
        @JvmStatic
        fun start(packed: Long): Int = (packed ushr 32).toInt()

        @JvmStatic
        fun end(packed: Long): Int = packed.toInt()

        @JvmStatic
        fun isEmpty(packed: Long): Boolean = start(packed) == end(packed)
    }
}

/** String helpers, handed on to the standard library. */
object StringHelpers {
    /** The part of [value] before the first [delimiter]; all of it where there is none. */
    @JvmStatic
    fun segment(value: String, delimiter: String): String = value.substringBefore(delimiter)
}
