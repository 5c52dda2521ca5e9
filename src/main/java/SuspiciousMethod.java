/*
 * Finds one method or constructor by name in a Java source file with JavaParser and records facts
 * about it for a fault report. When a line number is given, the match is the declaration whose
 * line range contains that line. The constructor parses the file and tries a fixed series of
 * searches, each run only if the ones before it failed: class methods, class constructors, enum
 * methods, enum constructors, record methods, class fields, then enum fields and constants. The
 * two initMethodInfo overloads recurse through the tree and fill the shared public fields: lines,
 * source text, class name, signature, parameter types, tokens and identifiers. Callers then attach
 * suspicious lines and similar code through the setters, and toString renders everything as one
 * JSON-like record.
 */
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.NameExpr;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Holds the result of one lookup; the public fields are written by the constructor and its
 * helpers, and stay at their initial values when no declaration matches.
 */
public class SuspiciousMethod {
    /**
     * Both stay -1 when the file does not parse or no declaration matches, so a caller can detect
     * a miss by checking lineBegin.
     */
    public int lineBegin = -1;
    public int lineEnd = -1;
    /**
     * Collects the matched method's name, return type, parameter types, local variable names and
     * simple names used in its body; as a HashSet it drops duplicates and keeps no order.
     */
    Set<String> keywords = new HashSet<String>();
    /**
     * Source of the matched declaration as JavaParser prints it, not the raw text from the file.
     */
    public String fileCode = "";
    /**
     * Simple name of the enclosing type, prefixed with up to two enclosing class names joined by
     * "$", e.g. "A$B$C" for C inside B inside A.
     */
    public String className = "";
    public String packageName = "";
    public String filePath;
    public String methodName;
    /**
     * "method" or "constructor" for a direct member match, or "fieldMethod" when the method was
     * reached by recursing into a field, an enum constant or another method.
     */
    public String mType = "";
    public String returnType = "";
    public String signatureName = "";
    /**
     * 1-based index of the enum constant whose body holds the matched method; stays -1 for every
     * other kind of match.
     */
    public int enumState = -1;
    /**
     * Parameter types in declaration order, with "..." appended for varargs parameters.
     */
    public List<String> arguments = new ArrayList<>();
    /**
     * Has no default, and toString iterates it through getListCodes, so setSimilarCodes must be
     * called before toString.
     */
    public List<String> similarCodes;
    public List<String> suspiciousLineCodes = new ArrayList<>();
    public List<Integer> suspiciousLines = new ArrayList<>();
    public String sourcePath = "";
    /**
     * Text of each token in the matched declaration's token range, in order; it is created in the
     * constructor before any search so the helper lambdas can append to it.
     */
    public List<String> codeTokenList;
    /**
     * Type declaration the search was scanning when it matched, which is not the direct parent
     * when the method sits inside a field or a constant body.
     */
    public Node classDecl;
    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public List<Integer> getSuspiciousLines() {
        return suspiciousLines;
    }

    public List<String> getSuspiciousLineCodes() {
        return suspiciousLineCodes;
    }

    /**
     * Supplies the list printed as "similar_methods"; it must be non-null when toString is called.
     */
    public void setSimilarCodes(List<String> similarCodes) {
        this.similarCodes = similarCodes;
    }
    /**
     * Replaces the list outright, so the getter returns the caller's list from then on.
     */
    public void setSuspiciousLines(List<Integer> suspiciousLines) {
        this.suspiciousLines = suspiciousLines;
    }

    public void setSuspiciousLineCodes(List<String> suspiciousLineCodes) {
        this.suspiciousLineCodes = suspiciousLineCodes;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }


    /**
     * Builds a bracketed list of single-quoted entries, e.g. ["a\nb", "c"] becomes ['ab','c'] and
     * an empty list becomes "[]"; only "\n" is removed, so carriage returns stay in the output.
     */
    public static String getListCodes(List<String> codes) {
        StringBuilder listCodesString = new StringBuilder("[");
        String s;
        for (String similarCode : codes) {
            listCodesString.append("'");
            s = similarCode.replace("\n","");
            // single quotes are swapped for a marker so they don't end the quoted entry
            s = s.replace("'","irnlgkjidl");
            listCodesString.append(s);
            listCodesString.append("'");
            listCodesString.append(",");
        }
        // The last comma is always the one appended after the final entry, because commas inside
        // entries come earlier; with no entries the builder holds only "[" and nothing is deleted.
        if (listCodesString.lastIndexOf(",") != -1) {
            listCodesString.deleteCharAt(listCodesString.lastIndexOf(","));
        }
        listCodesString.append("]");
        return listCodesString.toString();
    }

