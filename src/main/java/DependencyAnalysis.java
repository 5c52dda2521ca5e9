/*
 * Groups suspicious methods with the tests that reach them, using a Soot call graph whose entry
 * points are the debug tests plus the suspicious methods. The constructor must run first: it sets
 * up Soot, the shared package prefix and the test lookup maps. Then either
 * dependencyAnalysisWithSuspiciousMethods or clusterSuspiciousMethods loads the targets into
 * sootMethods, rebuilds callGraph, and fills the test maps and the path map the getters return.
 * Reachability uses breadth-first searches that stop expanding at methods outside the project
 * package. The path map comes from a depth-first search that keeps one call chain per reached
 * target. Clustering joins suspicious methods into connected components when one transitively
 * calls another, and assigns tests to each component.
 */
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import soot.Scene;
import soot.SootMethod;
import soot.Type;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;

public class DependencyAnalysis {
    /**
     * Static, so every instance shares the value most recently set by a constructor, and
     * isInProjectPackage always reads that latest value.
     */
    private static String PROJECT_PACKAGE_PREFIX;
    // 需要进行依赖分析的方法
    List<SootMethod> sootMethods;
    // 用例池的测试
    List<SootMethod> sootTestMethods;
    // SootMethod与SuspiciousMethod的签名映射表
    Map<String, SuspiciousMethod> signatureSuspiciousMethodMap;
    // 同测试用例相关的怀疑点对应的方法路径（测例到怀疑点那要经过哪些调用路径）
    Map<String, List<String>> suspiciousMethodTestPathMap;
    // 测试用例签名与SootMethod的映射表
    Map<SootMethod, String> sootTestMethodMap;
    // 名称同测试签名的映射
    Map<String, SootMethod> testMethodSootMap;
    // 相关测试用例对应的需分析的方法的集合
    Map<List<String>, List<String>> suspiciousMethodsToTestsMap;
    // Debug 测例名称
    List<String> testMethodNames;

    // 可疑节点的依赖的无向图
    Graph<String> suspiciousGraph;
    // 相关测试用例对应的需分析的方法的集合
    Map<Set<String>, Set<String>> relatedSuspiciousMethodsToTestsMap;

    /**
     * Snapshot of Soot's global call graph taken by constructCallGraph; it is replaced each time
     * the graph is rebuilt.
     */
    CallGraph callGraph;

    // 相关怀疑点的聚类情况
    List<Set<String>> clusters;


    /**
     * Null until clusterSuspiciousMethods has run.
     */
    public Map<Set<String>, Set<String>> getRelatedSuspiciousMethodsToTestsMap() {
        return relatedSuspiciousMethodsToTestsMap;
    }

    /**
     * Null until dependencyAnalysisWithSuspiciousMethods (via constructRelatedMap) has run.
     */
    public Map<List<String>, List<String>> getSuspiciousMethodsToTestsMap() {
        return suspiciousMethodsToTestsMap;
    }

    public Map<String, List<String>> getSuspiciousMethodTestPathMap() {
        return suspiciousMethodTestPathMap;
    }

    public Map<String, SuspiciousMethod> getSignatureSuspiciousMethodMap() {
        return signatureSuspiciousMethodMap;
    }

    // 传入测试用例集，初始化DependencyAnalysis对象
    /*
        packagePrefix: 包名前缀
        classRootPath：项目源代码路径
        testClassRootPath：项目测例路径
        testMethodNames：Debug测例
     */
    public DependencyAnalysis(String packagePrefix, String classRootPath, String testClassRootPath, String[] testMethodNames) {
        PROJECT_PACKAGE_PREFIX = packagePrefix;
        // Both roots are joined with the platform path separator so Soot loads project and test
        // classes together.
        SootInitUtils.sootInit(classRootPath + File.pathSeparator + testClassRootPath);
        SootInitUtils.excludeJDKLibrary();
        // 从测试签名获取Soot池相关信息
        sootTestMethodMap = new HashMap<>();
        testMethodSootMap = new HashMap<>();
        // Copied into a mutable list; the single-suspicious-method case in constructRelatedMap
        // stores this exact list as its test group.
        this.testMethodNames = new ArrayList<>(Arrays.asList(testMethodNames));
        // Besides returning the test methods, this call fills sootTestMethodMap and
        // testMethodSootMap, which all later lookups by test name or by method depend on.
        sootTestMethods = SootInitUtils.getTestSootMethodsFromTestNames(testMethodNames, sootTestMethodMap, testMethodSootMap);
    }

