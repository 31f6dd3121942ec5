/*
 * Loads MySQL connection settings from a properties file, then runs each .sql file found under a
 * cleanup folder and then under a main folder through the mysql command-line client, one process
 * per script. getFileNames walks a folder depth-first in sorted order and collects absolute paths
 * with forward slashes. main passes each path to executeScript, which starts the client with a
 * source command and, when messages are on, echoes stdout and reports stderr on a non-zero exit.
 */
package rennedor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;

public class RunSqlScript {
    /**
     * Reassigned by every getFileNames call, including recursive ones; each call reads it once,
     * right after setting it, so the reassignments do not interfere.
     */
    private static FileFilter fileFilter;

    private static final String CLEANUP_SCRIPTS_PATH = "src/test/sql";

    private static final String SCRIPTS_PATH = "src/main/sql";

    private static final String PROPERTIES_PATH = "src/test/resources/com/dyulok/dewa/project.properties";

    public static void main(String args[])
    {
        Properties prop = new Properties();

        try {
            File file = new File(PROPERTIES_PATH);
            file.setReadable(true);
            try (FileInputStream in = new FileInputStream(file)) {
                prop.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable properties file stops the run before any script executes.
            throw new RuntimeException(e);
        }

        List<String> fileNames = null;
        File directory;

        directory = new File(CLEANUP_SCRIPTS_PATH);
        fileNames = new ArrayList<String>();
        getFileNames(directory, fileNames);
        // Scripts run in name order, each folder's entries sorted before they are read.
        for(String cleanupScript : fileNames) {
            // A failing script is only printed by executeScript, so the loop moves on to the next
            // one.
            executeScript(prop.getProperty("jdbc.mysql.databasename"), prop.getProperty("jdbc.mysql.username")
                , prop.getProperty("jdbc.mysql.password"), cleanupScript, true);
        }


        // Main scripts start only after every cleanup process has been waited for, because
        // showMessages is true above.
        directory = new File(SCRIPTS_PATH);
        fileNames = new ArrayList<String>();
        getFileNames(directory, fileNames);
        for(String script : fileNames) {
            executeScript(prop.getProperty("jdbc.mysql.databasename"), prop.getProperty("jdbc.mysql.username")
                , prop.getProperty("jdbc.mysql.password"), script, true);
        }
    }

    public static String executeScript(String database, String user, String pass, String file, boolean showMessages)
    {
        String output = null;
        try {
            // Passing an array keeps each argument whole, so a path with spaces still reaches
            // mysql inside the single "-e" value.
            String[] command = {
                "mysql",
                database,
                "--user=" + user,
                "--password=" + pass,
                "-e",
                "source " + file
            };

            // the password argument is masked in the printed command line
            System.err.println(command[0] + " " + command[1] + " " + command[2] + " --password=***** " + command[4] + " " + command[5]);

            Process p = Runtime.getRuntime().exec(command);
            // With showMessages false the process is neither read nor waited for, and the method
            // returns null at once.
            if(showMessages) {
                // stderr is read on its own thread while stdout is read below, so mysql never blocks
                // on a full stderr pipe
                CompletableFuture<String> errors = CompletableFuture.supplyAsync(() -> {
                    try (Scanner scanner = new Scanner(p.getErrorStream())) {
                        // The "\\A" delimiter makes next() return the whole stream as one token;
                        // on an empty stream next() throws, and the join below rethrows it
                        // wrapped, landing in the outer catch.
                        return scanner.useDelimiter("\\A").next();
                    }
                });
                InputStream in = p.getInputStream();
                InputStreamReader iReader = new InputStreamReader(in);
                BufferedReader bReader = new BufferedReader(iReader);
                String row;
                List<String> rows = new ArrayList<String>();
                while ((row = bReader.readLine()) !=null) {
                    System.out.println(row);
                    rows.add(row);
                }
                bReader.close();
                // Rejoining with "\n" drops the final line break: rows "a" and "b" give "a\nb".
                output = String.join("\n", rows);
                try {
                    // Reached only after stdout ends; stderr is joined only for a non-zero exit
                    // code.
                    if(p.waitFor() != 0) {
                        String errorMessage = errors.join();
                        System.err.println("exit value = " + p.exitValue());
                        System.err.println("error message = " + errorMessage);
                    }
                } catch (InterruptedException e){
                    System.err.println(e);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when messages are off or when anything above threw.
        return output;
    }

    private static void getFileNames(File directory, List<String> fileNames)
    {
        // accepts directories (for recursion) and .sql/.SQL files
        fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                if(file.isDirectory()) {
                    return true;
                }
                String fileName = file.getName();

                // The match is case-sensitive for just these two spellings, so "x.Sql" is skipped.
                if(!fileName.endsWith(".sql") && !fileName.endsWith(".SQL")){
                    return false;
                }
                return true;
            }
        };

        File[] files = directory.listFiles(fileFilter);
        // listFiles gives null when the path is not a readable directory, so a missing folder adds
        // nothing.
        if (files == null) {
            return;
        }
        // Files sort by pathname text, so "10_a.sql" comes before "2_b.sql".
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if(files[i].isFile()) {
                // Backslashes become forward slashes, e.g. C:\db\a.sql becomes C:/db/a.sql, the
                // form handed to the source command.
                fileNames.add(files[i].getAbsolutePath().replaceAll("\\\\",  "/"));
                files[i].setExecutable(true);
            }
            if(files[i].isDirectory()) {
                // A subfolder's scripts are inserted at its sorted position, ahead of later
                // siblings.
                getFileNames(files[i], fileNames);
            }
        }
    }
}
