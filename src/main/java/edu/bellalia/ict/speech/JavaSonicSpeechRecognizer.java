/*
 * Speech recognizer that reads a property-list config file, picks the settings for the requested
 * gender and connects to the server named there. The settings map is keyed by gender, and the male
 * entry is used when the requested gender is missing. The server comes from sonic_server, with an
 * optional ":port"; otherwise the port comes from a separate port entry, and if there is none it
 * defaults to 5555. The helpers that launch a local server process resolve its paths against the
 * config file's location.
 */
package edu.bellalia.ict.speech;

import com.cyvevia.af.Application;
import com.cyvevia.io.plist.PlistDecoder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class JavaSonicSpeechRecognizer extends SonicTextDetector {

    private static final String kPListMale = "male";
    private static final String kPListSonicServer = "sonic_server";
    private static final String kPListPort = "port";
    
    
    /**
     * Creates the recognizer without connecting; the inherited connect methods can be called
     * afterwards.
     */
    public JavaSonicSpeechRecognizer() {
    }
    

    public JavaSonicSpeechRecognizer(File inASRConfigFile, String inGender)
        throws IOException {
        super();
        
        // A missing server entry and a failed connection both give false, which becomes a
        // RuntimeException here; the declared IOException comes from reading the file.
        if (!parseConfigFile(inASRConfigFile, inGender)) {
            throw new RuntimeException("failed to connect to sonic server");
        }
    }
    
    private boolean parseConfigFile(File ourConfig, String inGender) 
            throws IOException {
        Map param = (Map) PlistDecoder.readPlist(ourConfig);

        // When neither the gender nor the male entry is present, the top-level map is searched
        // instead, so a flat config also works.
        if (param.get(inGender) != null)
            param = (Map) param.get(inGender);
        else if (param.get(kPListMale) != null)
            param = (Map) param.get(kPListMale);
        
        if (param.get(kPListSonicServer) == null)
            return false;

        String host = (String) param.get(kPListSonicServer);
        // "host:6000" gives host "host" and port 6000; a bare "host" takes the port entry, or 5555
        // if there is no port entry.
        int colonIndex = host.indexOf(':');
        int port = 5555;
        if (colonIndex >= 0) {
            port = Integer.parseInt(host.substring(colonIndex+1));
            host = host.substring(0,colonIndex);
        } else if (param.get(kPListPort) != null) {
            // The port entry is cast to String, and non-numeric text throws NumberFormatException.
            port = Integer.parseInt((String) param.get(kPListPort));
        }
        
        try {
            connect(new InetSocketAddress(host, port));
            return true;
        } catch (IOException ex) {
            // Connection failures are logged rather than thrown and reported as false.
            Application.logThrowable(ex);
            return false;
        }
    }

    private void startLocalSonicServer(int port, File ourConfig, Map param)
            throws IOException, URISyntaxException {
        String serverConfig = (String)
                param.get("sonic_server_config");
        File serverConfigFile = null;
        if (serverConfig != null) {
            URI thisURI = new URI(serverConfig);

            // A relative path is resolved against the config file's URI, so it is read relative to
            // that file's directory; an absolute URI is kept as it is.
            thisURI = ourConfig.toURI().resolve(thisURI);
            serverConfigFile = new File(thisURI);
        }
        
        String server = (String)
                param.get("sonic_server_path");
        File serverFile = null;
        if (server != null) {
            URI thisURI = new URI(server);

            thisURI = ourConfig.toURI().resolve(thisURI);
            serverFile = new File(thisURI);
        }

        String log = (String)
                param.get("sonic_server_log");
        File logFile = null;
        if (log != null) {
            URI thisURI = new URI(log);

            thisURI = ourConfig.toURI().resolve(thisURI);
            logFile = new File(thisURI);
        }

        // Entries that are absent are passed on as null.
        startLocalSonicServer(port, serverFile, serverConfigFile, logFile);
    }
   
    private void startLocalSonicServer(int inPort,
            File inServer, File inConfigFile, File inLogFile)
                throws IOException {
        // Starts the server as a separate process with "-p" and the port and "-c" and the config
        // file; the server path and the config file must both be non-null.
        Runtime.getRuntime().exec(new String[] {
            inServer.getAbsolutePath(),
            "-p", String.valueOf(inPort),
            "-c", inConfigFile.getAbsolutePath()
        });
    }
}
