package com.britelix;

/**
 * Base of the older network image loading tasks. AsyncTaskV2 runs tasks of this type on the plain
 * thread pool.
 */
public abstract class NetworkImageLoaderOld<Params, Progress, Result> extends AsyncTaskV2<Params, Progress, Result> {
}
