package com.galsalin.driverapp;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ResultReceiver shadow, which calls onReceiveResult on the sender's thread,
 * with none of its own: send then runs Android's code, which posts the result to the Handler the
 * receiver was made with, as on a device. The app's receivers touch views, so they must run on the
 * main thread. Set for every test in robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiver
{
}
