/*
 * Callbacks a caller supplies to follow one module install through start, installation, failure,
 * completion and success.
 */
package com.bratator.utils.Features;

public interface EventsInstalls
{
    void OnStartInstall(StructFeature f);
    void OnInstalled();
    void OnInstallLargeModule(boolean s_after_file_computed);
    void OnFailure(boolean s_canceled, int s_error_code);
    void OnComplete();
    void OnSuccess();
}