    // 使用传入的SuspiciousMethod与测试用例建立图联系
    public void dependencyAnalysisWithSuspiciousMethods(List<SuspiciousMethod> suspiciousMethods) {
        // The signature map and sootMethods must be set before constructCallGraph, because the
        // suspicious methods are also used as call graph entry points.
        signatureSuspiciousMethodMap = new HashMap<>();
        sootMethods = SootInitUtils.getSootMethodsFromSMs(suspiciousMethods, signatureSuspiciousMethodMap);
        constructCallGraph();
        constructRelatedMap();
    }

    public void constructCallGraph() {
        List<SootMethod> entryMethods = new ArrayList<>();
        entryMethods.addAll(sootTestMethods);
        entryMethods.addAll(sootMethods);
        // Scene.v() is Soot's global singleton, so building here replaces the call graph for every
        // user of the Scene.
        SootInitUtils.constructCallGraph(entryMethods);
        callGraph = Scene.v().getCallGraph();
    }

    // 构建测试与SuspiciousMethod的调用关系
    public void constructRelatedMap() {
        // With one suspicious method, no traversal is done and every debug test is assumed to
        // relate to it; only the multi-method path is timed and printed.
        if (sootMethods.size() == 1) {
            suspiciousMethodsToTestsMap = new HashMap<>();
            List<String> sM = new ArrayList<>();
            sM.add(sootMethods.get(0).getSignature());
            suspiciousMethodsToTestsMap.put(sM, testMethodNames);
            constructMethodTestPathMap();
            return;
        }
        long startTime = System.currentTimeMillis();
        constructTestMethodRelatedMap();
        constructMethodTestPathMap();
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        System.out.println(" time：" + elapsedTime + " ms");
    }

    public List<String> getRelatedTestCases() {
        // Rebuilds the call graph on each call, so sootMethods must already hold the targets; a
        // test counts as related if it reaches at least one of them.
        constructCallGraph();
        List<String> relatedTestCases = new ArrayList<>();
        for (SootMethod testMethod : sootTestMethods) {
            List<String> relatedMethods = getReachableMethods(callGraph, testMethod, sootMethods);
            if (relatedMethods.size() > 0) {
                relatedTestCases.add(sootTestMethodMap.get(testMethod));
            }
        }
        return relatedTestCases;
    }

    public List<String> getMethodsRelatedTests(String[] suspiciousMethods) {
        // 返回所有与suspiciousMethods相关的测试用例名称，不获取详细的调用关系
        sootMethods = SootInitUtils.getSootMethodsFromSubSignatures(suspiciousMethods);
        return getRelatedTestCases();
    }

    // 构建<SootMethod: Para1, Para2...>: <TestName1, TestName2...>的映射
    public void constructTestMethodRelatedMap() {
        suspiciousMethodsToTestsMap = new HashMap<>();
        for (SootMethod testMethod : sootTestMethods) {
            List<String> relatedMethods = getReachableMethods(callGraph, testMethod, sootMethods);
            if (relatedMethods.size() > 0) {
                List<String> tests = suspiciousMethodsToTestsMap.computeIfAbsent(relatedMethods, k -> new ArrayList<>());
                tests.add(sootTestMethodMap.get(testMethod));
            }
        }
    }

    // 对每组测试取第一个测例，记录其到达可疑方法的调用路径
    public void constructMethodTestPathMap() {
        suspiciousMethodTestPathMap = new HashMap<>();
        for (List<String> tests : suspiciousMethodsToTestsMap.values()) {
            if (tests.size() != 0) {
                String testName = tests.get(0);
                SootMethod testMethod =  testMethodSootMap.get(testName);
                HashMap<String, List<String> > methodPaths = getReachablePaths(callGraph, testMethod, sootMethods);
                suspiciousMethodTestPathMap.putAll(methodPaths);
            }
        }
    }

