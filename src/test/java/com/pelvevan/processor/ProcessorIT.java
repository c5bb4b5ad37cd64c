/*
 * Runs the packaged processor jar inside real javac processes and checks what they print and
 * return. Each test passes annotated members to compile. It wraps them in a Sample class under
 * target/<base>/project, runs the JDK's javac with the jar on the classpath, and stores the exit
 * code in a field that the test reads right after. placeJar first copies the jar into
 * target/it/intl_lib, which sits beside the it project but not the it-nojar one.
 */
package com.pelvevan.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProcessorIT {

    /**
     * Absolute, since javac runs with the project folder as its working directory and would
     * resolve a relative classpath against it.
     */
    private static final File JAR = new File("target/codeprocessor.jar").getAbsoluteFile();

    private int exitCode;

    @BeforeClass
    public static void placeJar() throws Exception {
        new File("target/it/intl_lib").mkdirs();
        // REPLACE_EXISTING lets reruns overwrite the copy left by an earlier build.
        Files.copy(JAR.toPath(), new File("target/it/intl_lib/codeprocessor.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String expiry(String message, String date, String pattern) {
        // %n ends the annotation line so the member text follows on its own line.
        return String.format("@Expiry(message = \"%s\", developerName = \"mira\", expiryDate = \"%s\", dateFormatter = \"%s\")%n",
                message, date, pattern);
    }

    // Compiles a class with the given members in a separate javac, started in target/<base>/project, and returns what it prints
    private String compile(String base, String members) throws Exception {
        File dir = new File("target/" + base + "/project");
        dir.mkdirs();
        String source = "import com.pelvevan.processor.annotation.Expiry;\nclass Sample {\n" + members + "}\n";
        Files.write(new File(dir, "Sample.java").toPath(), source.getBytes(StandardCharsets.UTF_8));
        File log = new File(dir, "javac.log");
        Process javac = new ProcessBuilder(System.getProperty("java.home") + "/bin/javac", "-cp", JAR.getPath(), "-d", "out", "Sample.java")
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // Waiting for exit ensures the log is complete before it is read.
        exitCode = javac.waitFor();
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void warnsForPastDatedElementsOnly() throws Exception {
        String out = compile("it", expiry("Drop the old parser", "2003-03-15", "yyyy-MM-dd") + "void oldParse() {}\n"
                + expiry("Raise the limit", "15/03/2003", "dd/MM/yyyy") + "int limit;\n"
                + expiry("Not yet", "2999-12-31", "yyyy-MM-dd") + "void newParse() {}\n");
        // Warnings alone leave the exit code 0; fields are named without parentheses, methods with
        // them.
        assertEquals(out, 0, exitCode);
        assertTrue(out, out.contains("warning: Drop the old parser - mira - oldParse()"));
        assertTrue(out, out.contains("warning: Raise the limit - mira - limit"));
        assertFalse(out, out.contains("Not yet"));
    }

    @Test
    public void wrongDateOrPatternFailsTheCompile() throws Exception {
        String out = compile("it", expiry("Drop the old parser", "15.03.2003", "yyyy-MM-dd") + "void oldParse() {}\n"
                + expiry("Raise the limit", "2003-03-15", "yyyy-MM-ddd") + "int limit;\n");
        // The first date does not match its pattern and the second pattern has three d's.
        assertNotEquals(out, 0, exitCode);
        assertTrue(out, out.contains("error: Date format error for annotation"));
        assertTrue(out, out.contains("error: Error in codeprocessor"));
    }

    @Test
    public void findsNoTypesWithoutTheJarBesideTheProject() throws Exception {
        String out = compile("it-nojar", expiry("Drop the old parser", "2003-03-15", "yyyy-MM-dd") + "void oldParse() {}\n");
        // it-nojar has no intl_lib folder beside its project, and the compile is expected to
        // succeed without any warning.
        assertEquals(out, 0, exitCode);
        assertFalse(out, out.contains("Drop the old parser"));
    }

}
