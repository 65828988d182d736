// Stand-in for outside code: the library in com.ly.mybatis.mapperservice, which cannot be had here; it does real SQL through MyBatis-Plus. See README.md.
package com.ly.mybatis.mapperservice.config;

import com.ly.mybatis.mapperservice.util.MPSUtil;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands the application's context to MPSUtil, which finds mappers, interceptors and beans there.
 */
@AutoConfiguration
public class MapperServiceAutoConfiguration implements ApplicationContextAware {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        MPSUtil.setApplicationContext(applicationContext);
    }
}
