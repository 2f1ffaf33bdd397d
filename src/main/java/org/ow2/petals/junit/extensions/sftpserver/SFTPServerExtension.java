package org.ow2.petals.junit.extensions.sftpserver;

import static org.apiguardian.api.API.Status.STABLE;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apiguardian.api.API;
import org.junit.jupiter.api.extension.ExtendWith;
import org.ow2.petals.junit.extensions.sftpserver.impl.SFTPServerExtensionImpl;

/**
 * Marks a field of type SFTPServer to receive a started server. Static fields are filled before
 * all tests and instance fields before each test. With sftpPort 0, the first free port from 10022
 * upward is used.
 */
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
@ExtendWith( SFTPServerExtensionImpl.class )
@API( status = STABLE, since = "2.0.0" )
public @interface SFTPServerExtension {

    /**
     * Sets to the server port to use.
     *
     * @return The server port to use or <code>0</code> to use a random available port.
     */
    @API( status = STABLE, since = "2.0.0" )
    int sftpPort() default 0;

    /**
     * Load an {@code authorized_keys} file from OpenSSH and compiled for all <b>public keys</b> associated
     * with a username.
     *
     * @return
     *         A file location for an {@code authorized_keys} file. If blank, no file is loaded.
     */
    @API( status = STABLE, since = "2.0.0" )
    String authorizedKeyFile() default "";

}
