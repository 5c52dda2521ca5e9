/*
 * Checks ProgramAnalysis against the compiled sample project. One shared analysis of faults.txt
 * with testAdd and testDivide is built once, and its string maps of fault context, method clusters
 * and call paths are searched for expected fragments. Other tests call the static helpers for
 * method positions, formatting, similar methods and identifier mining, and run main with its
 * console output captured. Tests that build their own analysis reset Soot's global state first.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramAnalysisTest {
    static final String ADD = "<com.example.calc.Calculator: int add(int,int)>";
    static final String RECORD = "<com.example.calc.Operations: int record(int,int)>";
    static final String DIVIDE = "<com.example.calc.Calculator: int divide(int,int)>";
    static final String ADD_CONTEXT = "\"" + ADD + "\":{\"file_path\":\"com/example/calc/Calculator.java\", "
            + "\"fault_method\":\"add\", \"line_begin\":10, \"line_end\":13, \"fault_lines\":[2, 3], "
            + "\"fault_line_codes\":['\"        int sum = a + b;\"','\"        return Operations.record(a, b);\"'], "
            + "\"similar_methods\":[]}";
    /**
     * Set once in analyse and then only read by the tests.
     */
    static Path dir;
    static ProgramAnalysis analysis;

    /**
     * Runs once before all tests, so the sample is compiled and analysed a single time.
     */
    @BeforeAll
    static void analyse() throws Exception {
        dir = SampleProject.dir();
        analysis = SampleProject.analyse(dir.resolve("faults.txt"), "testAdd", "testDivide");
    }

    /**
     * Cluster entry as it appears in the maps: a parenthesised tuple of two method signatures
     * followed by the list holding testAdd.
     */
    static String group(String first, String second) {
        return "(\"" + first + "\",\"" + second + "\"):[\"" + SampleProject.TEST + "testAdd\"]";
    }

    @Test
    void faultContext() {
        String methods = analysis.getSignatureSuspiciousMethodMap();
        assertTrue(methods.contains(ADD_CONTEXT), methods);
        // the quotes of a char literal are swapped for the marker
        assertTrue(methods.contains("\"" + DIVIDE + "\":{\"file_path\":\"com/example/calc/Calculator.java\", "
                + "\"fault_method\":\"divide\", \"line_begin\":15, \"line_end\":18, \"fault_lines\":[2], "
                + "\"fault_line_codes\":['\"        char symbol = irnlgkjidl/irnlgkjidl;\"']"), methods);
        assertTrue(methods.contains("\"" + RECORD + "\":{\"file_path\":\"com/example/calc/Operations.java\""), methods);

        String clusters = analysis.getRelatedSuspiciousMethodsToTestsMap();
        // The order of the pair inside the tuple is not fixed, so either order is accepted.
        assertTrue(clusters.contains(group(ADD, RECORD)) || clusters.contains(group(RECORD, ADD)), clusters);
        assertTrue(clusters.contains("(\"" + DIVIDE + "\"):[\"" + SampleProject.TEST + "testDivide\"]"), clusters);

        // A path runs from the test through each call to the method, with each step named
        // Class#method(params) and the steps joined by ->; record is reached via add.
        String paths = analysis.getSuspiciousMethodsToTestPathsMap();
        assertTrue(paths.contains("\"" + RECORD
                + "\":\"CalculatorTest#testAdd()->Calculator#add(int, int)->Operations#record(int, int)\""), paths);
        assertTrue(paths.contains("\"" + DIVIDE + "\":\"CalculatorTest#testDivide()->Calculator#divide(int, int)\""),
                paths);
    }

    @Test
    void suspiciousMethodsToTests(@TempDir Path temp) throws Exception {
        String tests = analysis.getSuspiciousMethodsToTestsMap();
        assertTrue(tests.contains(group(ADD, RECORD)) || tests.contains(group(RECORD, ADD)), tests);
        assertTrue(tests.contains("(\"" + DIVIDE + "\"):[\"" + SampleProject.TEST + "testDivide\"]"), tests);

        // testRun reaches divide only through org.lib.Runner, outside the faults' package com.example
        Path divide = Files.writeString(temp.resolve("faults"), "com.example.calc.Calculator.divide:16\n");
        // With divide as the only fault and testRun as the only test, nothing is kept and the map
        // prints as {}.
        assertEquals("{}", SampleProject.analyse(divide, "testRun").getSuspiciousMethodsToTestsMap());
    }

    @Test
    void methodsRelatedTests() {
        // Soot keeps global state; resetting it keeps this analysis from seeing classes loaded by
        // earlier ones.
        soot.G.reset();
        // A test name may be a display name or carry a bracketed suffix: "stores in memory" is
        // testMemory, the only test calling store, and testAdd[1] is testAdd, which reaches
        // record.
        String[] tests = {SampleProject.TEST + "stores in memory", SampleProject.TEST + "testAdd[1]",
                SampleProject.TEST + "testDivide"};
        List<String> related = new ProgramAnalysis(dir.toString(), "src/main/java", "target/classes")
                .getMethodsRelatedTests(tests, "target/test-classes",
                        new String[] {RECORD, "<com.example.calc.Calculator$Memory: void store(int)>"});
        // testDivide reaches neither record nor store, so only the first two names come back, in
        // input order.
        assertEquals(List.of(tests[0], tests[1]), related);
    }

    @Test
    void methodPosition() throws Exception {
        String code = Files.readString(SampleProject.file("Calculator.java"));
        // Given a line inside a method, the method's first and last file lines come back as
        // "begin,end". A constructor is found by its class name, and an unknown name gives -1,-1.
        assertEquals("10,13", ProgramAnalysis.getMethodPosition(code, "add", 11));
        assertEquals("6,8", ProgramAnalysis.getMethodPosition(code, "Calculator", 7));
        assertEquals("-1,-1", ProgramAnalysis.getMethodPosition(code, "missing", 11));
    }

    @Test
    void formatFile(@TempDir Path temp) throws Exception {
        Path source = Files.writeString(temp.resolve("A.java"), "class A{int f(){return 1;}}");
        // Reads A.java and writes the reformatted code to B.java: one member per line, four-space
        // indents and a blank line after the class opening.
        ProgramAnalysis.formatFile(source.toString(), temp.resolve("B.java").toString());
        assertEquals("class A {\n\n    int f() {\n        return 1;\n    }\n}\n", Files.readString(temp.resolve("B.java")));
    }

    @Test
    void searchSimilarMethod() throws Exception {
        String similar = ProgramAnalysis.searchSimilarMethod(SampleProject.file("Calculator.java").toString(), "add", 11,
                dir.resolve("src/main/java").toString(), dir.resolve("target/classes").toString());
        assertEquals("[public static int record(int a, int b) {\n    count++;\n    int sum = a + b;\n    return sum;\n}]",
                similar);
    }

    @Test
    void signaturesMining() throws Exception {
        // Identifiers from the file come back sorted and without repeats, so a and b appear once
        // even though add and divide both declare them.
        assertEquals("[Calculator, Memory, a, add, b, divide, store, stored, sum, symbol]",
                ProgramAnalysis.signaturesMining(SampleProject.file("Calculator.java").toString()));
    }

    @Test
    void mainPrintsTheMapForTheGivenProject() throws Throwable {
        soot.G.reset();
        // main takes the project directory, the faults file and the test names, and prints the
        // same map the getter returns.
        String printed = SampleProject.printedBy(() -> ProgramAnalysis.main(new String[] {dir.toString(),
                dir.resolve("faults.txt").toString(), SampleProject.TEST + "testAdd", SampleProject.TEST + "testDivide"}));
        assertTrue(printed.contains(ADD_CONTEXT), printed);
    }
}
