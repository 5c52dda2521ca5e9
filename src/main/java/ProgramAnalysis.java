/*
 * Turns a fault-location file into suspicious-method records, attaches each one's flagged source
 * lines and the similar code a Searcher finds, then passes them to DependencyAnalysis, which
 * relates them to test cases. faultAnalysis must run before any get...Map method, since it is the
 * only place the four map fields are set and those getters iterate them. The static helpers each
 * parse a single Java file with JavaParser: finding a method's line range, rewriting a file in
 * printed form, running a one-file similarity search and collecting identifier keywords. main runs
 * faultAnalysis from command-line arguments and prints the signature-to-method map.
 */
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.Position;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class ProgramAnalysis {
    String workingDir; // /tmp/Jsoup-64
    String sourceDir; // /tmp/Jsoup-64/src/main/java
    String buildDir; // /tmp/Jsoup-64/target/classes

    /**
     * Keyed by method signature; set only by faultAnalysis from DependencyAnalysis, so it is null
     * until that call.
     */
    Map<String, SuspiciousMethod> signatureSuspiciousMethodMap;
    /**
     * Maps a list of suspicious method signatures to a list of test names; set only by
     * faultAnalysis.
     */
    Map<List<String>, List<String>> suspiciousMethodsToTestsMap;
    Map<Set<String>, Set<String>> relatedSuspiciousMethodsToTestsMap;

    /**
     * Maps a key to an ordered list of path steps, which getSuspiciousMethodsToTestPathsMap joins
     * with "->".
     */
    Map<String, List<String>> suspiciousMethodsToTestPathsMap;

    /**
     * Both roots are resolved under workingDir, so a working dir "/w" and source root
     * "src/main/java" give "/w/src/main/java".
     */
    public ProgramAnalysis(String workingDir, String sourceRootPath, String classRootPath) {
        this.workingDir = workingDir;
        this.sourceDir = Paths.get(workingDir, sourceRootPath).toString();
        this.buildDir = Paths.get(workingDir, classRootPath).toString();
    }

    /**
     * Renders the map as {"key":value,...}, where each value comes from
     * SuspiciousMethod.toString(); keys are written unescaped.
     */
    public String getSignatureSuspiciousMethodMap() {
        StringBuilder signatureMethodMap = new StringBuilder();
        signatureMethodMap.append("{");
        for (Map.Entry<String, SuspiciousMethod> entry : signatureSuspiciousMethodMap.entrySet()) {
            signatureMethodMap.append("\"");
            signatureMethodMap.append(entry.getKey());
            signatureMethodMap.append("\":");
            signatureMethodMap.append(entry.getValue().toString());
            signatureMethodMap.append(",");
        }
        // With an empty map only "{" exists, nothing is deleted, and the result is "{}".
        if(signatureMethodMap.lastIndexOf(",") != -1) {
            signatureMethodMap.deleteCharAt(signatureMethodMap.lastIndexOf(","));
        }
        signatureMethodMap.append("}");
        return signatureMethodMap.toString();
    }

    /**
     * Each value list becomes one quoted string, so ["t","a","b"] under key k renders as
     * "k":"t->a->b", and an empty list renders as "k":"".
     */
    public String getSuspiciousMethodsToTestPathsMap() {
        StringBuilder methodsToTestPathsMap = new StringBuilder();
        methodsToTestPathsMap.append("{");
        for (Map.Entry<String, List<String>> entry : suspiciousMethodsToTestPathsMap.entrySet()) {
            methodsToTestPathsMap.append("\"");
            methodsToTestPathsMap.append(entry.getKey());
            methodsToTestPathsMap.append("\":");
            methodsToTestPathsMap.append("\"");
            for (String path : entry.getValue()) {
                methodsToTestPathsMap.append(path);
                methodsToTestPathsMap.append("->");
            }
            // The isEmpty check is needed because, with no paths appended, lastIndexOf would find
            // an arrow in earlier text and cut it.
            int index = methodsToTestPathsMap.lastIndexOf("->");
            if (index != -1 && !entry.getValue().isEmpty()) {
                // Both deletions use the same index, because the second character of "->" shifts
                // into it after the first one is removed.
                methodsToTestPathsMap.deleteCharAt(index);
                methodsToTestPathsMap.deleteCharAt(index);
            }
            methodsToTestPathsMap.append("\"");
            methodsToTestPathsMap.append(",");
        }
        if(methodsToTestPathsMap.lastIndexOf(",") != -1) {
            methodsToTestPathsMap.deleteCharAt(methodsToTestPathsMap.lastIndexOf(","));
        }
        methodsToTestPathsMap.append("}");
        return methodsToTestPathsMap.toString();
    }

    /**
     * Produces text such as {("m1","m2"):["t1","t2"]}; keys are parenthesised groups, so the
     * result is not strict JSON.
     */
    public String getSuspiciousMethodsToTestsMap() {
        StringBuilder methodsToTestsMap = new StringBuilder();
        methodsToTestsMap.append("{");
        for (Map.Entry<List<String>, List<String>> entry : suspiciousMethodsToTestsMap.entrySet()) {
            methodsToTestsMap.append("(");
            for (String method : entry.getKey()) {
                methodsToTestsMap.append("\"");
                methodsToTestsMap.append(method);
                methodsToTestsMap.append("\"");
                methodsToTestsMap.append(",");
            }
            // Removes the comma after the last method in the key group.
            methodsToTestsMap.deleteCharAt(methodsToTestsMap.lastIndexOf(","));
            methodsToTestsMap.append("):");
            methodsToTestsMap.append("[");
            for (String method : entry.getValue()) {
                methodsToTestsMap.append("\"");
                methodsToTestsMap.append(method);
                methodsToTestsMap.append("\"");
                methodsToTestsMap.append(",");
            }
            // An empty test list leaves "[" as the last thing appended, so no comma is removed and
            // the output is "[]".
            if(entry.getValue().size() > 0) {
                methodsToTestsMap.deleteCharAt(methodsToTestsMap.lastIndexOf(","));
            }
            methodsToTestsMap.append("],");
        }
        if(methodsToTestsMap.lastIndexOf(",") != -1) {
            methodsToTestsMap.deleteCharAt(methodsToTestsMap.lastIndexOf(","));
        }
        methodsToTestsMap.append("}");
        return methodsToTestsMap.toString();
    }

    /**
     * Uses the same layout as getSuspiciousMethodsToTestsMap, but element order inside each group
     * follows the sets' iteration order.
     */
    public String getRelatedSuspiciousMethodsToTestsMap() {
        StringBuilder methodsToTestsMap = new StringBuilder();
        methodsToTestsMap.append("{");
        for (Map.Entry<Set<String>, Set<String>> entry : relatedSuspiciousMethodsToTestsMap.entrySet()) {
            methodsToTestsMap.append("(");
            for (String method : entry.getKey()) {
                methodsToTestsMap.append("\"");
                methodsToTestsMap.append(method);
                methodsToTestsMap.append("\"");
                methodsToTestsMap.append(",");
            }
            methodsToTestsMap.deleteCharAt(methodsToTestsMap.lastIndexOf(","));
            methodsToTestsMap.append("):");
            methodsToTestsMap.append("[");
            for (String method : entry.getValue()) {
                methodsToTestsMap.append("\"");
                methodsToTestsMap.append(method);
                methodsToTestsMap.append("\"");
                methodsToTestsMap.append(",");
            }
            if(entry.getValue().size() > 0) {
                methodsToTestsMap.deleteCharAt(methodsToTestsMap.lastIndexOf(","));
            }
            methodsToTestsMap.append("],");
        }
        if(methodsToTestsMap.lastIndexOf(",") != -1) {
            methodsToTestsMap.deleteCharAt(methodsToTestsMap.lastIndexOf(","));
        }
        methodsToTestsMap.append("}");
        return methodsToTestsMap.toString();
    }

    /**
     * Compares character by character and stops at the first mismatch, so the result can end in
     * the middle of a segment: "a.bc" and "a.bd" give "a.b". A null or empty input gives "".
     */
    public static String longestCommonPrefix(String str1, String str2) {
        if (str1 == null || str2 == null || str1.isEmpty() || str2.isEmpty()) {
            return "";
        }

        int minLength = Math.min(str1.length(), str2.length());
        StringBuilder commonPrefix = new StringBuilder();

        for (int i = 0; i < minLength; i++) {
            if (str1.charAt(i) == str2.charAt(i)) {
                commonPrefix.append(str1.charAt(i));
            } else {
                break;
            }
        }

        return commonPrefix.toString();
    }

    //  faultLocationFilePath: the file holding the test-suite-level fault localization results
    //  [Test Case Names]: each test-suite-level fault localization task has a test case name.
    //  testCaseNames: a list of test case names
    //  signatureSuspiciousMethodMap: method level fault localization results mapping: method signatures -> suspicious method object

    /*
    FaultLocationFilePath:
    org.jsoup.parser.Parser.parseFragment:402||126
    org.jsoup.parser.Parser.parse:43||178
    org.jsoup.parser.HtmlTreeBuilderState$5$2.process:1046||2
    org.jsoup.nodes.Element.before:698||6
     */
    public void faultAnalysis(String faultLocationFilePath, String[] testCaseNames, String testClassRootPath) {
        // The list keeps the order in which methods are first seen, and the map removes duplicates
        // by signature. The set holds each distinct source path, and every method is later
        // searched against all of them.
        List<SuspiciousMethod> suspiciousMethods = new ArrayList<>();
        HashMap<String, SuspiciousMethod> suspiciousMethodHashMap = new HashMap<>();
        Set<String> suspiciousFiles = new HashSet<>();

        Searcher searcher = new Searcher(sourceDir, buildDir);


        // Holds the running common prefix of the package names seen so far, which
        // DependencyAnalysis receives.
        String packagePrefix = "";
        try (BufferedReader br = new BufferedReader(new FileReader(faultLocationFilePath))) {
            String line;
            // Reading stops at the end of the file or at the first empty line; any lines after a
            // blank one are ignored.
            while ((line = br.readLine()) != null && !line.isEmpty()) {
                //  line: org.jsoup.parser.Parser.parseFragment:402||126
                // line: org.jsoup.parser.HtmlTreeBuilderState$5$2.process:1046||2
                //  line: org.jsoup.nodes.Element.before:698||6
                String[] locLines = line.split("\\|\\|");
                // Trace for "a.b.C.m:12||3": the split on "||" gives ["a.b.C.m:12","3"], the text
                // before ":" is "a.b.C.m", functionName becomes "m" and className becomes "a.b.C".
                String className =  locLines[0].split(":")[0];
                // split off the method name
                String[] parts = className.split("\\.");
                String functionName = parts[parts.length - 1];
                className = className.substring(0, className.lastIndexOf("."));

                // get package name
                String packageNamePrefix = "";
                // Takes the first two dot segments when className has at least two dots ("a.b.C"
                // gives "a.b"), otherwise the first segment.
                if(className.indexOf(".", className.indexOf(".") + 1) != -1) {
                    packageNamePrefix = className.substring(0, className.indexOf(".", className.indexOf(".") + 1));
                } else {
                    packageNamePrefix = className.substring(0, className.indexOf("."));
                }
                if(!packagePrefix.equals(packageNamePrefix)) {
                    // The first entry sets the prefix directly, because the list is still empty
                    // before its method is added. Later entries narrow it: "a.b" and "a.c" give
                    // "a.".
                    packagePrefix = suspiciousMethods.isEmpty() ? packageNamePrefix : longestCommonPrefix(packageNamePrefix, packagePrefix);
                }
                // manage inner class
                while(!(className.endsWith("$Gson$Types") || !className.contains("$"))) {
                    className = className.substring(0, className.lastIndexOf("$"));
                }
                // "a.b.C" becomes "a/b/C.java" on a '/' separator system, relative to sourceDir.
                String faultFilePath = className.replace(".", File.separator);
                faultFilePath += ".java";
                suspiciousFiles.add(sourceDir + File.separator + faultFilePath);
                // put all elements behind ":" into list
                List<Integer> locList = new ArrayList<>();
                // Only pieces that contain ":" add a line number. In the trace, [12] is collected
                // and the bare "3" is skipped, so at least one piece must carry a colon for get(0)
                // below.
                for (String locLine : locLines) {
                    if (locLine.contains(":")) {
                        locList.add(Integer.parseInt(locLine.trim().split(":")[1]));
                    }
                }
                // The first collected line number is passed to the constructor; the lineBegin,
                // lineEnd and signatureName fields used below are read from the new object.
                SuspiciousMethod suspiciousMethod = new SuspiciousMethod(
                        sourceDir + File.separator + faultFilePath,
                        functionName,
                        locList.get(0)
                );
                List<String> fileCodeList = new ArrayList<>();
                // The whole source file is re-read for every entry, even when the method was
                // already seen.
                try (BufferedReader reader = new BufferedReader(new FileReader(sourceDir + File.separator + faultFilePath))) {
                    String fileLine;
                    while ((fileLine = reader.readLine()) != null) {
                        fileCodeList.add(fileLine);
                    }
                }

                // A repeated signature reuses the stored object, so the lines from every entry for
                // one method accumulate on that single record.
                if(suspiciousMethodHashMap.get(suspiciousMethod.signatureName) != null) {
                    suspiciousMethod = suspiciousMethodHashMap.get(suspiciousMethod.signatureName);
                } else {
                    suspiciousMethods.add(suspiciousMethod);
                    suspiciousMethodHashMap.put(suspiciousMethod.signatureName, suspiciousMethod);
                }

                List<String> suspiciousLineCodes = suspiciousMethod.getSuspiciousLineCodes();
                List<Integer> suspiciousLines = suspiciousMethod.getSuspiciousLines();

                // Index i is 0-based, so the test keeps file lines lineBegin..lineEnd (1-based)
                // whose number is in locList, and quotes each matched source line.
                for(int i = 0; i < fileCodeList.size(); i++) {
                    if(i >= suspiciousMethod.lineBegin-1 && i < suspiciousMethod.lineEnd && locList.contains(i+1)) {
                        suspiciousLineCodes.add("\"" + fileCodeList.get(i) + "\"");
                    }
                }
                int lineBegin = suspiciousMethod.lineBegin;
                locList.replaceAll(x -> x - lineBegin + 1);
                suspiciousLines.addAll(locList);
                // Stores the path relative to sourceDir.
                suspiciousMethod.setSourcePath(faultFilePath);
            }
            // The search runs only after all entries are read, so each method is compared against
            // every suspicious file, not only those seen before it.
            List<String> suspiciousFileList = new ArrayList<>(suspiciousFiles);
            for (SuspiciousMethod suspiciousMethod : suspiciousMethods) {
                suspiciousMethod.setSimilarCodes(searcher.searchSimilarCodes(suspiciousMethod, suspiciousFileList));
            }

        } catch (IOException e) {
            // An IOException is only printed, so dependency analysis below still runs on the
            // methods collected before the failure.
            e.printStackTrace();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // Search failures are rethrown wrapped, which skips the dependency analysis.
            throw new RuntimeException(e);
        }
        try {
            // Test classes are looked up under workingDir joined with testClassRootPath.
            DependencyAnalysis dependencyAnalysis = new DependencyAnalysis(
                    packagePrefix,
                    buildDir, Paths.get(workingDir, testClassRootPath).toString(), testCaseNames);
            // Clustering runs before the related-map construction, and both run before the four
            // getters copy results into this object's fields.
            dependencyAnalysis.clusterSuspiciousMethods(suspiciousMethods);
            dependencyAnalysis.constructTestMethodRelatedMap();
            this.suspiciousMethodsToTestsMap = dependencyAnalysis.getSuspiciousMethodsToTestsMap();
            this.signatureSuspiciousMethodMap = dependencyAnalysis.getSignatureSuspiciousMethodMap();
            this.relatedSuspiciousMethodsToTestsMap = dependencyAnalysis.getRelatedSuspiciousMethodsToTestsMap();
            this.suspiciousMethodsToTestPathsMap = dependencyAnalysis.getSuspiciousMethodTestPathMap();
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * The package prefix is the first two segments of the first test name, so "a.b.CTest::m" gives
     * "a.b". The array must be non-empty, and that name needs at least two dots.
     */
    public List<String> getMethodsRelatedTests(String[] testCaseNames, String testClassRootPath, String[] methodSignatures) {
        String packagePrefix = testCaseNames[0]
                .substring(0, testCaseNames[0].indexOf(".", testCaseNames[0].indexOf(".") + 1));
        DependencyAnalysis dependencyAnalysis = new DependencyAnalysis(
                packagePrefix,
                buildDir, Paths.get(workingDir, testClassRootPath).toString(), testCaseNames);
        return dependencyAnalysis.getMethodsRelatedTests(methodSignatures);
    }

    private static String extractDisplayNameValue(AnnotationExpr annotation) {
        String annotationStr = annotation.toString();
        return annotationStr.replaceAll("@DisplayName\\(([\"'])(.*?)\\1\\)", "$2");
    }

    // getMethodPosition(String javaCode, String methodName, int inLine)
    // return line1, line2 (split by ",")
    public static String getMethodPosition(String javaCode, String methodName, int inLine) {
        // Returns "start,end" as 1-based lines, or "-1,-1" when parsing yields no tree or nothing
        // matches. With inLine -1 the last matching declaration wins; otherwise only a declaration
        // whose range covers inLine is taken.
        JavaParser parser = new JavaParser();
        ParseResult<CompilationUnit> cu = parser.parse(javaCode);
        Optional<CompilationUnit> optionalCompilationUnit = cu.getResult();
        if (!optionalCompilationUnit.isPresent()) {
            return "-1,-1";
        }
        CompilationUnit compilationUnit = optionalCompilationUnit.get();
        AtomicInteger startLine = new AtomicInteger(-1);
        AtomicInteger endLine = new AtomicInteger(-1);
        // Only methods found inside class or interface declarations are checked. A name can match
        // the identifier or a @DisplayName value.
        compilationUnit.findAll(ClassOrInterfaceDeclaration.class).forEach(c -> {
            c.findAll(MethodDeclaration.class).forEach(m -> {
                if (m.getName().getIdentifier().equals(methodName) && m.getBegin().isPresent()) {
                    if(inLine == -1) {
                        startLine.set(m.getBegin().get().line);
                        endLine.set(m.getEnd().get().line);
                    }
                    else if(m.getBegin().get().line <= inLine && m.getEnd().isPresent() &&
                            m.getEnd().get().line >= inLine) {
                        startLine.set(m.getBegin().get().line);
                        endLine.set(m.getEnd().get().line);
                    }
                }
                // deal with methods with "@DisplayName.."
                m.getAnnotationByName("DisplayName").ifPresent(displayName -> {
                    String displayNameValue = extractDisplayNameValue(displayName);
                    if (displayNameValue.equals(methodName) && m.getBegin().isPresent()) {
                        if(inLine == -1) {
                            startLine.set(m.getBegin().get().line);
                            endLine.set(m.getEnd().get().line);
                        }
                        else if(m.getBegin().get().line <= inLine && m.getEnd().isPresent() &&
                                m.getEnd().get().line >= inLine){
                            startLine.set(m.getBegin().get().line);
                            endLine.set(m.getEnd().get().line);
                        }
                    }
                });
            });
        });
        // Constructors are scanned after methods, so a matching constructor overwrites any method
        // match found above.
        compilationUnit.findAll(ClassOrInterfaceDeclaration.class).forEach(c -> {
            c.findAll(ConstructorDeclaration.class).forEach(m -> {
                if (m.getName().getIdentifier().equals(methodName) && m.getBegin().isPresent()) {
                    if(inLine == -1) {
                        startLine.set(m.getBegin().get().line);
                        endLine.set(m.getEnd().get().line);
                    }
                    else if(m.getBegin().get().line <= inLine && m.getEnd().isPresent() &&
                            m.getEnd().get().line >= inLine) {
                        startLine.set(m.getBegin().get().line);
                        endLine.set(m.getEnd().get().line);
                    }
                }
                // deal with methods with "@DisplayName.."
                m.getAnnotationByName("DisplayName").ifPresent(displayName -> {
                    String displayNameValue = extractDisplayNameValue(displayName);
                    if (displayNameValue.equals(methodName) && m.getBegin().isPresent()) {
                        if(inLine == -1) {
                            startLine.set(m.getBegin().get().line);
                            endLine.set(m.getEnd().get().line);
                        }
                        else if(m.getBegin().get().line <= inLine && m.getEnd().isPresent() &&
                                m.getEnd().get().line >= inLine){
                            startLine.set(m.getBegin().get().line);
                            endLine.set(m.getEnd().get().line);
                        }
                    }
                });
            });
        });
        // Both values come from the same matching declaration, because each match sets start and
        // end together.
        return startLine.get() + "," + endLine.get();
    }

    /**
     * Writes the parser's printed form of the file to targetFilePath. If parsing yields no tree,
     * the target is still created, but it is left empty.
     */
    public static void formatFile(String filePath, String targetFilePath) throws IOException {
        JavaParser parser = new JavaParser();
        ParseResult<CompilationUnit> cu = parser.parse(new File(filePath));
        FileWriter writer = new FileWriter(targetFilePath);
        if (cu.getResult().isPresent()) {
            writer.write(cu.getResult().get().toString());
        }
        writer.close();
    }

    /**
     * Wraps a single method in a SuspiciousMethod and searches only its own file, returning the
     * result's toString() form.
     */
    public static String searchSimilarMethod(
            String suspiciousFilePath, String suspiciousMethodName, int suspiciousLine,
            String projectSourceRoot, String projectClassRoot)
            throws FileNotFoundException, ExecutionException, InterruptedException {
        SuspiciousMethod suspiciousMethod = new SuspiciousMethod(suspiciousFilePath, suspiciousMethodName, suspiciousLine);
        Searcher searcher = new Searcher(projectSourceRoot, projectClassRoot);
        List<String> suspiciousFiles = new ArrayList<>();
        suspiciousFiles.add(suspiciousFilePath);
        return searcher.searchSimilarCodes(suspiciousMethod, suspiciousFiles).toString();
    }

    /**
     * Collects the names of classes, methods, parameters and variables, plus parameter and return
     * types. The set removes duplicates, and listed common tokens are dropped. Returns up to the
     * first 100 in sorted order, formatted as "[a, b, ...]".
     */
    public static String signaturesMining(String filePath) throws FileNotFoundException {
        // Create a set of common tokens to exclude from the result
        Set<String> COMMON_TOKENS = new HashSet<>(Arrays.asList("i", "j", "k", "result", "obj", "temp", "value",
                "index", "count", "size", "that", "name", "equal", "array", "errMsg", "void", "List", "boolean",
                "int", "float", "double", "String", "Object"));
        JavaParser parser = new JavaParser();
        ParseResult<CompilationUnit> cu = parser.parse(new File(filePath));
        StringBuilder signatures = new StringBuilder("Method Signatures: [");
        // keywords
        Set<String> keywords = new HashSet<>();
        try {
            CompilationUnit csu = parser.parse(new File(filePath)).getResult().get();

            // Extract keywords and identifiers
            csu.findAll(ClassOrInterfaceDeclaration.class).forEach(classDecl -> keywords.add(classDecl.getNameAsString()));
            // Type strings are added as written, so generic types such as "List<String>" stay
            // whole and are not matched by "List" in the exclusion set.
            csu.findAll(MethodDeclaration.class).forEach(method -> {
                keywords.add(method.getNameAsString());
                method.getParameters().forEach(param -> {
                    keywords.add(param.getNameAsString());
                    keywords.add(param.getType().asString());
                });
                keywords.add(method.getType().asString());
            });
            csu.findAll(VariableDeclarator.class).forEach(var -> keywords.add(var.getNameAsString()));

            // Sorting is by natural String order, so uppercase names come before lowercase ones.
            List<String> filteredKeywords = keywords.stream()
                    .filter(keyword -> !COMMON_TOKENS.contains(keyword))
                    .sorted()
                    .collect(Collectors.toList());
            return filteredKeywords.subList(0, Math.min(100, filteredKeywords.size())).toString();
        } catch (IOException e) {
            e.printStackTrace();
            // On an IOException inside the try, returns whatever keywords were gathered so far,
            // unfiltered and unsorted.
            return keywords.toString();
        }
    }


    /**
     * Without arguments the built-in defaults are used. Otherwise args[0] is the working
     * directory, args[1] is the fault-location file and every further argument is a test case
     * name.
     */
    public static void main(String[] args) throws IOException, ExecutionException, InterruptedException {
        String faultLocationFilePath = "../datasets/defects4jv2/fault_location/groundtruth/jsoup/64";
        List<String> testCaseNames = new ArrayList<>();
        testCaseNames.add("org.jsoup.parser.HtmlParserTest::handlesKnownEmptyStyle");

        String workingDir = "/tmp/Jsoup-64";
        if (args.length > 0) {
            workingDir = args[0];
            faultLocationFilePath = args[1];
            testCaseNames = Arrays.asList(args).subList(2, args.length);
        }
        String sourceRootPath = "src/main/java"; // /tmp/Jsoup-64/src/main/java
        String classRootPath = "target/classes"; // /tmp/Jsoup-64/target/classes
        String testClassRootPath = "target/test-classes"; // /tmp/Jsoup-64/target/test-classes

        ProgramAnalysis programAnalysis = new ProgramAnalysis(workingDir, sourceRootPath, classRootPath);
        // The result is printed as the signature-to-method map, which is available only after
        // faultAnalysis has returned.
        programAnalysis.faultAnalysis(faultLocationFilePath, testCaseNames.toArray(new String[1]), testClassRootPath);
        System.out.println(programAnalysis.getSignatureSuspiciousMethodMap());
    }


}
