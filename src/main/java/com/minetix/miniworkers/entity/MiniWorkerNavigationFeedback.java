/*
 * Callback that is told a worker's navigation has failed.
 */
package com.minetix.miniworkers.entity;

public interface MiniWorkerNavigationFeedback {
    void onWorkerNavigationFailed();
}
