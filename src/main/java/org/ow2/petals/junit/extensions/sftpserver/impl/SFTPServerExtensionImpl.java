/*
 * JUnit Jupiter extension that finds fields annotated with SFTPServerExtension, builds one
 * SFTPServerImpl per field from the annotation's port and authorized keys file, assigns it to the
 * field and starts it. Static fields are handled once in beforeAll, and instance fields in
 * beforeEach for every test instance. Each server is put in the extension context store, so JUnit
 * closes it (stopping it and deleting its files) when that context ends.
 */
package org.ow2.petals.junit.extensions.sftpserver.impl;

import java.io.File;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import org.apache.mina.util.AvailablePortFinder;
import org.junit.jupiter.api.extension.AnnotatedElementContext;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionConfigurationException;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ExtensionContext.Namespace;
import org.junit.platform.commons.JUnitException;
import org.junit.platform.commons.util.AnnotationUtils;
import org.junit.platform.commons.util.ExceptionUtils;
import org.junit.platform.commons.util.ReflectionUtils;
import org.ow2.petals.junit.extensions.sftpserver.SFTPServerExtension;
import org.ow2.petals.junit.extensions.sftpserver.api.SFTPServer;

/**
 * This receives JUnit callbacks related to the {@link SFTPServerExtension} extension.
 * 
 */
public class SFTPServerExtensionImpl implements BeforeAllCallback, BeforeEachCallback {

    /**
     * Base namespace; each field appends its own FieldContext, so servers for different fields get
     * separate store entries while sharing the same KEY.
     */
    private static final Namespace NAMESPACE = Namespace.create( SFTPServerExtensionImpl.class );

    private static final Class<SFTPServer> KEY = SFTPServer.class;

    @Override
    public void beforeAll( final ExtensionContext context ) throws Exception {
        injectStaticFields( context, context.getRequiredTestClass() );
    }

    @Override
    public void beforeEach( final ExtensionContext context ) throws Exception {
        // getAllInstances also returns enclosing instances of nested test classes, so annotated
        // fields of outer classes are injected too.
        context.getRequiredTestInstances().getAllInstances().forEach( instance -> injectInstanceFields( context, instance ) );
    }

    private void injectStaticFields( final ExtensionContext context, final Class<?> testClass ) {
        // A null target works because Field.set ignores the object argument for static fields.
        injectFields( context, null, testClass, ReflectionUtils::isStatic );
    }

    private void injectInstanceFields( final ExtensionContext context, final Object instance ) {
        injectFields( context, instance, instance.getClass(), ReflectionUtils::isNotStatic );
    }

    private void injectFields( final ExtensionContext context, final Object testInstance, final Class<?> testClass,
            final Predicate<Field> predicate ) {
        // The static or non-static predicate keeps a field from being injected in both phases.
        final List<Field> matchingFields = AnnotationUtils.findAnnotatedFields( testClass, SFTPServerExtension.class, predicate );
        matchingFields.forEach( field -> {
            // This check runs outside the try, so a wrongly typed field fails with
            // ExtensionConfigurationException before any server is built.
            assertSupportedType( "field", field.getType() );
            try {
                final int sftpPort = determineSftpPortForField( field );
                final String authorizedKeyFileStr = determineAuthorizedKeyFileForField( field );
                final File authorizedKeyFile;
                // A blank value (empty or whitespace only) means no public key authenticator is
                // configured, leaving only password login.
                if (authorizedKeyFileStr.isBlank()) {
                    authorizedKeyFile = null;
                } else {
                    authorizedKeyFile = new File( authorizedKeyFileStr );
                }
                // Port 0 asks for the first free port at or above 10022; for example, if 10022 is
                // busy and 10023 is free, the server uses 10023.
                final SFTPServer sftpServer = new SFTPServerImpl( sftpPort == 0 ?
                        AvailablePortFinder.getNextAvailable( SFTPServer.DEFAULT_SFTP_PORT ) : sftpPort, authorizedKeyFile );
                final Namespace namespace = NAMESPACE.append( new FieldContext( field ) );
                context.getStore( namespace ).put( KEY, sftpServer );
                // The field is set before start, but start creates the root directory that the
                // register methods use, so tests see a started server.
                ReflectionUtils.makeAccessible( field ).set( testInstance, sftpServer );

                sftpServer.start();
            } catch ( final Throwable t ) {
                // Lambdas cannot throw checked exceptions, so the original throwable is rethrown
                // unchanged without being declared.
                ExceptionUtils.throwAsUncheckedException( t );
            }
        } );
    }

    /**
     * The match is exact, so a field declared as SFTPServerImpl or Object is rejected.
     */
    private void assertSupportedType( final String target, final Class<?> type ) {
        if ( type != SFTPServer.class ) {
            throw new ExtensionConfigurationException( "Can only resolve @" + SFTPServerExtension.class.getName() + " " + target
                    + " of type " + SFTPServer.class.getName() + " but was: " + type.getName() );
        }
    }

    /**
     * The orElseThrow branch is reached only if the field lacks the annotation, which fields found
     * by findAnnotatedFields carry.
     */
    private int determineSftpPortForField( final Field field ) {
        final SFTPServerExtension sftpServerExt =
                AnnotationUtils
                .findAnnotation( field, SFTPServerExtension.class )
                .orElseThrow(
                        () -> new JUnitException( "Field " + field + " must be annotated with @"
                                + SFTPServerExtension.class.getName() ) );
        return sftpServerExt.sftpPort();
    }

    private String determineAuthorizedKeyFileForField( final Field field ) {
        final SFTPServerExtension sftpServerExt =
                AnnotationUtils
                .findAnnotation( field, SFTPServerExtension.class )
                .orElseThrow(
                        () -> new JUnitException( "Field " + field + " must be annotated with @"
                                + SFTPServerExtension.class.getName() ) );
        return sftpServerExt.authorizedKeyFile();
    }

    /**
     * It does not override equals, so every instance forms a distinct namespace part even for the
     * same field.
     */
    private static class FieldContext implements AnnotatedElementContext {

        private final Field field;

        private FieldContext( final Field field ) {
            this.field = field;
        }

        @Override
        public AnnotatedElement getAnnotatedElement() {
            return this.field;
        }
    }

}
