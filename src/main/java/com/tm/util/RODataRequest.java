package com.tm.util;

/**
 * Handle of an asynchronous data request returned to the host app.
 */
public interface RODataRequest {
}
