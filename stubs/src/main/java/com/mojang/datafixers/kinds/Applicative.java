// Stand-in of the host: what joins the fields of a record codec into one value.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F, Mu> {
    /** Joins the parts; {@code build} makes the result from their decoded values, in order. */
    <R> App<F, R> combine(List<App<F, ?>> parts, Function<Object[], R> build);
}
