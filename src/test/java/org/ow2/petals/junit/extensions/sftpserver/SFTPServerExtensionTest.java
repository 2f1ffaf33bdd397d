/*
 * Tests field injection by the extension against live servers, logging in with a real SSH client.
 * A static annotated field gets one server for the whole class, an instance field gets a fresh one
 * per test, and @Nested classes get their own fields plus the enclosing instance's. One SshClient
 * and one key pair are set up in @BeforeAll and shared by every test. Each withSftp call opens and
 * closes its own session, so tests hold no connection state between calls.
 */
package org.ow2.petals.junit.extensions.sftpserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.apache.sshd.client.subsystem.sftp.SftpClientFactory;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.Test;
import org.ow2.petals.junit.extensions.sftpserver.api.SFTPServer;

class SFTPServerExtensionTest {

    /**
     * Milliseconds, passed to the connect and auth verify calls.
     */
    private static final long TIMEOUT = 10_000;

    private static final byte[] CONTENT = "hello".getBytes( StandardCharsets.UTF_8 );

    @SFTPServerExtension
    private static SFTPServer classServer;

    private static SFTPServer classServerBeforeAll;

    /**
     * Static so it carries over between repetitions of the repeated test, which gets a new
     * instance for each one.
     */
    private static SFTPServer previousServer;

    private static SshClient client;

    private static KeyPair key;

    /**
     * The key-user test expects the classpath key id_ecdsa to be accepted through this file.
     */
    @SFTPServerExtension( authorizedKeyFile = "src/test/resources/authorized_keys" )
    private SFTPServer server;

    /**
     * Unlike Consumer, this lets SFTP work throw IOException straight to the caller.
     */
    interface SftpWork {
        void run( SftpClient sftp ) throws IOException;
    }

    @BeforeAll
    static void startClient() throws Exception {
        classServerBeforeAll = classServer;
        client = SshClient.setUpDefaultClient();
        client.start();
        try ( InputStream in = SFTPServerExtensionTest.class.getResourceAsStream( "/id_ecdsa" ) ) {
            // Only the first key pair in the resource is used, with no password provider.
            key = SecurityUtils.loadKeyPairIdentities( null, NamedResource.ofName( "id_ecdsa" ), in, null ).iterator().next();
        }
    }

    @AfterAll
    static void stopClient() throws IOException {
        client.stop();
    }

    /**
     * Logs in as the user with a password, or with a key pair, and runs the work over SFTP.
     */
    static void withSftp( final SFTPServer sftpServer, final String user, final Object credential, final SftpWork work )
            throws IOException {
        try ( ClientSession session = client.connect( user, "localhost", sftpServer.getSFtpPort() ).verify( TIMEOUT )
                .getSession() ) {
            // The credential type picks the auth method; any non-KeyPair is cast to String, so
            // another type fails with ClassCastException.
            if ( credential instanceof KeyPair ) {
                session.addPublicKeyIdentity( (KeyPair) credential );
            } else {
                session.addPasswordIdentity( (String) credential );
            }
            // A refused login comes out here as the SshException that assertLoginRefused expects.
            session.auth().verify( TIMEOUT );
            // The nested try closes the SFTP channel before its session.
            try ( SftpClient sftp = SftpClientFactory.instance().createSftpClient( session ) ) {
                work.run( sftp );
            }
        }
    }

    static void assertLoginRefused( final SFTPServer sftpServer, final String user, final Object credential ) {
        // The work does nothing, so only the connect and login decide the outcome.
        assertThrows( SshException.class, () -> withSftp( sftpServer, user, credential, sftp -> { } ) );
    }

    private static void upload( final SftpClient sftp, final String path ) throws IOException {
        try ( OutputStream out = sftp.write( path ) ) {
            out.write( CONTENT );
        }
    }

    @Test
    void staticFieldHoldsOneStartedServerForTheWholeClass() throws IOException {
        // Same instance as in @BeforeAll: the field was filled before @BeforeAll and kept for
        // every test.
        assertSame( classServerBeforeAll, classServer );
        // The class server is shared, and registering a name twice throws IOException, so names
        // used on it must stay unique across tests.
        classServer.registerUser( "static1", "pwd" );
        withSftp( classServer, "static1", "pwd", sftp -> sftp.stat( "." ) );
    }

    @RepeatedTest( 2 )
    void instanceFieldHoldsANewStartedServerForEachTest() throws IOException {
        // On the first repetition previousServer is still null; the second compares against the
        // first repetition's server.
        assertNotSame( previousServer, server );
        previousServer = server;
        server.registerUser( "instance", "pwd" );
        withSftp( server, "instance", "pwd", sftp -> sftp.stat( "." ) );
    }

