/*
 * The outcome passed to IApiListener: Success comes with the response, Failed with the error.
 */
package com.renvato.tip.betting.utils;

public enum ApiRequestStatus {
    Success,
    Failed
}
