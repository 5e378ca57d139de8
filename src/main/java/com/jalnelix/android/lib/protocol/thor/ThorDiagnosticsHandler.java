/*
 * Single callback handed a Context and one request's ThorDiagnosticsContext.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;

/**
 * Receives the diagnostics of each Thor request.
 */
public interface ThorDiagnosticsHandler {
    void onDiagnostics(Context context, ThorDiagnosticsContext diagnosticsContext);
}