    @Test
    void portZeroTakesTheDefaultPortOrTheNextFreeOne() {
        // The static server took 10022 first, so the instance server had to move above it.
        assertEquals( SFTPServer.DEFAULT_SFTP_PORT, classServer.getSFtpPort() );
        assertTrue( server.getSFtpPort() > SFTPServer.DEFAULT_SFTP_PORT );
    }

    @Test
    void passwordUserLogsInListsUploadsAndReads() throws IOException {
        server.registerUser( "alice", "secret" );
        withSftp( server, "alice", "secret", sftp -> {
            upload( sftp, "hello.txt" );
            final List<String> names = new ArrayList<>();
            // Collects entry names from the session's starting directory, where the upload just
            // wrote.
            sftp.readDir( "." ).forEach( entry -> names.add( entry.getFilename() ) );
            assertTrue( names.contains( "hello.txt" ), names.toString() );
            try ( InputStream in = sftp.read( "hello.txt" ) ) {
                assertArrayEquals( CONTENT, in.readAllBytes() );
            }
        } );
        // Both a wrong password and an unknown user must be refused.
        assertLoginRefused( server, "alice", "wrong" );
        assertLoginRefused( server, "nobody", "secret" );
        // Registering an existing name fails instead of replacing the password.
        assertThrows( IOException.class, () -> server.registerUser( "alice", "other" ) );
    }

    @Test
    void keyUserLogsInWithTheAuthorizedKeyOnly() throws IOException {
        // Registered without a password, so the user can log in only with a key from the
        // authorized key file.
        server.registerUser( "bob" );
        withSftp( server, "bob", key, sftp -> sftp.stat( "." ) );
        assertLoginRefused( server, "bob", "pwd" );
    }

    @Test
    void unregisteredUserIsRefusedAndHomeIsGone() throws IOException {
        server.registerUser( "carol", "pwd" );
        withSftp( server, "carol", "pwd", sftp -> sftp.stat( "." ) );
        server.unregisterUser( "carol" );
        assertLoginRefused( server, "carol", "pwd" );
        // Unregistering also deletes the user's home directory.
        assertFalse( server.getUserHomeDirectory( "carol" ).exists() );
    }

    @Test
    void uploadedFileLandsInTheHomeUnderTheRoot() throws IOException {
        server.registerUser( "dave", "pwd" );
        // The relative path resolves in the user's home, as the file check below shows.
        withSftp( server, "dave", "pwd", sftp -> upload( sftp, "data.txt" ) );
        final File home = server.getUserHomeDirectory( "dave" );
        assertTrue( new File( home, "data.txt" ).isFile() );
        // Homes sit directly under the root file system.
        assertEquals( server.getRootFileSystem(), home.getParentFile() );
    }

    @Test
    void tempFilesAreSeenAtTheReturnedRelativePath() throws IOException {
        server.registerUser( "erin", "pwd" );
        final String tmp = server.registerTempFile( "erin" );
        final String csv = server.registerTempFile( "erin", "csv" );
        // With no extension, the returned name ends in .tmp; with "csv", a dot is added to give
        // .csv. Both start with the user name.
        assertTrue( tmp.startsWith( "erin" ) && tmp.endsWith( ".tmp" ), tmp );
        assertTrue( csv.startsWith( "erin" ) && csv.endsWith( ".csv" ), csv );
        withSftp( server, "erin", "pwd", sftp -> {
            // The returned names resolve from the user's SFTP session, so they are relative to
            // where a login starts.
            assertTrue( sftp.stat( tmp ).isRegularFile() );
            assertTrue( sftp.stat( csv ).isRegularFile() );
        } );
    }

    @Test
    void namedFileIsCreatedOnce() throws IOException {
        server.registerUser( "frank", "pwd" );
        // Returns true only when the file is created; the second call below returns false because
        // it already exists.
        assertTrue( server.registerFile( "frank", "named.txt" ) );
        withSftp( server, "frank", "pwd", sftp -> assertTrue( sftp.stat( "named.txt" ).isRegularFile() ) );
        assertFalse( server.registerFile( "frank", "named.txt" ) );
    }

    /**
     * Runs with an outer instance, so the enclosing server field is injected as well as the inner
     * one.
     */
    @Nested
    class Inner {

        /**
         * An explicit port is bound as given, not moved to a free one.
         */
        @SFTPServerExtension( sftpPort = 10122 )
        private SFTPServer explicitServer;

        @Test
        void enclosingInstanceFieldIsFilledToo() throws IOException {
            assertNotNull( server );
            server.registerUser( "outer", "pwd" );
            withSftp( server, "outer", "pwd", sftp -> sftp.stat( "." ) );
        }

        @Test
        void explicitPortIsTheBoundPort() throws IOException {
            assertEquals( 10122, explicitServer.getSFtpPort() );
            explicitServer.registerUser( "inner", "pwd" );
            withSftp( explicitServer, "inner", "pwd", sftp -> sftp.stat( "." ) );
        }
    }
}
