/*
 * Tests RunSqlScript in two ways: by calling executeScript in-process with settings loaded from
 * the properties file, and by starting the compiled program as its own JVM inside a temporary
 * folder laid out like the project. The first test builds cleanup and main scripts, runs the
 * program twice, then reads the table back through executeScript to check which scripts ran and in
 * what order. The second checks the stderr text for a missing script, and that a run without the
 * settings file fails.
 */
package rennedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs against the real MariaDB server and the database and user named in project.properties.
public class RunSqlScriptTest {
    /**
     * Relative path, resolved against the working directory; child runs look for it under their
     * own folder.
     */
    private static final String PROPERTIES_PATH = "src/test/resources/com/dyulok/dewa/project.properties";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static File write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Creating parent folders lets nested paths such as src/main/sql/05_dir be written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    // runs one script with the database, user and password in project.properties
    private static String executeScript(String file) throws IOException {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(PROPERTIES_PATH)) {
            prop.load(in);
        }
        // The returned text is compared below as tab-separated rows under a header line.
        return RunSqlScript.executeScript(prop.getProperty("jdbc.mysql.databasename"),
            prop.getProperty("jdbc.mysql.username"), prop.getProperty("jdbc.mysql.password"), file, true);
    }

    // starts the program as a user does, from the given folder; its stderr goes to err.txt there
    private static int start(File folder) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // The absolute classpath keeps working after the directory change, which makes the
        // program's relative paths resolve inside the given folder.
        Process p = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "rennedor.RunSqlScript")
            .directory(folder).redirectOutput(new File(folder, "out.txt"))
            .redirectError(new File(folder, "err.txt")).start();
        // Blocks until the child exits and returns its exit code.
        return p.waitFor();
    }

    @Test
    public void programRunsCleanupThenMainScriptsInNameOrder() throws Exception {
        File root = temp.newFolder();
        // Copies the real settings to the same relative path, so the child can connect.
        write(root, PROPERTIES_PATH, Files.readString(new File(PROPERTIES_PATH).toPath()));
        write(root, "src/test/sql/cleanup.sql", "DROP TABLE IF EXISTS run_order;");
        write(root, "src/main/sql/01_create.sql",
            "CREATE TABLE run_order (n INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(30));");
        // eight inserts, one in a subfolder with .SQL, each recording when it ran
        String expected = "n\tname";
        for(int i = 2; i <= 9; i++) {
            // With i = 5 the script sits in a subfolder with an upper-case extension, and its name
            // still sorts between 04 and 06.
            String name = i == 5 ? "05_dir/insert.SQL" : "0" + i + "_insert.sql";
            write(root, "src/main/sql/" + name, "INSERT INTO run_order (name) VALUES ('" + name + "');");
            // Row n is i - 1 because 01_create runs first: i = 2 gives row 1.
            expected += "\n" + (i - 1) + "\t" + name;
        }
        // Sorts first but is not a .sql file, so no 'txt' row may appear.
        write(root, "src/main/sql/00_notes.txt", "INSERT INTO run_order (name) VALUES ('txt');");

        assertEquals(0, start(root));
        // The second run must give the same rows: cleanup drops the table, so the ids start at 1
        // again.
        assertEquals(0, start(root));

        File select = write(root, "select.sql", "SELECT n, name FROM run_order ORDER BY n;");
        assertEquals(expected, executeScript(select.getAbsolutePath()));
    }

    @Test
    public void errorsAreReportedAndMissingSettingsStopTheRun() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Stderr is captured here and restored in the finally block, even if the call throws.
        System.setErr(new PrintStream(err, true));
        try {
            executeScript(temp.getRoot() + "/missing.sql");
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString(), err.toString().contains("exit value = 1"));
        assertTrue(err.toString(), err.toString().contains("error message = ERROR"));
        assertTrue(err.toString(), err.toString().contains("missing.sql"));

        File root = temp.newFolder();
        write(root, "src/main/sql/a.sql", "SELECT 1;");
        // This root has no properties file, so the run must fail with FileNotFoundException and
        // must not print the masked password argument.
        assertNotEquals(0, start(root));
        String childErr = Files.readString(new File(root, "err.txt").toPath());
        assertTrue(childErr, childErr.contains("FileNotFoundException"));
        assertFalse(childErr, childErr.contains("--password=*****"));
    }
}
