/*
 * What a worker reads from its station: role, ownership check, directive and range limits.
 */
package com.minetix.miniworkers.entity;

import java.util.UUID;

public interface MiniWorkerStation {
    MiniWorkerRole getWorkerRole();

    boolean isWorkerActive();

    boolean isWorkerOwnedBy(UUID workerUuid);

    MiniWorkerDirective getWorkerDirective();

    double getWorkerLeashDistance();

    int getWorkerIdleRange();
}
