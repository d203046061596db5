/*
 * Declares a web-content handle that can be destroyed and that runs a caller-supplied factory to
 * build a WebView subtype.
 */
package org.chromium.support_lib_boundary;

import android.content.Context;
import android.webkit.WebView;

import java.util.function.Function;

import org.jspecify.annotations.NullMarked;

@NullMarked
public interface WebContentBoundaryInterface {
    void destroy();

    <T extends WebView> T executeViewFactory(
            Context context, Function<Context, T> viewFactory);
}
