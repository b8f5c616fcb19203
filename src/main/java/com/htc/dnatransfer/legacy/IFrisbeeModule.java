/*
 * Declares the single cancellation hook that modules such as EstimateModule implement.
 */
package com.htc.dnatransfer.legacy;

public interface IFrisbeeModule {
    void onCancel();
}
