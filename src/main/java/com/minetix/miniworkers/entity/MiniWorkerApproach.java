/*
 * Lists the approach choices carried by MiniWorkerDirective.
 */
package com.minetix.miniworkers.entity;

public enum MiniWorkerApproach {
    DIRECT,
    SAFE_ADJACENT,
    SAFE_ADJACENT_SAME_LEVEL,
    HOME,
    CLOSE_SAFE_ADJACENT_SAME_LEVEL,
    EXACT
}
