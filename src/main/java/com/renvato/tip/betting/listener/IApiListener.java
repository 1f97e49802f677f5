/*
 * A callback that receives a request's status and its result or error.
 */
package com.renvato.tip.betting.listener;

import com.renvato.tip.betting.utils.ApiRequestStatus;

public interface IApiListener {
    void onComplete(ApiRequestStatus status, Object response);
}
