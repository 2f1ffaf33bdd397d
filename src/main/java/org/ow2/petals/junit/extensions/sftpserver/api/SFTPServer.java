package org.ow2.petals.junit.extensions.sftpserver.api;

import java.io.File;
import java.io.IOException;

/**
 * Users, their home directories and files all live under getRootFileSystem(). In SFTPServerImpl
 * that directory is only created by start(), so register users and files after starting. A user
 * must be registered before files are created for them, because registerTempFile and registerFile
 * look up the home directory the server knows for that user. DEFAULT_SFTP_PORT is where the
 * free-port search starts when the annotation gives port 0.
 */
public interface SFTPServer {

    /**
     * The default port number used for the SFTP server, i.e. 10022.
     */
    public static final int DEFAULT_SFTP_PORT = 10022;

    /**
     * Returns the port on which the SFTP server is bound.
     * 
     * @return The port number on which the SFTP server is bound.
     */
    int getSFtpPort();

    /**
     * Start the server
     *
     * @throws Exception
     *             When the server could not be started.
     */
    void start() throws Exception;

    /**
     * Register a user using the specified password.
     * 
     * @param user
     *            The name of the user.
     * @param password
     *            The password to use.
     * @throws IOException
     *             If the operation could not be done.
     */
    void registerUser(String user, String password) throws IOException;

    /**
     * Register a user using public key authentication only.
     * 
     * @param user
     *            The name of the user.
     * @throws IOException
     *             If the operation could not be done.
     */
    void registerUser(String user) throws IOException;

    /**
     * Unregister a user.
     * 
     * @param user
     *            The name of the user.
     * @throws IOException
     *             If the operation could not be done.
     */
    void unregisterUser(String user) throws IOException;

    /**
     * Returns the home directory of the specified user.
     * 
     * @param user
     *            The name of the user
     * @return The user home directory.
     */
    File getUserHomeDirectory(String user);

    /**
     * Returns the root file system directory of the SFTP server.
     * 
     * @return The SFTP root directory
     */
    File getRootFileSystem();

    /**
     * Register a new temporary file an the user home directory using the ".tmp" suffix.
     * 
     * @param user
     *            The user to create the temporary file for
     * @return The path to the file relative to the user home directory
     */
    String registerTempFile(String user) throws IOException;

    /**
     * Register a new temporary file an the user home directory.
     * 
     * @param user
     *            The user to create the temporary file for
     * @param extension
     *            The extension of the temporary file
     * @return The path to the file relative to the user home directory
     */
    String registerTempFile(String user, String extension) throws IOException;

    /**
     * Register a new file in the user home directory.
     * 
     * @param user
     *            The user to create the file for
     * @param filename
     *            The name of the file to create
     * @return {@code true} if the filename has been created successfully, {@code false} if the filename already exists
     */
    boolean registerFile(String user, String filename) throws IOException;

}
