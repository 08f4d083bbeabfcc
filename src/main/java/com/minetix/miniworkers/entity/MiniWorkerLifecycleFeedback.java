/*
 * Callback that is told the UUID of a worker that has been removed.
 */
package com.minetix.miniworkers.entity;

import java.util.UUID;

public interface MiniWorkerLifecycleFeedback {
    void onWorkerRemoved(UUID workerUuid);
}
