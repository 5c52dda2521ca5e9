/*
 * Configures the global Soot singletons for a whole-program analysis with a class-hierarchy call
 * graph, then turns textual method descriptions into SootMethod objects. Test methods come in as
 * "Class::method" strings and resolve by declared name, inherited name or JUnit 5 display name.
 * Suspicious methods resolve by name, return type and parameter types, compared loosely by
 * isSameType, with fallbacks through nested, enum-constant and anonymous classes. sootInit and
 * excludeJDKLibrary must run before any class is loaded. constructCallGraph then loads the scene,
 * installs the resolved test methods as entry points and runs the packs. The caller-supplied maps
 * record which input string or description produced each SootMethod.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import soot.PackManager;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.Type;
import soot.options.Options;
import soot.tagkit.AnnotationElem;
import soot.tagkit.AnnotationStringElem;
import soot.tagkit.AnnotationTag;
import soot.tagkit.Tag;
import soot.tagkit.VisibilityAnnotationTag;

public class SootInitUtils {
    /**
     * Every setting goes on the process-wide Options singleton, so it only takes effect for
     * classes loaded afterwards. Phantom refs let classes absent from classRootPath become phantom
     * stubs instead of aborting resolution. Output format none means the packs analyse without
     * writing class files.
     */
    public static void sootInit(String classRootPath) {
        Options.v().set_prepend_classpath(true);
        Options.v().set_whole_program(true);
        Options.v().set_allow_phantom_refs(true);
        Options.v().set_output_format(Options.output_format_none);
        Options.v().set_soot_classpath(classRootPath);
        Options.v().setPhaseOption("cg.method", "cha");
        // getSootMethodFromSM loads classes after loadNecessaryClasses(), so they are resolved on demand
        Options.v().set_ignore_resolving_levels(true);
    }

    /**
     * Each pattern is a package prefix. Together with no_bodies_for_excluded, classes under these
     * packages get no method bodies. The CHA call graph therefore has no edges out of their
     * methods. set_exclude replaces any earlier exclude list rather than adding to it.
     */
    public static void excludeJDKLibrary() {
        List<String> excludeList = new ArrayList<String>();
        excludeList.add("java.*");
        excludeList.add("javax.*");
        excludeList.add("sun.*");
        excludeList.add("sunw.*");
        excludeList.add("android.*");
        excludeList.add("com.sun.*");
        excludeList.add("com.ibm.*");
        excludeList.add("com.apple.*");
        excludeList.add("apple.awt.*");
        excludeList.add("org.eclipse.*");
        excludeList.add("soot.*");
        Options.v().set_exclude(excludeList);
        Options.v().set_no_bodies_for_excluded(true);
    }

    /**
     * Looks only at methods declared in testClass, not inherited ones, and reads only
     * runtime-visible annotations. It returns the first method, in Soot's method order, whose
     * DisplayName value equals the given text, or null when none does.
     */
    public static SootMethod getSootMethodByAnnotationName(String annotation, SootClass testClass){
        for (SootMethod method : testClass.getMethods()) {
            for (Tag tag : method.getTags()) {
                if (tag instanceof VisibilityAnnotationTag) {
                    VisibilityAnnotationTag visTag = (VisibilityAnnotationTag) tag;
                    for (AnnotationTag annTag : visTag.getAnnotations()) {
                        // Annotation types are stored as JVM type descriptors, so the name is in
                        // slash-separated "L...;" form.
                        if (annTag.getType().equals("Lorg/junit/jupiter/api/DisplayName;")) {
                            String displayName = extractDisplayNameValue(annTag);
                            if (displayName.equals(annotation)){
                                return method;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes the first element named value that holds a string and falls back to an empty string
     * otherwise.
     */
    public static String extractDisplayNameValue(AnnotationTag annTag) {
        for (AnnotationElem elem : annTag.getElems()) {
            if (elem.getName().equals("value") && elem instanceof AnnotationStringElem) {
                return ((AnnotationStringElem) elem).getValue();
            }
        }
        return "";
    }

    /**
     * Lookup order: a method with this exact name in the class, then in each superclass up to but
     * excluding Object, then a DisplayName match in the class, then in the same superclass chain.
     * It prints an error and returns null when all four steps fail.
     */
    public static SootMethod getSootMethodByClassAndName(String className, String method){
        SootClass sClass =  Scene.v().loadClassAndSupport(className);
        // Strips a parameterized-run suffix, e.g. "testAdd[2]" becomes "testAdd". The stripped
        // text is also what the display-name steps compare against.
        if (method.contains("[")){
            method = method.substring(0,method.indexOf("["));
        }
        // The unsafe lookup returns null when no method has that name, so it acts as the existence
        // check before the throwing lookup.
        if (sClass.getMethodByNameUnsafe(method) !=null){
            return sClass.getMethodByName(method);
        }
        SootClass superClass = sClass.getSuperclass();

        while (superClass != null && !superClass.getName().equals("java.lang.Object")) {
            if (superClass.getMethodByNameUnsafe(method)!= null) {
                return superClass.getMethodByName(method);
            }
            superClass = superClass.getSuperclass();
        }
        SootMethod annotatedMethod = getSootMethodByAnnotationName(method, sClass);
        if (annotatedMethod != null){
            return annotatedMethod;
        }

        superClass = sClass.getSuperclass();
        while (superClass != null && !superClass.getName().equals("java.lang.Object")) {
            annotatedMethod = getSootMethodByAnnotationName(method, superClass);
            if (annotatedMethod != null){
                return annotatedMethod;
            }
            superClass = superClass.getSuperclass();
        }
        System.out.println("[Error] Failed to init test......");
        return null;
    }

    /**
     * Must follow sootInit and the resolution of the test methods. loadNecessaryClasses has to run
     * before setEntryPoints, and runPacks then builds the CHA call graph from those entry points
     * in whole-program mode. Only the pack run is timed.
     */
    public static void constructCallGraph(List<SootMethod> sootTestMethods){
        Scene.v().loadNecessaryClasses();
        Scene.v().setEntryPoints(sootTestMethods);
        long startTime = System.currentTimeMillis();
        PackManager.v().runPacks();
        long endTime = System.currentTimeMillis();
        long elapsedTime = endTime - startTime;
        System.out.println("Run package time："+elapsedTime+" ms");
    }

    /**
     * Compares Soot's type text, which is fully qualified, uses $ for nested classes and [] for
     * arrays, against a source-style name. Checks run in order and the first hit returns true.
     * Plain suffix matching lets "java.lang.String" match "String".
     */
    public static boolean isSameType(String sootType, String methodType){
        if (sootType.equals(methodType)){
            return true;
        }
        if (sootType.endsWith(methodType)){
            return true;
        }
        String substring;
        if(methodType.contains("<")){
            // Cuts from the first "<" to the last ">", so nested generics go as a whole:
            // "Map<String, List<X>>" becomes "Map" and then matches "java.util.Map".
            substring = methodType.substring(methodType.indexOf("<"),methodType.lastIndexOf(">")+1);
            methodType = methodType.replace(substring,"");
            if (sootType.endsWith(methodType)){
                return true;
            }
        }
        // Source names write nested classes with dots, e.g. "Outer.Inner" is compared as
        // "Outer$Inner" against "a.b.Outer$Inner".
        if (sootType.contains("$") && methodType.contains(".") && sootType.endsWith(methodType.replace(".","$"))){
            return true;
        }

        // These replacements map specific Soot types to the placeholder names that can appear in
        // methodType, e.g. "java.util.Map" equals "M" and "java.lang.Object" equals "T".
        if (sootType.replace("java.util.Map","M").equals(methodType)){
            return true;
        }
        if (sootType.replace("java.lang.Object","T").equals(methodType)){
            return true;
        }
        if (sootType.replace("com.fasterxml.jackson.databind.JavaType","T").equals(methodType)){
            return true;
        }
        // Varargs are arrays in bytecode: "java.lang.Object[]" becomes "T[]", which equals "T..."
        // after "..." is rewritten to "[]".
        if (sootType.replace("java.lang.Object","T").equals(methodType.replace("...","[]"))){
            return true;
        }
        if (sootType.endsWith(methodType.replace("...","[]"))){
            return true;
        }
        if (sootType.endsWith(methodType.replace("FUNC", "Function"))){
            return true;
        }
        return false;
    }

    /**
     * Two passes over the class's methods, first match wins. Pass one requires the same name, or
     * "<init>" when mType is "constructor", plus a matching return type and matching parameters.
     * Pass two ignores name and return type and matches on parameters alone. It returns null when
     * neither pass finds a method.
     */
    public static SootMethod getSootMethodFromSM(SuspiciousMethod sMethod, SootClass sClass) {
        String totalClassName = sMethod.packageName + "." + sMethod.className;
        for (SootMethod sm : sClass.getMethods()) {
            if (sm.getName().equals(sMethod.methodName) || (Objects.equals(sm.getName(), "<init>") && Objects.equals(sMethod.mType, "constructor"))){
                if(isSameType(sm.getReturnType().toString(), sMethod.returnType)){
                    if(sm.getParameterCount() == sMethod.arguments.size()){
                        boolean flag = true;
                        for (int i = 0; i < sm.getParameterCount(); i++) {
                            if (!isSameType(sm.getParameterType(i).toString(), sMethod.arguments.get(i))){
                                flag=false;
                                break;
                            }
                        }
                        if (flag) {
                            return sm;
                        }
                    }
                    // nested-class methods may take an extra leading parameter, so it is skipped
                    else if (totalClassName.contains("$") && sm.getParameterCount() - 1 == sMethod.arguments.size()){
                        boolean flag = true;
                        for (int i = 1; i < sm.getParameterCount(); i++) {
                            if (!isSameType(sm.getParameterType(i).toString(), sMethod.arguments.get(i-1))){
                                flag=false;
                                break;
                            }
                        }
                        if (flag) {
                            return sm;
                        }
                    }
                }
            }
        }
        for (SootMethod sm : sClass.getMethods()) {
            // A method with no parameters matches any description with no arguments in this pass,
            // whatever its name.
            if (sm.getParameterCount() == sMethod.arguments.size()){
                boolean flag = true;
                for (int i = 0; i < sm.getParameterCount(); i++) {
                    // Only this pass treats an argument written as "T" as a wildcard for any
                    // parameter type.
                    if (!isSameType(sm.getParameterType(i).toString(), sMethod.arguments.get(i)) && !sMethod.arguments.get(i).equals("T")){
                        flag=false;
                        break;
                    }
                }
                if (flag) {
                    return sm;
                }
            }
            else if (totalClassName.contains("$") && sm.getParameterCount() - 1 == sMethod.arguments.size()){
                boolean flag = true;
                for (int i = 1; i < sm.getParameterCount(); i++) {
                    if (!isSameType(sm.getParameterType(i).toString(), sMethod.arguments.get(i-1))){
                        flag=false;
                        break;
                    }
                }
                if (flag) {
                    return sm;
                }
            }
        }

        return null;
    }


    /**
     * Descriptions that are not fieldMethod are searched in their declared class first. For
     * fieldMethod, the search order is the enum-constant class, the classes of $-typed fields, the
     * numbered anonymous classes $1, $2 and so on, and finally the declared class.
     */
    public static SootMethod getSootMethodFromSM(SuspiciousMethod sMethod){
        String totalClassName = sMethod.packageName + "." + sMethod.className;
        SootClass sClass =  Scene.v().loadClassAndSupport(totalClassName);
        SootMethod initMethod;

        if (!sMethod.mType.equals("fieldMethod")){
            if ((initMethod = getSootMethodFromSM(sMethod, sClass)) != null) {
                return initMethod;
            }
        }

        if (sMethod.mType.equals("fieldMethod")){
            // The scene is loaded here, so the inner classes below are loaded after it; this
            // relies on the on-demand resolving set in sootInit.
            sClass.setApplicationClass();
            Scene.v().loadNecessaryClasses();
            // -1 marks the absence of an enum state; e.g. enumState 2 for "p.Color" searches
            // "p.Color$2".
            if (sMethod.enumState != -1){
                SootClass stateClass = Scene.v().loadClassAndSupport(totalClassName + "$" + sMethod.enumState);
                if (stateClass !=null){
                    if ((initMethod = getSootMethodFromSM(sMethod, stateClass))!=null){
                        return initMethod;
                    }
                }
            }
            for (SootField field: sClass.getFields()) {
                Type fieldType = field.getType();
                // A $ in the field's type name marks a nested class, whose methods may hold the
                // body described by the field.
                if (fieldType.toString().contains("$")){
                    SootClass fieldClass = Scene.v().loadClassAndSupport(fieldType.toString());
                    if (fieldClass !=null){
                        if ((initMethod = getSootMethodFromSM(sMethod, fieldClass))!=null){
                            return initMethod;
                        }
                    }
                }
            }
            // Anonymous classes are probed in sequence from 1. Because phantom refs are allowed, a
            // missing class comes back as a phantom, so the loop stops at the first phantom or
            // null.
            int i= 1;
            boolean flag = true;
            while (flag){
                SootClass stateClass = Scene.v().loadClassAndSupport(totalClassName + "$" + i);

                if (stateClass !=null && !stateClass.isPhantom()){
                    if ((initMethod = getSootMethodFromSM(sMethod, stateClass))!=null){
                        return initMethod;
                    }
                }
                else {
                    flag=false;
                }
                i++;
            }
        }
        // Final fallback: the declared class itself.
        if ((initMethod = getSootMethodFromSM(sMethod, sClass))!=null){
            return initMethod;
        }

        System.out.println("Failed to find initial method: "+ sMethod.signatureName);
        return null;
    }

    /**
     * Descriptions that resolve to null are left out, so the result can be shorter than the input.
     * The map goes from Soot signature back to the description. If two descriptions resolve to the
     * same method, the later one overwrites the earlier entry.
     */
    public static List<SootMethod> getSootMethodsFromSMs(List<SuspiciousMethod> suspiciousMethods, Map<String, SuspiciousMethod> signatureSuspiciousMethodMap){
        List<SootMethod> sootMethods = new ArrayList<>();
        for (SuspiciousMethod method: suspiciousMethods) {
            SootMethod currMethod = getSootMethodFromSM(method);
            if (currMethod!=null){
                sootMethods.add(currMethod);
                signatureSuspiciousMethodMap.put(currMethod.getSignature(), method);
            }
        }
        return sootMethods;
    }

    public static List<SootMethod> getSootMethodsFromSubSignatures(String[] signatures){
        List<SootMethod> sootMethods = new ArrayList<>();
        for (String signature : signatures) {
            // Expects full Soot signatures such as "<a.B: void m(int)>". The class is the text
            // between "<" and ":", here "a.B".
            SootClass sClass =  Scene.v().loadClassAndSupport(signature.substring(1,signature.indexOf(":")));
            // The subsignature runs from the first space to before the closing ">", here "void
            // m(int)".
            SootMethod sootMethod = sClass.getMethod(signature.substring(signature.indexOf(" ")+1,signature.length()-1));
            sootMethods.add(sootMethod);
        }
        return sootMethods;
    }

    /**
     * Each name has the form "Class::method", and only the first two "::" parts are used. Both
     * maps are filled as inverse views of each other.
     */
    public static List<SootMethod> getTestSootMethodsFromTestNames(String[] testMethodNames,Map<SootMethod, String> sootTestMethodMap, Map<String, SootMethod> testMethodSootMap){
        List<SootMethod> sootTestMethods = new ArrayList<>();
        for (String testMethodName : testMethodNames) {
            String className = testMethodName.split("::")[0];
            String methodName = testMethodName.split("::")[1];
            SootMethod testMethod = getSootMethodByClassAndName(className, methodName);
            sootTestMethods.add(testMethod);
            sootTestMethodMap.put(testMethod, testMethodName);
            testMethodSootMap.put(testMethodName, testMethod);
        }
        return sootTestMethods;
    }
}
