/*
 * Checks how fault locations map to Soot method signatures across Java constructs, and how a
 * missing method is reported and left out of the result. Each case writes its own faults file and
 * analyses it with testAdd. Also checks SootInitUtils.isSameType, which matches a Soot type name
 * against a type as written in source.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir
    Path temp;

    /**
     * Each call overwrites the same faults file in the test's temporary directory, then returns
     * the fault-context map.
     */
    String analyse(String faultLocations) throws Exception {
        return SampleProject.analyse(Files.writeString(temp.resolve("faults"), faultLocations), "testAdd")
                .getSignatureSuspiciousMethodMap();
    }

    @Test
    void sootMethodOfConstructorNestedClassEnumConstantBodyAndRecord() throws Exception {
        String methods = analyse("com.example.calc.Calculator.Calculator:7\n"
                + "com.example.calc.Calculator$Memory.store:24\n"
                + "com.example.calc.Shapes$Circle$Center.shift:7||3\n"
                + "com.example.calc.Op.apply:11\n"
                + "com.example.calc.Point.sum:5\n");
        assertTrue(methods.contains("\"<com.example.calc.Calculator: void <init>(java.lang.String)>\":{"), methods);
        assertTrue(methods.contains("\"<com.example.calc.Calculator$Memory: void store(int)>\":{"), methods);
        assertTrue(methods.contains("\"<com.example.calc.Shapes$Circle$Center: int shift(int)>\":{"
                + "\"file_path\":\"com/example/calc/Shapes.java\", \"fault_method\":\"shift\", \"line_begin\":6, \"line_end\":8, \"fault_lines\":[2]"), methods);
        assertTrue(methods.contains("\"<com.example.calc.Op$2: int apply(int,int)>\":{"), methods);
        assertTrue(methods.contains("\"<com.example.calc.Point: int sum()>\":{"), methods);
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void methodMissingFromItsFileOrItsClassesIsReportedAndLeftOut() throws Throwable {
        // A lambda cannot assign a local variable, so the result goes through a one-element array.
        String[] methods = new String[1];
        String printed = SampleProject.printedBy(() -> methods[0] = analyse("com.example.calc.Operations.missing:3\n"
                + "com.example.calc.Shapes$1Factor.times:15\ncom.example.calc.Calculator.add:11\n"));
        assertTrue(printed.contains("Failed to init method."), printed);
        // a local class is not one of the numbered classes Shapes$1, Shapes$2...
        assertTrue(printed.contains("Failed to find initial method: Shapes int times[int x, int y]"), printed);
        assertTrue(methods[0].startsWith("{\"<com.example.calc.Calculator: int add(int,int)>\":{"), methods[0]);
        assertFalse(methods[0].contains("missing") || methods[0].contains("times"), methods[0]);
    }

    @Test
    void isSameType() {
        // Generic arguments are ignored, varargs match arrays, and $ matches a dot in nested
        // names. Single-letter type names match Object and Map, while different types or
        // primitives stay apart.
        assertTrue(SootInitUtils.isSameType("java.util.List", "List<String>"));
        assertTrue(SootInitUtils.isSameType("java.lang.String[]", "String..."));
        assertTrue(SootInitUtils.isSameType("com.example.calc.Calculator$Memory", "Calculator.Memory"));
        assertTrue(SootInitUtils.isSameType("java.lang.Object", "T"));
        assertTrue(SootInitUtils.isSameType("java.lang.Object[]", "T..."));
        assertTrue(SootInitUtils.isSameType("java.util.Map", "M"));
        assertFalse(SootInitUtils.isSameType("int", "long"));
        assertFalse(SootInitUtils.isSameType("java.util.Set", "List<String>"));
    }
}
