// Stand-in of the host: a value of a record-codec field, seen as a type application.
package com.mojang.datafixers.kinds;

public interface App<F, A> {
}