    @Override
    public String toString() {
        // Keys are double-quoted but the list values use getListCodes' single quotes, so the
        // result is JSON-like rather than strict JSON; fault_lines uses List.toString, e.g. [12,
        // 15].
        return "{\"file_path\":\"" + sourcePath
                + "\", \"fault_method\":\"" + methodName
                + "\", \"line_begin\":" + lineBegin
                + ", \"line_end\":" + lineEnd
                + ", \"fault_lines\":" + suspiciousLines.toString()
                + ", \"fault_line_codes\":" + getListCodes(suspiciousLineCodes)
                + ", \"similar_methods\":" + getListCodes(similarCodes)
                + "}";
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    /**
     * Overload used for direct children of a class or interface; it returns true on the first
     * match and fills the shared fields only for that match. A MethodDeclaration matches on exact
     * name, plus line containment when inLine is not -1. Any other node is searched recursively,
     * but only while its own range contains inLine. With inLine == -1 that range test always
     * fails, so nested methods can only be found with a real line number.
     */
    private boolean initMethodInfo(ClassOrInterfaceDeclaration c, Node node, String methodName, int inLine) {
        boolean isFind = false;
        if (node instanceof MethodDeclaration) {
            MethodDeclaration m = (MethodDeclaration) node;
            // Overloads share a name, so with inLine == -1 the first one met in child order wins.
            if (m.getName().getIdentifier().equals(methodName) && m.getBegin().isPresent()) {
                if (inLine == -1) {
                    isFind = true;
                } else if (m.getBegin().get().line <= inLine && m.getEnd().isPresent() && m.getEnd().get().line >= inLine) {
                    isFind = true;
                }
                if (isFind) {
                    classDecl = c;
                    mType = "method";
                    lineBegin = m.getBegin().get().line;
                    lineEnd = m.getEnd().get().line;
                    fileCode = m.toString();
                    keywords.add(m.getNameAsString());
                    // The class name is built in two steps: C inside B gives "B$C", then B inside
                    // A turns it into "A$B$C"; any deeper outer classes are not added.
                    Optional<ClassOrInterfaceDeclaration> outerClass = SuspiciousMethod.findOuterClass(c);
                    className = c.getName().getIdentifier();
                    // The lambda writes the field className, which a lambda may do; it could not
                    // reassign a local variable here.
                    outerClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
                    if (outerClass.isPresent()) {
                        Optional<ClassOrInterfaceDeclaration> outerOuterClass = SuspiciousMethod.findOuterClass(outerClass.get());
                        outerOuterClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + className);
                    }
                    keywords.add(m.getType().asString());
                    returnType = m.getType().asString();
                    // A method in an enum constant body gets the constant in its signature, e.g.
                    // "Op$PLUS int apply[int a, int b]"; the parameter part is the NodeList's
                    // bracketed printout.
                    if (m.getParentNode().isPresent() && m.getParentNode().get() instanceof EnumConstantDeclaration) {
                        signatureName = className + "$" + ((EnumConstantDeclaration) m.getParentNode().get()).getNameAsString() + " " + returnType + " " + methodName + m.getParameters().toString();
                    } else {
                        signatureName = className + " " + returnType + " " + methodName + m.getParameters().toString();
                    }
                    String parameterType;
                    NodeList<Parameter> parameters = m.getParameters();
                    for (Parameter parameter : parameters) {
                        keywords.add(parameter.getType().asString());
                        parameterType = parameter.getType().asString();
                        // For a varargs parameter the type printout lacks the dots, so "String...
                        // args" yields "String" and becomes "String..." here.
                        if (parameter.toString().contains("...")) {
                            parameterType += "...";
                        }
                        arguments.add(parameterType);
                    }
                    m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
                    // Abstract and interface methods have no body, so they add no local or
                    // referenced names.
                    m.getBody().ifPresent(body -> {
                        // VariableDeclarator covers local declarations in the body; NameExpr
                        // covers unqualified names used in expressions, such as locals, parameters
                        // and fields.
                        body.findAll(VariableDeclarator.class).forEach(var -> keywords.add(var.getNameAsString()));
                        body.findAll(NameExpr.class).forEach(expr -> keywords.add(expr.getNameAsString()));
                    });
                }
            }
        } else {
            // look for the method nested inside a node spanning the given line (e.g. anonymous classes in fields)
            for (Node child : node.getChildNodes()) {
                if (node.getBegin().isPresent() && node.getEnd().isPresent()) {
                    if (node.getBegin().get().line <= inLine && node.getEnd().get().line >= inLine) {
                        if (initMethodInfo(c, child, methodName, inLine)) {
                            mType = "fieldMethod";
                            isFind = true;
                            break;
                        }
                    }
                }
            }
        }
        // Covers a method whose name differs but whose lines contain inLine: its children are
        // searched, so a method of a local or anonymous class inside it can still match.
        if (!isFind && node instanceof MethodDeclaration) {
            if (node.getBegin().isPresent() && node.getEnd().isPresent() && node.getBegin().get().line <= inLine && node.getEnd().get().line >= inLine) {
                for (Node child : node.getChildNodes()) {
                    if (initMethodInfo(c, child, methodName, inLine)) {
                        mType = "fieldMethod";
                        isFind = true;
                        break;
                    }
                }
            }
        }
        return isFind;
    }
    /**
     * Same search as the overload above, but c may be a class, enum or record; the runtime type of
     * c decides how className is built and whether enumState is filled.
     */
    private boolean initMethodInfo(Node c, Node node, String methodName, int inLine) {
        boolean isFind = false;
        if (node instanceof MethodDeclaration) {
            MethodDeclaration m = (MethodDeclaration) node;
            if (m.getName().getIdentifier().equals(methodName) && m.getBegin().isPresent()) {
                if (inLine == -1) {
                    isFind = true;
                } else if (m.getBegin().get().line <= inLine && m.getEnd().isPresent() && m.getEnd().get().line >= inLine) {
                    isFind = true;
                }
                if (isFind) {
                    classDecl = c;
                    mType = "method";
                    lineBegin = m.getBegin().get().line;
                    lineEnd = m.getEnd().get().line;
                    fileCode = m.toString();
                    keywords.add(m.getNameAsString());
                    // Stays null unless c is a class or enum; it is only read inside those two
                    // branches.
                    Optional<ClassOrInterfaceDeclaration> outerClass = null;
                    if (c instanceof ClassOrInterfaceDeclaration) {
                        outerClass = SuspiciousMethod.findOuterClass((ClassOrInterfaceDeclaration) c);
                        className = ((ClassOrInterfaceDeclaration) c).getName().getIdentifier();
                        outerClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + ((ClassOrInterfaceDeclaration) c).getName().getIdentifier());
                        if (outerClass.isPresent()) {
                            Optional<ClassOrInterfaceDeclaration> outerOuterClass = SuspiciousMethod.findOuterClass(outerClass.get());
                            outerOuterClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + className);
                        }
                    } else if (c instanceof EnumDeclaration) {
                        // Only class or interface ancestors count, so enum E declared inside class
                        // A gives "A$E".
                        outerClass = SuspiciousMethod.findOuterClass((EnumDeclaration) c);
                        className = ((EnumDeclaration) c).getName().getIdentifier();
                        outerClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + ((EnumDeclaration) c).getName().getIdentifier());
                        if (outerClass.isPresent()) {
                            Optional<ClassOrInterfaceDeclaration> outerOuterClass = SuspiciousMethod.findOuterClass(outerClass.get());
                            outerOuterClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + className);
                        }
                    } else if (c instanceof RecordDeclaration) {
                        // Records get only their simple name, with no enclosing classes prefixed.
                        className = ((RecordDeclaration) c).getName().getIdentifier();
                    }
                    keywords.add(m.getType().asString());
                    returnType = m.getType().asString();
                    if (m.getParentNode().isPresent() && m.getParentNode().get() instanceof EnumConstantDeclaration) {
                        EnumConstantDeclaration mParent = ((EnumConstantDeclaration)m.getParentNode().get());
                        // 1-based position of the enclosing constant among the enum's constants
                        int constantPosition = 0;
                        // enumState is set only when the constant's parent really is an
                        // EnumDeclaration; otherwise it stays -1 and only the signature uses the
                        // constant.
                        if (mParent.getParentNode().isPresent() && mParent.getParentNode().get() instanceof EnumDeclaration) {
                            // Counts constants in order up to and including the one holding the
                            // method: for RED, GREEN, BLUE with the method in GREEN's body the
                            // result is 2.
                            for (Node child : ((EnumDeclaration) mParent.getParentNode().get()).getChildNodes()) {
                                if (child instanceof EnumConstantDeclaration) {
                                    constantPosition ++;
                                    if (((EnumConstantDeclaration) child).getName() == mParent.getName()) {
                                        break;
                                    }
                                }
                            }
                            enumState = constantPosition;
                        }
                        signatureName = className + "$" + mParent.getNameAsString() + " " + returnType + " " + methodName + m.getParameters().toString();
                    } else {
                        signatureName = className + " " + returnType + " " + methodName + m.getParameters().toString();
                    }
                    String parameterType;
                    NodeList<Parameter> parameters = m.getParameters();
                    for (Parameter parameter : parameters) {
                        keywords.add(parameter.getType().asString());
                        parameterType = parameter.getType().asString();
                        if (parameter.toString().contains("...")) {
                            parameterType += "...";
                        }
                        arguments.add(parameterType);
                    }
                    m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
                    m.getBody().ifPresent(body -> {
                        body.findAll(VariableDeclarator.class).forEach(var -> keywords.add(var.getNameAsString()));
                        body.findAll(NameExpr.class).forEach(expr -> keywords.add(expr.getNameAsString()));
                    });
                }
            }
        } else {
            for (Node child : node.getChildNodes()) {
                if (node.getBegin().isPresent() && node.getEnd().isPresent()) {
                    if (node.getBegin().get().line <= inLine && node.getEnd().get().line >= inLine) {
                        if (initMethodInfo(c, child, methodName, inLine)) {
                            mType = "fieldMethod";
                            isFind = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!isFind && node instanceof MethodDeclaration) {
            if (node.getBegin().isPresent() && node.getEnd().isPresent() && node.getBegin().get().line <= inLine && node.getEnd().get().line >= inLine) {
                for (Node child : node.getChildNodes()) {
                    if (initMethodInfo(c, child, methodName, inLine)) {
                        mType = "fieldMethod";
                        isFind = true;
                        break;
                    }
                }
            }
        }
        return isFind;
    }
    /**
     * Parsing a missing file throws FileNotFoundException. If the parse gives no compilation unit,
     * every field keeps its default and nothing is printed.
     */
    public SuspiciousMethod(String filePath, String methodName, int inLine) throws FileNotFoundException {
        this.filePath = filePath;
        JavaParser parser = new JavaParser();
        // A ParseResult can carry a unit even when the parser reported problems; only a missing
        // unit skips the search.
        ParseResult<CompilationUnit> cu = parser.parse(new File(filePath));
        Optional<CompilationUnit> optionalCompilationUnit = cu.getResult();
        // Must come before any initMethodInfo call, since the token lambdas append to this list.
        codeTokenList = new ArrayList<>();
        this.methodName = methodName;
        if (optionalCompilationUnit.isPresent()) {
            CompilationUnit compilationUnit = optionalCompilationUnit.get();
            packageName = "";
            if (compilationUnit.getPackageDeclaration().isPresent()) {
                packageName = String.valueOf(compilationUnit.getPackageDeclaration().get().getName());
            }
            boolean isFind = false;
            // findAll also returns nested classes in tree order, and only the direct members of
            // each class are checked, so an outer class's methods are tried before a nested
            // class's.
            for (ClassOrInterfaceDeclaration c : compilationUnit.findAll(ClassOrInterfaceDeclaration.class)) {
                for (int i = 0; i < c.getChildNodes().size(); i++) {
                    Node node = c.getChildNodes().get(i);
                    // The guard keeps the first match: the loop does not break, but later members
                    // are skipped once isFind is true.
                    if (!isFind && node instanceof MethodDeclaration) {
                        // c has the static type ClassOrInterfaceDeclaration, so the more specific
                        // overload is the one called here.
                        isFind = initMethodInfo(c, c.getChildNodes().get(i), methodName, inLine);
                    }
                }
            }
            // A constructor's name is its class's simple name, so this pass only matches when
            // methodName is that class name.
            if (!isFind) {
                for (ClassOrInterfaceDeclaration c : compilationUnit.findAll(ClassOrInterfaceDeclaration.class)) {
                    for (int i = 0; i < c.getChildNodes().size(); i++) {
                        if (isFind) {
                            break;
                        }
                        if (c.getChildNodes().get(i) instanceof ConstructorDeclaration) {
                            ConstructorDeclaration m = (ConstructorDeclaration) c.getChildNodes().get(i);
                            if (m.getName().getIdentifier().equals(methodName) && m.getBegin().isPresent()) {
                                if (inLine == -1) {
                                    isFind = true;
                                } else if (m.getBegin().get().line <= inLine && m.getEnd().isPresent() && m.getEnd().get().line >= inLine) {
                                    isFind = true;
                                }
                                if (isFind) {
                                    classDecl = c;
                                    mType = "constructor";
                                    lineBegin = m.getBegin().get().line;
                                    lineEnd = m.getEnd().get().line;
                                    fileCode = m.toString();
                                    keywords.add(m.getNameAsString());
                                    Optional<ClassOrInterfaceDeclaration> outerClass = SuspiciousMethod.findOuterClass(c);
                                    className = c.getName().getIdentifier();
                                    outerClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
                                    if (outerClass.isPresent()) {
                                        Optional<ClassOrInterfaceDeclaration> outerOuterClass = SuspiciousMethod.findOuterClass(outerClass.get());
                                        outerOuterClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + className);
                                    }
                                    if (m.getParentNode().isPresent() && m.getParentNode().get() instanceof EnumConstantDeclaration) {
                                        signatureName = className + "$" + ((EnumConstantDeclaration) m.getParentNode().get()).getNameAsString() + " " + returnType + " " + methodName + m.getParameters().toString();
                                    } else {
                                        signatureName = className + " " + returnType + " " + methodName + m.getParameters().toString();
                                    }
                                    // Constructors have no declared return type, so "void" is
                                    // recorded for them.
                                    returnType = "void";
                                    String parameterType;
                                    outerClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
                                    NodeList<Parameter> parameters = m.getParameters();
                                    for (Parameter parameter : parameters) {
                                        keywords.add(parameter.getType().asString());
                                        parameterType = parameter.getType().asString();
                                        if (parameter.toString().contains("...")) {
                                            parameterType += "...";
                                        }
                                        arguments.add(parameterType);
                                    }
                                    m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
                                    // A constructor's body is always present, so it needs no
                                    // Optional check, unlike a method's.
                                    m.getBody().findAll(VariableDeclarator.class).forEach(var -> keywords.add(var.getNameAsString()));
                                    m.getBody().findAll(NameExpr.class).forEach(expr -> keywords.add(expr.getNameAsString()));
                                }
                            }
                        }
                    }
                }
            }
            // Only methods declared directly in an enum's body are tried here; methods inside
            // constant bodies are reached by the last pass. The EnumDeclaration argument selects
            // the Node overload.
            if (!isFind) {
                for (EnumDeclaration c : compilationUnit.findAll(EnumDeclaration.class)) {
                    for (int i = 0; i < c.getChildNodes().size(); i++) {
                        if (isFind) {
                            break;
                        }
                        if (c.getChildNodes().get(i) instanceof MethodDeclaration) {
                            isFind = initMethodInfo(c, c.getChildNodes().get(i), methodName, inLine);
                        }
                    }
                }
            }
            // Same constructor handling as for classes, using the enum overload of findOuterClass
            // to build the prefixed name.
            if (!isFind) {
                for (EnumDeclaration c : compilationUnit.findAll(EnumDeclaration.class)) {
                    for (int i = 0; i < c.getChildNodes().size(); i++) {
                        if (isFind) {
                            break;
                        }
                        if (c.getChildNodes().get(i) instanceof ConstructorDeclaration) {
                            ConstructorDeclaration m = (ConstructorDeclaration) c.getChildNodes().get(i);
                            if (m.getName().getIdentifier().equals(methodName) && m.getBegin().isPresent()) {
                                if (inLine == -1) {
                                    isFind = true;
                                } else if (m.getBegin().get().line <= inLine && m.getEnd().isPresent() && m.getEnd().get().line >= inLine) {
                                    isFind = true;
                                }
                                if (isFind) {
                                    classDecl = c;
                                    mType = "constructor";
                                    lineBegin = m.getBegin().get().line;
                                    lineEnd = m.getEnd().get().line;
                                    fileCode = m.toString();
                                    keywords.add(m.getNameAsString());
                                    Optional<ClassOrInterfaceDeclaration> outerClass = SuspiciousMethod.findOuterClass(c);
                                    className = c.getName().getIdentifier();
                                    outerClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
                                    if (outerClass.isPresent()) {
                                        Optional<ClassOrInterfaceDeclaration> outerOuterClass = SuspiciousMethod.findOuterClass(outerClass.get());
                                        outerOuterClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + className);
                                    }
                                    if (m.getParentNode().isPresent() && m.getParentNode().get() instanceof EnumConstantDeclaration) {
                                        signatureName = className + "$" + ((EnumConstantDeclaration) m.getParentNode().get()).getNameAsString() + " " + returnType + " " + methodName + m.getParameters().toString();
                                    } else {
                                        signatureName = className + " " + returnType + " " + methodName + m.getParameters().toString();
                                    }
                                    returnType = "void";
                                    String parameterType;
                                    outerClass.ifPresent(classOrInterfaceDeclaration -> className = classOrInterfaceDeclaration.getNameAsString() + "$" + c.getName().getIdentifier());
                                    NodeList<Parameter> parameters = m.getParameters();
                                    m.getTokenRange().ifPresent(tr -> tr.forEach(token -> codeTokenList.add(token.getText())));
                                    for (Parameter parameter : parameters) {
                                        keywords.add(parameter.getType().asString());
                                        parameterType = parameter.getType().asString();
                                        if (parameter.toString().contains("...")) {
                                            parameterType += "...";
                                        }
                                        arguments.add(parameterType);
                                    }
                                    m.getBody().findAll(VariableDeclarator.class).forEach(var -> keywords.add(var.getNameAsString()));
                                    m.getBody().findAll(NameExpr.class).forEach(expr -> keywords.add(expr.getNameAsString()));
                                }
                            }
                        }
                    }
                }
            }
            // Methods declared directly in records; through the Node overload their className is
            // the record's simple name only.
            if (!isFind) {
                for (RecordDeclaration c : compilationUnit.findAll(RecordDeclaration.class)) {
                    for (int i = 0; i < c.getChildNodes().size(); i++) {
                        Node node = c.getChildNodes().get(i);
                        if (!isFind && node instanceof MethodDeclaration) {
                            isFind = initMethodInfo(c, c.getChildNodes().get(i), methodName, inLine);
                        }
                    }
                }
            }
            // Fields are searched for nested methods, such as those in anonymous class
            // initialisers; this relies on line containment, so it cannot match when inLine is -1.
            if (!isFind) {
                for (ClassOrInterfaceDeclaration c : compilationUnit.findAll(ClassOrInterfaceDeclaration.class)) {
                    for (int i = 0; i < c.getChildNodes().size(); i++) {
                        Node node = c.getChildNodes().get(i);
                        if (!isFind && node instanceof FieldDeclaration) {
                            isFind = initMethodInfo(c, c.getChildNodes().get(i), methodName, inLine);
                        }
                    }
                }
            }
            // Enum constants are included so methods in constant bodies are found; they end up as
            // "fieldMethod" with enumState and the constant-qualified signature set.
            if (!isFind) {
                for (EnumDeclaration c : compilationUnit.findAll(EnumDeclaration.class)) {
                    for (int i = 0; i < c.getChildNodes().size(); i++) {
                        Node node = c.getChildNodes().get(i);
                        if (!isFind && (node instanceof FieldDeclaration || node instanceof EnumConstantDeclaration)) {
                            isFind = initMethodInfo(c, c.getChildNodes().get(i), methodName, inLine);
                        }
                    }
                }
            }
            if (!isFind) {
                // A miss is only printed; the fields keep their defaults, so lineBegin stays -1.
                System.out.println("Failed to init method.");
            }
        }
    }

    /**
     * Walks up the parent chain and returns the nearest class or interface ancestor, passing over
     * methods, enums, records and expressions on the way. A top-level class gets an empty result.
     */
    public static Optional<ClassOrInterfaceDeclaration> findOuterClass(ClassOrInterfaceDeclaration innerClass) {
        Node parentNode = innerClass.getParentNode().orElse(null);
        while (parentNode != null) {
            if (parentNode instanceof ClassOrInterfaceDeclaration) {
                return Optional.of((ClassOrInterfaceDeclaration) parentNode);
            }
            parentNode = parentNode.getParentNode().orElse(null);
        }
        return Optional.empty();
    }

    /**
     * Same walk starting from an enum, so an enum nested in a record inside class A still resolves
     * to A.
     */
    public static Optional<ClassOrInterfaceDeclaration> findOuterClass(EnumDeclaration innerClass) {
        Node parentNode = innerClass.getParentNode().orElse(null);
        while (parentNode != null) {
            if (parentNode instanceof ClassOrInterfaceDeclaration) {
                return Optional.of((ClassOrInterfaceDeclaration) parentNode);
            }
            parentNode = parentNode.getParentNode().orElse(null);
        }
        return Optional.empty();
    }

}
