package games.my.mrgs.support.internal.ui.support;

import games.my.mrgs.MRGSError;

/**
 * Told once when the support screen closes: null after Back, else the page's load error.
 */
public interface UiCallbackProxy {
    void onClosed(MRGSError error);
}