    // 对每组测试选出到达可疑方法最多的测例，记录其调用路径
    public void constructMethodTestPathMap(Map<Set<String>, Set<String>> methodsToTestsMap) {
        suspiciousMethodTestPathMap = new HashMap<>();
        for (Set<String> tests : methodsToTestsMap.values()) {
            int maxReachedMethodCount = 0;
            HashMap<String, List<String>> methodsPaths = new HashMap<>();
            if (tests.size() != 0) {
                for (int i = 0; i < tests.size(); i++) {
                    // toArray builds a fresh array on each pass, and indexing it works because the
                    // set is not modified during the loop, so its iteration order stays the same.
                    String testName = (String) tests.toArray()[i];
                    SootMethod testMethod =  testMethodSootMap.get(testName);
                    HashMap<String, List<String> > methodPaths = getReachablePaths(callGraph, testMethod, sootMethods);
                    if (methodPaths.keySet().size() > maxReachedMethodCount) {
                        maxReachedMethodCount = methodPaths.keySet().size();
                        methodsPaths.clear();
                        methodsPaths.putAll(methodPaths);
                    }
                    if (maxReachedMethodCount == sootMethods.size()) break;
                }
            }
            // 仅保存到达可疑方法最多的测例路径
            suspiciousMethodTestPathMap.putAll(methodsPaths);
        }
    }

    /**
     * BFS from one test: each reached project method whose signature belongs to a cluster adds the
     * test name to that cluster's test set. Methods outside the project package are marked visited
     * but neither matched nor expanded, so suspicious methods outside the prefix never match here.
     */
    private void addRelatedSuspiciousMethodsToTests(CallGraph callGraph, SootMethod startMethod, List<SootMethod> targetMethods) {
        Set<SootMethod> visited = new HashSet<>();
        Queue<SootMethod> queue = new LinkedList<>();
        queue.add(startMethod);
        List<SootMethod> relatedSuspiciousMethods = new ArrayList<>();
        while (!queue.isEmpty()) {
            SootMethod currentMethod = queue.poll();
            if (visited.contains(currentMethod)) continue;

            visited.add(currentMethod);
            // 跳过非project方法
            if (!isInProjectPackage(currentMethod)) continue;
            for (Set<String> methodCluster : relatedSuspiciousMethodsToTestsMap.keySet()) {
                if (methodCluster.contains(currentMethod.getSignature())) {
                    relatedSuspiciousMethodsToTestsMap.get(methodCluster).add(sootTestMethodMap.get(startMethod));
                }
            }
            // 获取当前方法的所有调用的方法并添加到队列中
            Iterator<Edge> edges = callGraph.edgesOutOf(currentMethod);
            while (edges.hasNext()) {
                Edge edge = edges.next();
                SootMethod nextMethod = edge.tgt();
                queue.add(nextMethod);
            }
        }
    }

    /**
     * BFS from startMethod that collects the signatures of reached targets in discovery order.
     * Unlike the search above, a target is recorded before the package check, so a target outside
     * the project package is still reported even though its callees are not followed. Methods may
     * be queued more than once, but the visited check on poll processes each one only once.
     */
    private List<String> getReachableMethods(CallGraph callGraph, SootMethod startMethod, List<SootMethod> targetMethods) {
        Set<SootMethod> visited = new HashSet<>();
        Queue<SootMethod> queue = new LinkedList<>();
        queue.add(startMethod);
        List<String> dependentMethods = new ArrayList<>();
        while (!queue.isEmpty()) {
            SootMethod currentMethod = queue.poll();
            if (visited.contains(currentMethod)) continue;
            visited.add(currentMethod);
            if (targetMethods.contains(currentMethod)) {
                dependentMethods.add(currentMethod.getSignature());
            }
            // 跳过非同项目方法
            if (!isInProjectPackage(currentMethod)) continue;
            // 对当前方法之后的方法进行遍历
            Iterator<Edge> edges = callGraph.edgesOutOf(currentMethod);
            while (edges.hasNext()) {
                Edge edge = edges.next();
                SootMethod nextMethod = edge.tgt();
                queue.add(nextMethod);
            }
        }
        return dependentMethods;
    }

    /**
     * 从SootMethod中提取方法名的简化签名
     *
     * @param method 待处理的方法
     * @return 方法名的简化签名
     */
    public static String getSimpleSignature(SootMethod method) {
        StringBuilder sb = new StringBuilder();
        String className = method.getDeclaringClass().getShortName(); // 获取类的短名
        sb.append(className).append("#");
        sb.append(method.getName()).append("(");

        List<Type> parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String s = parameterTypes.get(i).toString();
            if (s.lastIndexOf(".") != -1) {
                s = s.substring(s.lastIndexOf(".") + 1);
            }
            sb.append(s);
        }

