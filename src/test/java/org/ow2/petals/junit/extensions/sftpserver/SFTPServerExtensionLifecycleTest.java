/*
 * Checks what the extension does to whole test classes by running small sample classes through a
 * separate Jupiter engine and inspecting the events that run reports. Once that run is over, the
 * outer tests look at the servers the samples kept in static fields. WrongTypeSample should fail
 * at class level with a configuration error. ClosingSample checks shutdown order from inside its
 * own @AfterAll, which must see the per-test server already closed and the class server still
 * live.
 */
package org.ow2.petals.junit.extensions.sftpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtensionConfigurationException;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineExecutionResults;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Event;
import org.ow2.petals.junit.extensions.sftpserver.api.SFTPServer;

/**
 * Runs sample classes through the Jupiter engine and checks what the extension did to them.
 */
class SFTPServerExtensionLifecycleTest {

    /**
     * Selecting only the given class means the results hold just that sample's containers and
     * tests.
     */
    private static EngineExecutionResults run( final Class<?> sample ) {
        return EngineTestKit.engine( "junit-jupiter" ).selectors( selectClass( sample ) ).execute();
    }

    static void assertClosed( final SFTPServer server ) {
        assertFalse( server.getRootFileSystem().exists() );
        // A closed server should have deleted its root directory and stopped listening, so a new
        // connection on its old port must be refused.
        assertThrows( ConnectException.class, () -> new Socket( "localhost", server.getSFtpPort() ).close() );
    }

    @Test
    void fieldOfAnotherTypeFailsTheClass() {
        // The failure is reported on a container, not a test, so exactly one failed container
        // event is expected.
        final List<Event> failed = run( WrongTypeSample.class ).containerEvents().failed().list();
        assertEquals( 1, failed.size() );
        assertInstanceOf( ExtensionConfigurationException.class,
                failed.get( 0 ).getPayload( TestExecutionResult.class ).orElseThrow().getThrowable().orElseThrow() );
    }

    @Test
    void serversAreClosedWhenTheirTestOrClassEnds() throws Exception {
        final EngineExecutionResults results = run( ClosingSample.class );
        // A failed assertion in the sample's @AfterAll would appear as a failed container event,
        // so this count also checks the sample's own ordering test.
        assertEquals( 0, results.allEvents().failed().count() );
        assertEquals( 1, results.testEvents().succeeded().count() );
        // The engine run is finished here, so the class-level server must be shut down by now.
        assertClosed( ClosingSample.classServer );
    }

    static class WrongTypeSample {

        @SFTPServerExtension
        static Object notAServer;

        @Test
        void nothing() {
        }
    }

    static class ClosingSample {

        @SFTPServerExtension
        static SFTPServer classServer;

        static SFTPServer lastTestServer;

        @SFTPServerExtension
        SFTPServer testServer;

        @Test
        void recordTestServer() throws Exception {
            assertTrue( testServer.getRootFileSystem().isDirectory() );
            new Socket( "localhost", testServer.getSFtpPort() ).close();
            // The test instance is discarded after the test, so a static field is needed for
            // @AfterAll to reach this server.
            lastTestServer = testServer;
        }

        @AfterAll
        static void testServerIsClosedBeforeTheClassServer() {
            assertClosed( lastTestServer );
            assertTrue( classServer.getRootFileSystem().isDirectory() );
        }
    }
}
