// Stand-in for outside code: the library in com.ly.mybatis.mapperservice, which cannot be had here; it does real SQL through MyBatis-Plus. See README.md.
package com.ly.mybatis.mapperservice.service.join.inject.interfaces;

import java.util.Collection;

public interface IProcessInject<T> {

    void process(Collection<T> vos);
}
