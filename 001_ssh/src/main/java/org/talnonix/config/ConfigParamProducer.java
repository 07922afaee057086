package org.talnonix.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;

/**
 * Produces each @ConfigParam String from the setting named after the injected field: the system property
 * of that name when set, else that entry of config.properties on the classpath, else null.
 */
public class ConfigParamProducer {

    private static final String CONFIG_FILE = "config.properties";

    @Produces
    @ConfigParam
    public String produce(InjectionPoint injectionPoint) throws IOException {
        String name = injectionPoint.getMember().getName();
        // A system property wins over the file entry of the same name, which is how the tests pass
        // settings.
        String value = System.getProperty(name);
        if (value != null) {
            return value;
        }
        Properties config = new Properties();
        // The file is read again on every injection; when it is absent, any setting not given as a
        // system property comes out null.
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_FILE);
        if (in != null) {
            try {
                config.load(in);
            } finally {
                in.close();
            }
        }
        return config.getProperty(name);
    }

}
