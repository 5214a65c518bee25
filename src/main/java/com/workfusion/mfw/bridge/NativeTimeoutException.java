package com.workfusion.mfw.bridge;

/** The worker ran out of its time. */
public class NativeTimeoutException extends RuntimeException {
}
