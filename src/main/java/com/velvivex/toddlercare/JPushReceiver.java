package com.velvivex.toddlercare;

import com.velvivex.itofoojpush.MyReceiver;

/**
 * Receiver for JPush broadcasts.
 */
public class JPushReceiver extends MyReceiver
{
}
