package scripting;

import android.content.Context;

/**
 * Gives Rhino contexts to the hoster scripts.
 */
public class JsContextProvider {

    /**
     * The Android context is not needed: scripts run interpreted, so no classes are generated.
     */
    public JsContextProvider(Context context) {
    }

    /**
     * The returned context is already entered on the calling thread. The caller must call
     * org.mozilla.javascript.Context.exit() on the same thread when done.
     */
    public org.mozilla.javascript.Context createContext() {
        return org.mozilla.javascript.Context.enter();
    }
}