        sb.append(")");
        return sb.toString();
    }

    // 便于可视化，记录从测例开始到达目标方法的调用链
    public HashMap<String, List<String> >  getReachablePaths(CallGraph callGraph, SootMethod startMethod, List<SootMethod> targetMethods) {
        Set<SootMethod> visited = new HashSet<>();
        HashMap<String, List<String> > paths = new HashMap<>();
        Deque<Pair<SootMethod, List<String>>> stack = new ArrayDeque<>();

        // 压入起始方法及其初始路径
        stack.push(new Pair<>(startMethod, new ArrayList<>(Collections.singletonList(getSimpleSignature(startMethod)))));

        while (!stack.isEmpty()) {
            Pair<SootMethod, List<String>> pair = stack.pop();
            SootMethod currentMethod = pair.getLeft();
            List<String> currentPath = pair.getRight();
            if (visited.contains(currentMethod)) {
                continue;
            }

            visited.add(currentMethod);

            // 如果当前方法属于要检查的目标方法签名，则添加路径到结果中
            if (targetMethods.contains(currentMethod)) {
                // Stores a copy so the map entry cannot share a list with pending stack entries.
                paths.put(currentMethod.getSignature(), new ArrayList<>(currentPath));
            }

            // 遍历当前方法的所有出边，并将相应的方法和路径压入堆栈
            Iterator<Edge> edges = callGraph.edgesOutOf(currentMethod);
            while (edges.hasNext()) {
                Edge edge = edges.next();
                SootMethod nextMethod = edge.tgt();
                // This check only cuts some pushes; the same method can still be pushed from
                // several callers before it is popped, and the pop-time visited check filters
                // those out.
                if (!visited.contains(nextMethod)) {
                    List<String> newPath = new ArrayList<>(currentPath);
                    newPath.add(getSimpleSignature(nextMethod));
                    stack.push(new Pair<>(nextMethod, newPath));
                }
            }
        }

        return paths;
    }

    // 简单Pair类实现
    private static class Pair<L, R> {
        private final L left;
        private final R right;

        public Pair(L left, R right) {
            this.left = left;
            this.right = right;
        }

        public L getLeft() {
            return left;
        }

        public R getRight() {
            return right;
        }
    }

    /**
     * Prints the outgoing call edges of one method where both caller and callee classes start with
     * a fixed prefix written here, not PROJECT_PACKAGE_PREFIX.
     */
    private static void printCallGraph(CallGraph cg, SootMethod sMethod) {
        String projectPackagePrefix = "org.jfree";
        Iterator<Edge> it = cg.edgesOutOf(sMethod);
        while (it.hasNext()) {
            Edge e = it.next();
            SootMethod srcMethod = e.src();
            SootMethod tgtMethod = e.tgt();

            // 检查源方法和目标方法是否属于同一个项目
            if (srcMethod.getDeclaringClass().getName().startsWith(projectPackagePrefix) &&
                    tgtMethod.getDeclaringClass().getName().startsWith(projectPackagePrefix)) {
                System.out.println(srcMethod.getSignature() +
                        " -> " +
                        tgtMethod.getSignature());
            }
        }
    }

    // 怀疑点聚类
    public void clusterSuspiciousMethods(List<SuspiciousMethod> suspiciousMethods) {
        signatureSuspiciousMethodMap = new HashMap<>();
        sootMethods = SootInitUtils.getSootMethodsFromSMs(suspiciousMethods, signatureSuspiciousMethodMap);
        constructCallGraph();
        // 构建怀疑点无向联通图
        suspiciousGraph = new SimpleGraph();
        for (SootMethod sootMethod : sootMethods) {
            initialSuspiciousGraph(callGraph, sootMethod, sootMethods);
        }
        clusters = findConnectedComponents();
        // 构建相关怀疑点映射表，每个连接子图组或孤立点为一组
        relatedSuspiciousMethodsToTestsMap = new HashMap<>();
        for (Set<String> component : clusters) {
            relatedSuspiciousMethodsToTestsMap.put(component, new HashSet<>());
        }
        // With one test there is nothing to tell apart, so that test is attached to every cluster
        // without traversal.
        if (sootTestMethodMap.size() == 1) {
            for (Set<String> methodCluster : relatedSuspiciousMethodsToTestsMap.keySet()) {
                relatedSuspiciousMethodsToTestsMap.get(methodCluster).add(sootTestMethodMap.get(sootTestMethods.get(0)));
            }
        } else if (clusters.size() == 1){
            for (Set<String> methodCluster : relatedSuspiciousMethodsToTestsMap.keySet()) {
                for (SootMethod sootTestMethod : sootTestMethods) {
                    relatedSuspiciousMethodsToTestsMap.get(methodCluster).add(sootTestMethodMap.get(sootTestMethod));
                }
            }
        } else
            for (SootMethod sootTestMethod : sootTestMethods) {
                addRelatedSuspiciousMethodsToTests(callGraph, sootTestMethod, sootMethods);
            }

        constructMethodTestPathMap(relatedSuspiciousMethodsToTestsMap);
    }
    /**
     * Each vertex not yet visited starts a new component, so the components partition the vertices
     * of suspiciousGraph.
     */
    private List<Set<String>> findConnectedComponents() {
        List<Set<String>> components = new ArrayList<>();
        Set<String> visited = new HashSet<>();

        for (String node : suspiciousGraph.getVertices()) {
            if (!visited.contains(node)) {
                Set<String> component = new HashSet<>();
                dfs(suspiciousGraph, node, visited, component);
                components.add(component);
            }
        }

        return components;
    }
    /**
     * Recursive DFS; the depth of recursion grows with the longest chain of unvisited neighbours
     * in a component.
     */
    private static void dfs(Graph<String> graph, String node, Set<String> visited, Set<String> component) {
        visited.add(node);
        component.add(node);
        for (String neighbor : graph.getNeighbors(node)) {
            if (!visited.contains(neighbor)) {
                dfs(graph, neighbor, visited, component);
            }
        }
    }
    /**
     * Matches on the package name only, so with a prefix like "org.jfree" both org.jfree.chart and
     * org.jfreex would count.
     */
    private static boolean isInProjectPackage(SootMethod method) {
        return method.getDeclaringClass().getPackageName().startsWith(PROJECT_PACKAGE_PREFIX);
    }
    /**
     * Adds the edge both ways so the graph is undirected for any Graph implementation; for
     * SimpleGraph the second call only re-adds set entries already present.
     */
    private static void addEdge(Graph<String> graph, String src, String dest) {
        graph.addEdge(src, dest);
        graph.addEdge(dest, src);
    }

    interface Graph<V> {
        void addEdge(V v1, V v2);
        Collection<V> getVertices();
        Collection<V> getNeighbors(V v);
    }

    static class SimpleGraph implements Graph<String> {
        /**
         * Each vertex maps to the set of its neighbours; sets keep duplicate and self edges from
         * repeating.
         */
        private Map<String, Set<String>> adjList = new HashMap<>();

        @Override
        public void addEdge(String v1, String v2) {
            adjList.computeIfAbsent(v1, k -> new HashSet<>()).add(v2);
            adjList.computeIfAbsent(v2, k -> new HashSet<>()).add(v1);
        }

        @Override
        public Collection<String> getVertices() {
            // Returns the live key view, so vertices added while iterating would affect the
            // iteration.
            return adjList.keySet();
        }

        @Override
        public Collection<String> getNeighbors(String v) {
            // A vertex with no entry yields an empty set instead of null.
            return adjList.getOrDefault(v, Collections.emptySet());
        }
    }

    /**
     * BFS from one suspicious method that links it to every suspicious method it transitively
     * calls, including itself. Callees are expanded only for project methods, so a call chain
     * through outside code never joins two suspicious methods.
     */
    private void initialSuspiciousGraph(CallGraph callGraph, SootMethod startMethod, List<SootMethod> targetMethods) {
        Set<SootMethod> visited = new HashSet<>();
        Queue<SootMethod> queue = new LinkedList<>();
        queue.add(startMethod);

        while (!queue.isEmpty()) {
            SootMethod currentMethod = queue.poll();
            if (visited.contains(currentMethod)) continue;

            visited.add(currentMethod);

            if (targetMethods.contains(currentMethod)) {
                addEdge(suspiciousGraph, startMethod.getSignature(), currentMethod.getSignature());
            }

            // 跳过非同项目方法
            if (!isInProjectPackage(currentMethod)) continue;
            // 对当前方法之后的方法进行遍历
            Iterator<Edge> edges = callGraph.edgesOutOf(currentMethod);
            while (edges.hasNext()) {
                Edge edge = edges.next();
                SootMethod nextMethod = edge.tgt();
                queue.add(nextMethod);
            }
        }
    }
}
