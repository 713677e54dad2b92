/*
 * Sets up Kerberos login for a Kafka client. It checks that both input files exist, writes a
 * temporary JAAS file that names the keytab and the principal, and then sets two JVM-wide system
 * properties. Because these properties are process-wide, a later call replaces the files for every
 * client in the JVM.
 */
package com.ai.aif.log4x.security;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Prepares the JVM for a Kafka client that logs in with Kerberos.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Writes a JAAS file whose KafkaClient section logs in as the principal from the keytab, and
     * points java.security.krb5.conf and java.security.auth.login.config at the two files.
     */
    public static void securityPrepare(String krbConfPath, String principal, String keytabPath) throws IOException {
        File krbConf = new File(krbConfPath);
        File keytab = new File(keytabPath);
        // Both paths are checked first, so a missing file fails with its absolute path before any
        // file is written or any property changed.
        if (!krbConf.isFile()) {
            throw new FileNotFoundException("krb5 conf file not found: " + krbConf.getAbsolutePath());
        }
        if (!keytab.isFile()) {
            throw new FileNotFoundException("keytab file not found: " + keytab.getAbsolutePath());
        }
        // The JAAS file is created in the temp directory and deleted only when the JVM exits, so
        // it stays readable for the whole run.
        File jaas = File.createTempFile("log4x-jaas", ".conf");
        jaas.deleteOnExit();
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(jaas.toPath()), StandardCharsets.UTF_8)) {
            // Backslashes become forward slashes because JAAS treats a backslash inside a quoted
            // value as an escape, which would break a Windows keytab path. The principal is
            // inserted as given.
            writer.write("KafkaClient {\n"
                    + "  com.sun.security.auth.module.Krb5LoginModule required\n"
                    + "  useKeyTab=true\n"
                    + "  storeKey=true\n"
                    + "  useTicketCache=false\n"
                    + "  keyTab=\"" + keytab.getAbsolutePath().replace('\\', '/') + "\"\n"
                    + "  principal=\"" + principal + "\";\n"
                    + "};\n");
        }
        // The properties are set only after the file is fully written, so a write failure leaves
        // the earlier settings in place.
        System.setProperty("java.security.krb5.conf", krbConf.getAbsolutePath());
        System.setProperty("java.security.auth.login.config", jaas.getAbsolutePath());
    }
}
