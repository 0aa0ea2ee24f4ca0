/*
 * Stand-in for a leak watcher's reference watcher: a holds the one instance, which watches nothing.
 */
package com.squareup.a;

public final class a {

    public static final a a = new a();

    private a() {
    }
}
