package unnamed

import java.util.concurrent.ConcurrentHashMap

/** The home screen's model. */
class HomeScreenModel {
    /** Asks for the home screen's focus to be restored; a new home screen asks for it. */
    @JvmField
    val restoreFocus = MutableValueState(true)
}

/**
 * What each screen remembers of its focus, by screen name, filled by the screens. The maps are
 * concurrent because a screen fills them while a coroutine reads them on the timer thread.
 */
object ScreenFocusMemory {
    /** The remembered item index; missing or -1 for none. */
    @JvmField
    val indices = ConcurrentHashMap<String, Int>()

    /** The remembered key "section:item", the section being resume, for_you or cine. */
    @JvmField
    val keys = ConcurrentHashMap<String, String>()
}
