package com.fenvolin.jalbelor.network;

/**
 * What a post returns to its caller.
 */
public class CancelableEntity {
}
