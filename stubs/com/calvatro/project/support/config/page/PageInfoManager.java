/*
 * Stand-in for the maker's com.calvatro.project module: page settings read by key, here from the
 * Spring Environment (properties, system properties or any property source the application adds).
 */
package com.calvatro.project.support.config.page;

import javax.annotation.Resource;

import org.springframework.core.env.Environment;

public class PageInfoManager {

    @Resource
    private Environment environment;

    public String getStringByKey(String key) {
        return environment.getProperty(key);
    }
}
