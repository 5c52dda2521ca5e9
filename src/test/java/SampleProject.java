/*
 * Sets up the sample project shared by the tests and runs the analysis on it. dir copies and
 * compiles the sample once per JVM, guarded by a flag and synchronization. file only resolves a
 * path under DIR and relies on dir having run first. analyse and printedBy wrap a fresh analysis
 * and console capture.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.function.Executable;

// Copies the sample project under src/test/sample to target/sample and compiles it there,
// its sources in src/main/java beside target/classes and target/test-classes.
final class SampleProject {
    static final Path DIR = Paths.get("target", "sample").toAbsolutePath();
    /**
     * Prefix that joins the test class name and a method name with ::, the form in which the
     * analysis receives test names.
     */
    static final String TEST = "com.example.calc.CalculatorTest::";
    /**
     * Set only after both compiles succeed, so a failed compile is tried again on the next call.
     */
    private static boolean compiled;

    static synchronized Path dir() throws IOException {
        if (!compiled) {
            Path source = Paths.get("src", "test", "sample");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // Keeps the path below src/test/sample, so src/main/java/... lands at
                    // target/sample/src/main/java/...
                    Path copy = DIR.resolve(source.relativize(file));
                    Files.createDirectories(copy.getParent());
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Main sources compile first because the test compile puts target/classes on its class
            // path.
            compile("src/main/java", "target/classes");
            compile("src/test/java", "target/test-classes");
            compiled = true;
        }
        return DIR;
    }

    // a fresh Soot, then faultAnalysis on the sample project as a caller runs it
    static ProgramAnalysis analyse(Path faultLocationFile, String... testMethods) throws IOException {
        String[] tests = new String[testMethods.length];
        for (int i = 0; i < tests.length; i++) {
            tests[i] = TEST + testMethods[i];
        }
        // Soot's global state is cleared so this run does not reuse classes or options from an
        // earlier analysis.
        soot.G.reset();
        ProgramAnalysis analysis = new ProgramAnalysis(dir().toString(), "src/main/java", "target/classes");
        analysis.faultAnalysis(faultLocationFile.toString(), tests, "target/test-classes");
        return analysis;
    }

    // what the call prints on System.out
    static String printedBy(Executable call) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            call.execute();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static Path file(String name) {
        return DIR.resolve("src/main/java/com/example/calc").resolve(name);
    }

    private static void compile(String sourceRoot, String classRoot) throws IOException {
        // -g keeps debug information such as line numbers in the class files. The JVM's own class
        // path is added so the sample test's JUnit import resolves.
        List<String> args = new ArrayList<>(List.of("-g", "-d", DIR.resolve(classRoot).toString(), "-cp",
                DIR.resolve("target/classes") + File.pathSeparator + System.getProperty("java.class.path")));
        try (Stream<Path> files = Files.walk(DIR.resolve(sourceRoot))) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> args.add(f.toString()));
        }
        // Null streams mean the standard console is used; any nonzero result means a compile
        // error.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("sample project does not compile: " + sourceRoot);
        }
    }
}
