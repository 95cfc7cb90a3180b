// Stand-in of the host: the products of record-codec fields (group results).
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function9;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Only P1, P2, P3, P5, P7 and P9 exist here; DataFixerUpper defines P1 through P16.
 */
@SuppressWarnings("unchecked")
public final class Products {
    private Products() {
    }

    public record P1<F, T1>(App<F, T1> t1) {
        /**
         * Joins through the stub-only combine; DataFixerUpper's apply goes through the
         * Applicative's map and ap methods instead.
         */
        public <R> App<F, R> apply(Applicative<F, ?> app, Function<T1, R> f) {
            return app.combine(List.of(t1), a -> f.apply((T1) a[0]));
        }
    }

    public record P2<F, T1, T2>(App<F, T1> t1, App<F, T2> t2) {
        public <R> App<F, R> apply(Applicative<F, ?> app, BiFunction<T1, T2, R> f) {
            return app.combine(List.of(t1, t2), a -> f.apply((T1) a[0], (T2) a[1]));
        }
    }

    public record P3<F, T1, T2, T3>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3) {
        public <R> App<F, R> apply(Applicative<F, ?> app, Function3<T1, T2, T3, R> f) {
            return app.combine(List.of(t1, t2, t3), a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
    }

    public record P5<F, T1, T2, T3, T4, T5>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5) {
        public <R> App<F, R> apply(Applicative<F, ?> app, Function5<T1, T2, T3, T4, T5, R> f) {
            return app.combine(List.of(t1, t2, t3, t4, t5), a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
    }

    public record P7<F, T1, T2, T3, T4, T5, T6, T7>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7) {
        public <R> App<F, R> apply(Applicative<F, ?> app, Function7<T1, T2, T3, T4, T5, T6, T7, R> f) {
            return app.combine(List.of(t1, t2, t3, t4, t5, t6, t7), a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]));
        }
    }

    public record P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9>(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4, App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8, App<F, T9> t9) {
        public <R> App<F, R> apply(Applicative<F, ?> app, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> f) {
            return app.combine(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9), a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8]));
        }
    }
}
