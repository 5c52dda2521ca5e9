/*
 * Finds methods or constructors in a Java source tree that resemble a given suspicious method, and
 * returns the printed source of up to five best matches. searchSimilarCodes first keeps the .java
 * files under projectRoot that contain at least one keyword and are not in the skip list, then
 * parses each kept file on a thread pool. Each candidate's score is the mean of a global score
 * (1.0 when the two type hierarchies share a name, otherwise a weighted Jaccard overlap of package
 * segments and camel-case class-name words) and a local Jaccard overlap of code tokens. Candidates
 * under the threshold are dropped, and the per-file results are merged, sorted by descending score
 * and cut to topN. Every parsing task sets StaticJavaParser's static configuration, which all
 * threads share.
 */
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.comments.Comment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class Searcher {
    /**
     * Example: a global score of 0.6 and a local score of 0.5 average to exactly 0.55, which is
     * kept because the test is >=.
     */
    private static final double SIMILARITY_THRESHOLD = 0.55; // 全局与局部相似度均值的阈值
    /**
     * Weight of package-segment similarity in calculateGlobalSimilarity; mu2 weights class-name
     * similarity, and with both at 0.5 the global score is their plain mean in the range 0 to 1.
     */
    double mu1 = 0.5;
    double mu2 = 0.5;
    /**
     * Largest number of matches searchSimilarCodes returns.
     */
    int topN = 5;
    Path projectRoot;
    /**
     * Root of compiled .class files, read only by getClassHierarchyFromBytecode.
     */
    Path classRoot;

    public Searcher(String projectRoot, String classRoot) {
        this.projectRoot = Paths.get(projectRoot);
        this.classRoot = Paths.get(classRoot);
    }

    /**
     * Returns the printed declarations of the best-scoring candidates, highest score first, or an
     * empty list when no file passes the keyword filter or no candidate reaches the threshold.
     * Identical text from different files stays as separate entries, because the per-file maps are
     * appended to a list rather than merged by key.
     */
    public List<String> searchSimilarCodes(SuspiciousMethod suspiciousMethod, List<String> suspiciousFiles) throws ExecutionException, InterruptedException {
        List<Path> filteredFiles = filterFilesByKeywords(projectRoot, suspiciousMethod.keywords, suspiciousFiles);
        // One worker per available processor, and one submitted task per filtered file.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        List<Future<Map<String, Double>>> futures = new ArrayList<>();
        List<Map.Entry<String, Double>> methodSimilarityList = new ArrayList<>();
        for (Path path : filteredFiles) {
            futures.add(executor.submit(() -> searchFileForSimilarMethods(path, suspiciousMethod)));
        }
        // get() blocks in submission order, and an exception escaping a task is rethrown here as
        // ExecutionException.
        for (Future<Map<String, Double>> future : futures) {
            Map<String, Double> methodMap = future.get();
            methodSimilarityList.addAll(methodMap.entrySet());
        }
        // Called only after every future has completed, so no task is cut off.
        executor.shutdown();

        // Descending by score. List.sort is stable, so tied entries keep their file order,
        // although order within one file follows HashMap iteration.
        methodSimilarityList.sort((entry1, entry2) -> Double.compare(entry2.getValue(), entry1.getValue()));

        List<String> topMethods = new ArrayList<>();
        // When fewer than topN entries exist, all of them are returned.
        for (int i = 0; i < Math.min(topN, methodSimilarityList.size()); i++) {  // Select top N
            topMethods.add(methodSimilarityList.get(i).getKey());
        }

        return topMethods;
    }


    /**
     * Maps each matching declaration's printed text, without annotations and comments, to its
     * score. Identical text within one file collapses to one key, and a later put overwrites the
     * earlier score.
     */
    private Map<String, Double> searchFileForSimilarMethods(Path path, SuspiciousMethod suspiciousMethod) {
        Map<String, Double> methodSimilarityMap = new HashMap<>();
        try {
            ParserConfiguration configuration = new ParserConfiguration();
            // With no symbol resolver, parsing is syntax-only, so type names are compared exactly
            // as they are written.
            configuration.setSymbolResolver(null);
            StaticJavaParser.setConfiguration(configuration);
            CompilationUnit compilationUnit = StaticJavaParser.parse(path);
            if (compilationUnit != null) {
                String curPackageName = "";
                // Without a package declaration the name stays empty, which splits to a single
                // empty segment in calculateGlobalSimilarity.
                if (compilationUnit.getPackageDeclaration().isPresent())
                    curPackageName = String.valueOf(compilationUnit.getPackageDeclaration().get().getName());
                // 两个意图：第一，直接检索规范中规定的类名、方法名、参数或者返回类型去进行检索；第二，检索经类名和包名扩展后的方法
                String finalPackageName = curPackageName;
                // Any mType other than "method" is treated as a constructor search.
                if (suspiciousMethod.mType.equals("method")) {
                    // findAll also returns nested classes, and c.findAll(MethodDeclaration)
                    // descends into them. A nested method is therefore scored once per enclosing
                    // class, and the map keeps the score from the last visit that reached the
                    // threshold.
                    compilationUnit.findAll(ClassOrInterfaceDeclaration.class).forEach(c -> {
                        double globalSimilarity = calculateGlobalSimilarity(c, suspiciousMethod, finalPackageName);
                        c.findAll(MethodDeclaration.class).forEach(m -> {  // 遍历所有Method
                            // Bodyless methods, such as abstract or interface methods, are
                            // skipped.
                            if (m.getBody().isPresent()) {
                                String returnType = m.getTypeAsString();  // 返回值类型
                                ArrayList<String> parameters = new ArrayList<>();
                                m.getParameters().forEach(param -> parameters.add(param.getType().asString()));  // 参数类型
                                List<String> codeTokenList = new ArrayList<>();
                                m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
                                // A candidate needs either the same return type and the same
                                // ordered parameter type strings, or the same name. Example:
                                // suspicious "int size()" matches "int count()" by signature and
                                // "long size(int)" by name.
                                if ((returnType.equals(suspiciousMethod.returnType) && parameters.equals(suspiciousMethod.arguments)) || Objects.equals(suspiciousMethod.methodName, m.getNameAsString())) {
                                    // Jaccard overlap of distinct token texts, so repetition and
                                    // order do not affect it.
                                    double localSimilarity = calculateSimilarity(suspiciousMethod.codeTokenList, codeTokenList);
                                    double similarity = (globalSimilarity + localSimilarity) / 2;
                                    if (similarity >= SIMILARITY_THRESHOLD) {
                                        // Annotations and comments are stripped from this file's
                                        // own parsed tree, so the printed key carries only the
                                        // declaration and its body.
                                        m.getAnnotations().clear();
                                        if (m.getComment().isPresent()) m.getComment().get().remove();
                                        m.getAllContainedComments().forEach(Comment::remove);
                                        methodSimilarityMap.put(String.valueOf(m), similarity);
                                    }
                                }
                            }
                        });
                    });
                } else {
                    compilationUnit.findAll(ClassOrInterfaceDeclaration.class).forEach(c -> {
                        double globalSimilarity = calculateGlobalSimilarity(c, suspiciousMethod, finalPackageName);
                        c.findAll(ConstructorDeclaration.class).forEach(m -> {
                            // A constructor body is a BlockStmt rather than an Optional, so this
                            // is a plain null test.
                            if (m.getBody() != null) {
                                ArrayList<String> parameters = new ArrayList<>();
                                m.getParameters().forEach(param -> parameters.add(param.getType().asString()));  // 参数类型
                                List<String> codeTokenList = new ArrayList<>();
                                m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
                                // Constructors match on parameter types alone, because they have
                                // no return type and their names follow the class.
                                if (parameters.equals(suspiciousMethod.arguments)) {
                                    double localSimilarity = calculateSimilarity(suspiciousMethod.codeTokenList, codeTokenList);
                                    double similarity = (globalSimilarity + localSimilarity) / 2;
                                    if (similarity >= SIMILARITY_THRESHOLD) {
                                        m.getAnnotations().clear();
                                        if (m.getComment().isPresent()) m.getComment().get().remove();
                                        m.getAllContainedComments().forEach(Comment::remove);
                                        methodSimilarityMap.put(String.valueOf(m), similarity);
                                    }
                                }
                            }
                        });
                    });
                }

                // Enum members are scanned only when the suspicious method's own declaring type is
                // an enum. The branches repeat the class logic with enum-based global scores.
                if (suspiciousMethod.classDecl instanceof EnumDeclaration) {
                    if (suspiciousMethod.mType.equals("method")) {
                        compilationUnit.findAll(EnumDeclaration.class).forEach(c -> {
                            double globalSimilarity = calculateGlobalSimilarity(c, suspiciousMethod, finalPackageName);
                            c.findAll(MethodDeclaration.class).forEach(m -> {  // 遍历所有Method
                                if (m.getBody().isPresent()) {
                                    String returnType = m.getTypeAsString();  // 返回值类型
                                    ArrayList<String> parameters = new ArrayList<>();
                                    m.getParameters().forEach(param -> parameters.add(param.getType().asString()));  // 参数类型
                                    List<String> codeTokenList = new ArrayList<>();
                                    m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
                                    if ((returnType.equals(suspiciousMethod.returnType) && parameters.equals(suspiciousMethod.arguments)) || Objects.equals(suspiciousMethod.methodName, m.getNameAsString())) {
                                        double localSimilarity = calculateSimilarity(suspiciousMethod.codeTokenList, codeTokenList);
                                        double similarity = (globalSimilarity + localSimilarity) / 2;
                                        if (similarity >= SIMILARITY_THRESHOLD) {
                                            m.getAnnotations().clear();
                                            if (m.getComment().isPresent()) m.getComment().get().remove();
                                            m.getAllContainedComments().forEach(Comment::remove);
                                            methodSimilarityMap.put(String.valueOf(m), similarity);
                                        }
                                    }
                                }
                            });
                        });
                    } else {
                        compilationUnit.findAll(EnumDeclaration.class).forEach(c -> {
                            double globalSimilarity = calculateGlobalSimilarity(c, suspiciousMethod, finalPackageName);
                            c.findAll(ConstructorDeclaration.class).forEach(m -> {
                                if (m.getBody() != null) {
                                    ArrayList<String> parameters = new ArrayList<>();
                                    m.getParameters().forEach(param -> parameters.add(param.getType().asString()));  // 参数类型
                                    List<String> codeTokenList = new ArrayList<>();
                                    m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
                                    if (parameters.equals(suspiciousMethod.arguments)) {
                                        double localSimilarity = calculateSimilarity(suspiciousMethod.codeTokenList, codeTokenList);
                                        double similarity = (globalSimilarity + localSimilarity) / 2;
                                        if (similarity >= SIMILARITY_THRESHOLD) {
                                            m.getAnnotations().clear();
                                            if (m.getComment().isPresent()) m.getComment().get().remove();
                                            m.getAllContainedComments().forEach(Comment::remove);
                                            methodSimilarityMap.put(String.valueOf(m), similarity);
                                        }
                                    }
                                }
                            });
                        });
                    }
                }
            }
        } catch (ParseProblemException e1) {
            // A parse failure is thrown before any entry is added, so the map returned here is
            // empty.
            return methodSimilarityMap;
        } catch (IOException | RuntimeException e) {
            // Other failures print a trace and return whatever entries were gathered before the
            // exception.
            e.printStackTrace();
        }

        return methodSimilarityMap;
    }

    /**
     * Walks up the parent chain and returns the nearest enclosing class or interface, stepping
     * past other node kinds such as enums or methods. A top-level class yields an empty result.
     */
    public static Optional<ClassOrInterfaceDeclaration> findOuterClass(ClassOrInterfaceDeclaration innerClass) {
        Node parentNode = innerClass.getParentNode().orElse(null);
        while (parentNode != null) {
            if (parentNode instanceof ClassOrInterfaceDeclaration) {
                // 找到外部类
                return Optional.of((ClassOrInterfaceDeclaration) parentNode);
            }
            parentNode = parentNode.getParentNode().orElse(null);
        }
        // 如果没有找到外部类，则返回空
        return Optional.empty();
    }

    /**
     * Starts a new word at each uppercase letter after the first character. Example:
     * "HttpURLConnection" gives Http, U, R, L, Connection, and "parseInt" gives parse, Int. Digits
     * and underscores stay inside words, and null or empty input gives an empty list.
     */
    public static List<String> splitCamelCase(String input) {
        List<String> words = new ArrayList<>();
        if (input == null || input.isEmpty()) {
            return words;
        }
        int start = 0;
        for (int i = 1; i < input.length(); i++) {
            if (Character.isUpperCase(input.charAt(i))) {
                words.add(input.substring(start, i));
                start = i;
            }
        }
        words.add(input.substring(start));
        return words;
    }

    /**
     * A record's set holds its name plus its implemented interfaces, because records can extend no
     * class.
     */
    private Set<String> getClassHierarchyFromSource(RecordDeclaration record) {
        Set<String> hierarchy = new HashSet<>();
        hierarchy.add(record.getNameAsString());

        // 获取实现的接口
        record.getImplementedTypes().forEach(type -> hierarchy.add(type.getNameAsString()));

        return hierarchy;
    }

    /**
     * Precondition: both c and suspiciousMethod.classDecl must be a class or interface, an enum or
     * a record, since any other node falls into the record cast and throws ClassCastException.
     * Example: packages org.a.util and org.a.io overlap 2 of 4 segments for 0.5, and StringUtils
     * against StringHelper overlap 1 of 3 words for about 0.333, giving 0.5*0.5 + 0.5*0.333 ≈
     * 0.417.
     */
    private double calculateGlobalSimilarity(Node c, SuspiciousMethod suspiciousMethod, String curPackageName) {
        Set<String> curClassHierarchy;
        String className = "";
        if (c instanceof ClassOrInterfaceDeclaration) {
            curClassHierarchy = getClassHierarchyFromSource((ClassOrInterfaceDeclaration) c);
            className = ((ClassOrInterfaceDeclaration) c).getName().getIdentifier();
        }
        else if (c instanceof EnumDeclaration) {
            curClassHierarchy = getClassHierarchyFromSource((EnumDeclaration) c);
            className = ((EnumDeclaration) c).getName().getIdentifier();
        }
        else {
            curClassHierarchy = getClassHierarchyFromSource((RecordDeclaration) c);
            className = ((RecordDeclaration) c).getName().getIdentifier();
        }
        Set<String> targetClassHierarchy = null;
        if (suspiciousMethod.classDecl instanceof ClassOrInterfaceDeclaration) {
            targetClassHierarchy = getClassHierarchyFromSource(((ClassOrInterfaceDeclaration) suspiciousMethod.classDecl));
        }
        else if (suspiciousMethod.classDecl instanceof EnumDeclaration) {
            targetClassHierarchy = getClassHierarchyFromSource(((EnumDeclaration) suspiciousMethod.classDecl));
        }
        else {
            targetClassHierarchy = getClassHierarchyFromSource(((RecordDeclaration) suspiciousMethod.classDecl));
        }

        // Source hierarchies hold simple names as written. Two types with the same name, or two
        // types that both implement Comparable, therefore count as related and score the full 1.0
        // regardless of package.
        if (areClassesRelated(curClassHierarchy, targetClassHierarchy)) {
            return 1.0;
        }

        // The pattern escapes the dot because String.split takes a regular expression.
        double packageSimilarity = calculateSimilarity(Arrays.asList(curPackageName.split("\\.")), Arrays.asList(suspiciousMethod.packageName.split("\\.")));
        double classNameSimilarity = calculateSimilarity(splitCamelCase(className), splitCamelCase(suspiciousMethod.className) );

        return mu1 * packageSimilarity + mu2 * classNameSimilarity;
    }
    /**
     * Only direct supertypes are collected, by simple name. For example, "extends
     * java.util.AbstractList<E>" contributes AbstractList.
     */
    private Set<String> getClassHierarchyFromSource(ClassOrInterfaceDeclaration cls) {
        Set<String> hierarchy = new HashSet<>();
        hierarchy.add(cls.getNameAsString());

        // 获取继承的父类列表
        cls.getExtendedTypes().forEach(type -> hierarchy.add(type.getNameAsString()));

        // 获取实现的接口列表
        cls.getImplementedTypes().forEach(type -> hierarchy.add(type.getNameAsString()));

        return hierarchy;
    }

    private Set<String> getClassHierarchyFromSource(EnumDeclaration enumDecl) {
        Set<String> hierarchy = new HashSet<>();
        hierarchy.add(enumDecl.getNameAsString());

        // 获取实现的接口
        enumDecl.getImplementedTypes().forEach(implementedType -> hierarchy.add(implementedType.getNameAsString()));

        return hierarchy;
    }

    /**
     * Unlike the source variants, this set holds fully qualified dotted names, taken from the
     * class file at classRoot/package/path/Name.class. A missing file or a read error yields an
     * empty or partial set.
     */
    private Set<String> getClassHierarchyFromBytecode(String packageName, String className) {
        Set<String> hierarchy = new HashSet<>();
        try {
            Path classFile = this.classRoot.resolve(packageName.replace('.', '/') + "/" + className + ".class");
            if (!Files.exists(classFile)) {
                return hierarchy;
            }

            try (InputStream is = Files.newInputStream(classFile)) {
                ClassReader reader = new ClassReader(is);
                // Only the class header is needed, so the skip flags avoid reading method code,
                // debug data and frames.
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        hierarchy.add(name.replace('/', '.'));
                        // java.lang.Object is left out so that it does not count as a shared
                        // supertype.
                        if (superName != null && !"java/lang/Object".equals(superName)) {
                            hierarchy.add(superName.replace('/', '.'));
                        }
                        if (interfaces != null) {
                            for (String iface : interfaces) {
                                hierarchy.add(iface.replace('/', '.'));
                            }
                        }
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException e) {
        }
        return hierarchy;
    }

    /**
     * True when the two sets share at least one name. Only the dotted spelling of Object is
     * removed, so a source set that names Object explicitly can still match another one.
     */
    private boolean areClassesRelated(Set<String> hierarchy1, Set<String> hierarchy2) {
        Set<String> common = new HashSet<>(hierarchy1);
        common.retainAll(hierarchy2);
        common.remove("java.lang.Object"); // Remove the common root class
        return !common.isEmpty();
    }

    /**
     * Jaccard index of the distinct elements. Example: [a, b, b] against [b, c] gives sets {a, b}
     * and {b, c}, so 1/3. Two empty lists give 0.0/0, which is NaN and fails every >= test.
     */
    private static double calculateSimilarity(List<String> s1, List<String> s2) {
        // 使用集合来计算交集
        Set<String> set1 = new HashSet<>(s1);
        Set<String> set2 = new HashSet<>(s2);

        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);

        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);

        return (double) intersection.size() / union.size();
    }

    /**
     * Keeps regular .java files whose whole text contains any keyword as a substring, read with
     * the platform default charset. An empty keyword set keeps no file.
     */
    private static List<Path> filterFilesByKeywords(Path root, Set<String> keywords, List<String> skipFiles) {
        List<Path> filteredFiles = new ArrayList<>();
        try {
            Files.walk(root)
                    .filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".java"))
                    .filter(path -> !skipFiles.contains(path.toString()))
                    .forEach(path -> {
                        try {
                            String content = new String(Files.readAllBytes(path));
                            for (String keyword : keywords) {
                                if (content.contains(keyword)) {
                                    filteredFiles.add(path);
                                    break;
                                }
                            }
                        } catch (IOException e) {
                            // An unreadable file is reported and left out, and the walk continues.
                            e.printStackTrace();
                        }
                    });
        } catch (IOException ignored) {
        }
        return filteredFiles;
    }
}
