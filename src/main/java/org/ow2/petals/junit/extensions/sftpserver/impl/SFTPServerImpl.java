/*
 * Embedded SSH server built on Apache SSHD that offers only the SFTP subsystem over a virtual file
 * system rooted in a fresh temporary directory. The constructor sets the port and the password and
 * optional public key authentication; start then creates the root, writes the host key there and
 * starts listening. Registered users get a subdirectory of the root as their home, mapped in
 * fsFactory, and password users are checked against the users map. start must run before any
 * method that uses the root, and close stops the server and deletes the whole tree.
 */
package org.ow2.petals.junit.extensions.sftpserver.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.AsyncAuthException;
import org.apache.sshd.server.auth.UserAuth;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.password.PasswordChangeRequiredException;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.auth.pubkey.UserAuthPublicKeyFactory;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.ow2.petals.junit.extensions.sftpserver.api.SFTPServer;

/**
 * Implementing CloseableResource lets the JUnit store call close when the owning context ends.
 */
public class SFTPServerImpl implements SFTPServer, ExtensionContext.Store.CloseableResource {

    public static final String ADMIN_NAME = "admin";

    private final int sftpPort;

    private final SshServer server;

    /**
     * Null until start; getRootFileSystem, getUserHomeDirectory and the registerUser and
     * unregisterUser methods dereference it, so calling them earlier throws NullPointerException.
     */
    private Path rootFileSystem = null;

    /**
     * Holds the per-user home mappings; users with no mapping get the root set in
     * initializeSFtpServer.
     */
    private VirtualFileSystemFactory fsFactory = new VirtualFileSystemFactory();

    /**
     * Users added by registerUser(String) have no entry, so users.get returns null and their
     * password login always fails.
     */
    private Map<String, String> users = new HashMap<>();

    public SFTPServerImpl(int sftpPort, File authorizedKeyFile) {
        this.sftpPort = sftpPort;
        this.server = SshServer.setUpDefaultServer();
        server.setPort(this.sftpPort );
        server.setSubsystemFactories(Arrays.asList(new SftpSubsystemFactory()));
        // We use a virtual fs
        server.setFileSystemFactory(fsFactory);

        final List<NamedFactory<UserAuth>> userAuthFactories = new ArrayList<>();
        userAuthFactories.add(new UserAuthPasswordFactory());
        userAuthFactories.add(new UserAuthPublicKeyFactory());
        server.setUserAuthFactories(userAuthFactories);

        server.setPasswordAuthenticator(new PasswordAuthenticator() {

            @Override
            public boolean authenticate(String username, String password, ServerSession session)
                    throws PasswordChangeRequiredException, AsyncAuthException {
                // An unknown user yields null, and password.equals(null) is false.
                return password.equals(users.get(username));
            }
        });
        // A public key authenticator is installed only when a file was given.
        if(authorizedKeyFile != null) {
            server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(Paths.get(authorizedKeyFile.toURI())));
        }
    }

    @Override
    public void start() throws Exception {
        // Each call creates a new, uniquely named directory, so servers in one run do not share
        // files.
        rootFileSystem = Files.createTempDirectory("petals-junit-sftp-server");
        initializeSFtpServer();
    }

    @Override
    public void close() throws Throwable {
        try {
            // A failed stop is only printed, so the file cleanup below still runs.
            destroySFtpServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reverse order deletes children before parents, for example root/alice/x.tmp, then
        // root/alice, then root; a failed delete is ignored.
        Files.walk( rootFileSystem)
                .sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(File::delete);
    }

    private void initializeSFtpServer() throws IOException {
        // The host key is written inside the root, so it is removed with it and every start uses a
        // newly generated key.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider( Paths.get(rootFileSystem.toString(), "hostkey.ser")));

        fsFactory.setDefaultHomeDir(rootFileSystem);
        server.start();
    }

    private void destroySFtpServer() throws IOException {
        server.stop();
    }

    @Override
    public int getSFtpPort() {
        return sftpPort;
    }

    @Override
    public void registerUser(String username, String password) throws IOException {
        users.put(username, password);
        File userHome = new File( rootFileSystem.toFile(), username);
        // mkdir fails when the directory already exists, so registering the same name twice throws
        // IOException.
        if(!userHome.mkdir()) {
            throw new IOException("Unable to create the user home directory '" + userHome.getAbsolutePath() + "'.");
        }
        fsFactory.setUserHomeDir(username, FileSystems.getDefault().getPath(userHome.getAbsolutePath()));
    }

    @Override
    public void registerUser(String username) throws IOException {
        File userHome = new File( rootFileSystem.toFile(), username);
        if(!userHome.mkdir()) {
            throw new IOException("Unable to create the user home directory '" + userHome.getAbsolutePath() + "'.");
        }
        fsFactory.setUserHomeDir(username, FileSystems.getDefault().getPath(userHome.getAbsolutePath()));
    }

    @Override
    public void unregisterUser(String username) throws IOException {
        // The home directory is deleted recursively, including any files the test placed there.
        users.remove(username);
        File userHome = new File( rootFileSystem.toFile(), username);
        FileUtils.deleteDirectory(userHome);
    }

    @Override
    public File getUserHomeDirectory(String user) {
        // The path is computed only; the directory may not exist.
        return new File( rootFileSystem.toFile(), user);
    }

    @Override
    public File getRootFileSystem() {
        return rootFileSystem.toFile();
    }

    @Override
    public String registerTempFile(String user) throws IOException {
        // Uses the home mapped by registerUser, so the user must be registered first.
        File userHomeDirectory = fsFactory.getUserHomeDir(user).toFile();
        // File.createTempFile needs a prefix of at least three characters, so user names shorter
        // than that throw IllegalArgumentException.
        File tempFile = File.createTempFile(user, ".tmp", userHomeDirectory);
        // Relativizing against the home URI leaves only the file name, for example "bob123.tmp".
        return userHomeDirectory.toURI().relativize(tempFile.toURI()).toString();
    }

    @Override
    public String registerTempFile(String user, String extension) throws IOException {
        File userHomeDirectory = fsFactory.getUserHomeDir(user).toFile();
        // A dot is prepended, so pass "xml"; passing ".xml" gives names ending in "..xml".
        File tempFile = File.createTempFile(user, "." + extension, userHomeDirectory);
        return userHomeDirectory.toURI().relativize(tempFile.toURI()).toString();
    }

    @Override
    public boolean registerFile(String user, String filename) throws IOException {
        File userHomeDirectory = fsFactory.getUserHomeDir(user).toFile();
        // createNewFile returns false if the file exists and throws IOException if a directory in
        // the filename does not exist.
        return new File(userHomeDirectory, filename).createNewFile();
    }

}
