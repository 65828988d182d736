// Stand-in for outside code: the library in com.ly.mybatis.mapperservice, which cannot be had here; it does real SQL through MyBatis-Plus. See README.md.
package com.ly.mybatis.mapperservice.model;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Result<T> {

    private final boolean success;
    private final T data;

    public static <T> Result<T> success(T data) {
        return new Result<>(true, data);
    }

    public static <T> Result<T> fail() {
        return new Result<>(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getOrException(Supplier<? extends RuntimeException> exception) {
        if (!success) {
            throw exception.get();
        }
        return data;
    }
}
