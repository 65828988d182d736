// Stand-in for outside code: the library in com.ly.mybatis.mapperservice, which cannot be had here; it does real SQL through MyBatis-Plus. See README.md.
package com.ly.mybatis.mapperservice.service.join.inject;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.ly.mybatis.mapperservice.service.join.inject.interfaces.IProcessInject;
import com.ly.mybatis.mapperservice.util.MPSUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Joins rows onto objects T: the keys read from each source S (T itself, or the rows of the join
 * before a subJoin) are looked up with one query {@code column IN (keys)}, the rows come back as J,
 * and each T gets the rows whose key equals one of its own.
 */
public class InjectJoin<T, S, J> {

    private final Function<Collection<T>, Map<T, List<S>>> sources;
    private final Class<J> joinClass;
    private Function<S, Collection<?>> keys;
    private Function<J, ?> joinKey;
    private SFunction<?, ?> column;

    private InjectJoin(Function<Collection<T>, Map<T, List<S>>> sources, Class<J> joinClass) {
        this.sources = sources;
        this.joinClass = joinClass;
    }

    public static <T, J> InjectJoin<T, T, J> create(Class<T> type, Class<J> joinClass) {
        return new InjectJoin<>(vos -> each(vos, List::of), joinClass);
    }

    public InjectJoin<T, S, J> map(Function<S, ?> key) {
        keys = source -> Collections.singletonList(key.apply(source));
        return this;
    }

    public InjectJoin<T, S, J> flatMap(Function<S, ? extends Collection<?>> key) {
        keys = key::apply;
        return this;
    }

    public On on() {
        return new On();
    }

    public Pipe<T, J> set() {
        return new Pipe<>(this::match);
    }

    public <K> InjectJoin<T, J, K> subJoin(Class<K> type) {
        return new InjectJoin<>(this::match, type);
    }

    private Map<T, List<J>> match(Collection<T> vos) {
        Map<T, List<S>> bySource = sources.apply(vos);
        Set<Object> all = bySource.values().stream().flatMap(List::stream)
                .flatMap(source -> keys.apply(source).stream()).filter(Objects::nonNull).collect(Collectors.toSet());
        List<J> rows = all.isEmpty() ? List.of() : MPSUtil.list(column, all, joinClass);
        return each(vos, vo -> bySource.get(vo).stream().flatMap(source -> keys.apply(source).stream())
                .flatMap(key -> rows.stream().filter(row -> key != null && key.equals(joinKey.apply(row))))
                .collect(Collectors.toList()));
    }

    /** The value made from each vo, keyed by identity. */
    private static <T, B> Map<T, B> each(Collection<T> vos, Function<T, B> make) {
        Map<T, B> result = new IdentityHashMap<>();
        vos.forEach(vo -> result.put(vo, make.apply(vo)));
        return result;
    }

    /** Says which value of a joined row is compared with the keys, and which column is queried. */
    public class On {

        public InjectJoin<T, S, J> mapColumn(SFunction<J, ?> mapColumn) {
            joinKey = mapColumn;
            column = mapColumn;
            return InjectJoin.this;
        }

        public On map(Function<J, ?> key) {
            joinKey = key;
            return this;
        }

        public <E> InjectJoin<T, S, J> column(SFunction<E, ?> entityColumn) {
            column = entityColumn;
            return InjectJoin.this;
        }
    }

    /** The rows matched to each T, element by element. */
    public static class Pipe<T, X> {

        private final Function<Collection<T>, Map<T, List<X>>> rows;

        private Pipe(Function<Collection<T>, Map<T, List<X>>> rows) {
            this.rows = rows;
        }

        private <Y> Pipe<T, Y> then(BiFunction<T, List<X>, List<Y>> step) {
            return new Pipe<>(vos -> {
                Map<T, List<X>> current = rows.apply(vos);
                return each(vos, vo -> step.apply(vo, current.get(vo)));
            });
        }

        public Pipe<T, X> filter(Predicate<? super X> predicate) {
            return then((vo, xs) -> xs.stream().filter(predicate).collect(Collectors.toList()));
        }

        public <Y> Pipe<T, Y> map(Function<? super X, ? extends Y> mapper) {
            return then((vo, xs) -> xs.stream().<Y>map(mapper).collect(Collectors.toList()));
        }

        /** Calls the setter with the T and each of its elements. */
        public Pipe<T, X> set(BiConsumer<T, X> setter) {
            return then((vo, xs) -> {
                xs.forEach(x -> setter.accept(vo, x));
                return xs;
            });
        }

        /** Collects the elements of each T that has any; a T with none is left untouched. */
        public <R> Collected<T, R> collect(Collector<? super X, ?, R> collector) {
            return new Collected<>(vos -> {
                Map<T, R> result = new IdentityHashMap<>();
                rows.apply(vos).forEach((vo, xs) -> {
                    if (!xs.isEmpty()) {
                        result.put(vo, xs.stream().collect(collector));
                    }
                });
                return result;
            });
        }

        public IProcessInject<T> build() {
            return rows::apply;
        }
    }

    /** One collected value for each T that has rows. */
    public static class Collected<T, R> {

        private final Function<Collection<T>, Map<T, R>> values;

        private Collected(Function<Collection<T>, Map<T, R>> values) {
            this.values = values;
        }

        public Collected<T, R> set(BiConsumer<T, R> setter) {
            return new Collected<>(vos -> {
                Map<T, R> result = values.apply(vos);
                result.forEach(setter);
                return result;
            });
        }

        public IProcessInject<T> build() {
            return values::apply;
        }
    }
}
