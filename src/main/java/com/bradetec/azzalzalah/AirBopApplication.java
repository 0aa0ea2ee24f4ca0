package com.bradetec.azzalzalah;

import android.app.Application;

/**
 * Stand-in for the push messaging service's application base: push messaging is a service that is
 * not rebuilt here, so this is the plain platform Application.
 */
public class AirBopApplication extends Application {
}
